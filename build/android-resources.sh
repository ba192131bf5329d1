#!/usr/bin/env bash
# Build step run by Maven (generate-sources): explodes the AARs that copy-dependencies left in
# target/aar, puts their classes on the class path (target/classes), links the app's resources
# with Debian's aapt into R.java and a resources apk, and tells Robolectric where they are.
set -euo pipefail
target="$1"
base="$(pwd)"
x="$target/aar-exploded"
rm -rf "$x" "$target/generated-sources/r"
mkdir -p "$x" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aar/*/*.aar; do
  dir="$x/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  # AAR entries are dated 1980: -o overwrites older class files from an earlier build.
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null
  for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unzip -q -o "$lib" -d "$target/classes" -x 'META-INF/*' 2>/dev/null; done
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither <id name=".."/> nor a format on a redefined android: attribute.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"( ?/>|></id>)#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.apk" \
  --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.lanrenex
PROPS
