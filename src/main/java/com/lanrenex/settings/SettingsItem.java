/*
 * A settings row whose fields are filled through a nested builder: newBuilder returns an empty
 * Builder, the chained with-methods set its fields, and build copies them into the private
 * constructor. After construction only the enabled flag can change, through setEnabled. Builder
 * fields that are never set give a null title and description, an empty constant, type 0
 * (TYPE_TITLE) and enabled true.
 */
package com.lanrenex.settings;

public class SettingsItem {
    /**
     * These are the values stored in type, and because the builder's int defaults to 0, an item
     * built without withType is a title row.
     */
    public static final int TYPE_TITLE = 0;
    public static final int TYPE_STANDARD = 1;
    public static final int TYPE_SWITCH = 2;

    private final String title;
    private final String constant;
    private final String description;
    private final int type;
    /**
     * This is the only field that is not final, so it is the one piece of state that can change
     * after build.
     */
    private boolean enabled;

    private SettingsItem(Builder builder) {
        title = builder.title;
        type = builder.type;
        constant = builder.constant;
        description = builder.description;
        enabled = builder.enabled;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getConstant() {
        return constant;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public static final class Builder {
        private String title;
        private String constant = "";
        private String description;
        private int type;
        private boolean enabled = true;

        private Builder() {
        }

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder withType(int type) {
            this.type = type;
            return this;
        }

        public Builder withConstant(String constant) {
            this.constant = constant;
            return this;
        }

        public Builder withDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder withEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public SettingsItem build() {
            return new SettingsItem(this);
        }
    }
}
