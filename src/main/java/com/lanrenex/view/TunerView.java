/*
 * Draws an analogue tuner dial with a needle, four string buttons around an instrument image and a
 * digital frequency readout, and animates the needle and readout from incoming pitch readings.
 * onSizeChanged derives every layout rectangle from the view size and creates the child buttons,
 * so setTuningButtons does nothing until the first size pass. Callers feed readings through
 * setCurrentFrequency, which may pick the string automatically and then starts tweens on
 * frequencyTweened (needle) and digitalMeterTweened (readout). A background thread ticks the
 * TweenManager through posted runnables and invalidates, and onDraw reads the tweened values. The
 * selected string index is shared by the buttons, the auto-detection and every per-string lookup
 * into the Tuning lists.
 */
package com.lanrenex.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Linear;
import aurelienribon.tweenengine.primitives.MutableFloat;

import com.lanrenex.App;
import com.lanrenex.R;
import com.lanrenex.TunerActivity;
import com.lanrenex.logic.Constants;
import com.lanrenex.logic.Tuning;
import com.lanrenex.util.Helper;

public class TunerView extends RelativeLayout {

  private int         width, height;
  private final Rect  rect = new Rect();

  private Bitmap      wave;
  private Bitmap      se;
  private Bitmap      seg;
  private Bitmap      sm;
  private Bitmap      smg;
  private Bitmap      arrow;
  private Bitmap      cavaquinho;
  private Bitmap      digit;
  private final Matrix matrix = new Matrix();

  private Paint bgPaint;
  private Paint textPaint;

  private Paint meterBgPaint;
  private Paint meterBasicPaint;
  private Paint meterPaint;
  private Paint meterCalquePaint;
  private Paint bluePaint;
  private Paint digitPaint;

  private int mainAreaColor;
  private int errorColor;
  private int bgBottomColor;

  /**
   * Layout rectangles filled in onSizeChanged and read by onDraw and the button placement code;
   * they stay empty until the first size pass.
   */
  private final Rect   meterRect = new Rect();
  private final Rect   waveBgRect = new Rect();
  private final RectF  meterBgRectF = new RectF();
  private final Rect   meterWaveRect = new Rect();
  private final Rect   cavaquinhoRect = new Rect();
  private final Rect   digitRect = new Rect();
  /**
   * Y where a circle of radius half the meter width, centred on the meter's bottom edge, begins;
   * meterBgRectF is that circle's bounds and the tick scale derives from it.
   */
  private float        top;
  private float        dx = 0f;

  private Typeface fontTypefaceSans, fontTypefaceMusic, fontTypefaceSansBold;

  /**
   * Centre of the digital readout panel; text baselines are offset from it.
   */
  private float        digitTextY;
  private float        digitTextX;
  private final Rect   tmp = new Rect();
  private final Rect   tmp2 = new Rect();

  /**
   * Base text unit, 6.5% of the meter height once laid out; button sizes and all text sizes are
   * multiples of it.
   */
  private float        bigTextSize = 40f;

  /**
   * Selected string: index into the four buttons, chords and every per-string list of the Tuning,
   * so it must stay below those list sizes.
   */
  private int          index = 0;

  /**
   * Set by onDraw when the needle value is within 2.5 Hz of the target; colours the digital
   * readout with mainAreaColor.
   */
  private boolean isGreenRange;

  /**
   * Value the needle follows; tweened in setCurrentFrequency and read in onDraw.
   */
  private final MutableFloat frequencyTweened = new MutableFloat(0);
  /**
   * When true, onDraw parks the needle at 130 degrees and skips the digital readout.
   */
  public boolean isSpeakerClicked = false;
  /**
   * Value shown by the digital readout; each valid reading moves it to the new value in 0.1125 s.
   */
  private final MutableFloat digitalMeterTweened = new MutableFloat(0);
  private       Tween        tweenMeter;
  private       Tween        tweenInterval;
  /**
   * Last valid reading, used as the needle's target when a new reading falls outside the selected
   * string's low–high range.
   */
  private       float        savedFreq = 0f;

  /**
   * Updated only inside the runnables the animation thread posts; setCurrentFrequency kills and
   * starts tweens on it.
   */
  private final TweenManager tweenManager = new TweenManager();
  private       Thread       animationThread;

  private final ToggleButton buttons[] = new ToggleButton[4];
  public        ImageView    helpButton, speakerButton;
  private       View.OnClickListener helpClickListener, speakerClickListener;
  /**
   * Frequency names per button from the Tuning, filled by setTuningButtons and returned by
   * getSelectedString; entries are null until then.
   */
  private final String       chords[]  = new String[4];

  private Tuning tuning;
  /**
   * When true, setCurrentFrequency chooses the string from each reading and button clicks skip the
   * activity's idle shutdown.
   */
  private boolean autoTuning = false;

  private AutoTuneListener  autoTuneListener = null;
  private TunerViewButtonsListener buttonsListener;
  /**
   * Receives button clicks; setIndex is called with the clicked button's position just before
   * onClick.
   */
  public interface TunerViewButtonsListener extends OnClickListener {
    void onClick(View view);
    void setIndex(int index);
  }
  /**
   * Shows the low and high bounds of the selected string and a blue top band in onDraw.
   */
  private boolean showAdditions = false;

  /**
   * Readings at or below this are treated as no signal; init sets it to 10 below
   * Constants.getMinFreq().
   */
  private float          minFrequency = 40f;
  /**
   * True after a reading at or below minFrequency until the next valid one; keeps the drift tween
   * from restarting on every silent reading and switches the readout to its error branch.
   */
  private boolean   measureError = false;

  /**
   * Called through post with the tuning and the detected index after each automatic string
   * detection.
   */
  public interface AutoTuneListener {
    public void onTuningChange(Tuning newTuning, int newIndex);
  }

  public TunerView(Context context) {
    super(context);
    init();
  }

  public TunerView(Context context, AttributeSet attribs) {
    super(context, attribs);
    init();
  }

  public TunerView(Context context, AttributeSet attribs, int defStyle) {
    super(context, attribs, defStyle);
    init();
  }

  /**
   * Loads bitmaps, fonts and colours and starts the animation thread; the view size is not known
   * yet, so layout, buttons and shaders wait for onSizeChanged.
   */
  private void init() {
    // A ViewGroup skips onDraw by default; without this flag the dial would never be painted.
    setWillNotDraw(false);
    Resources res = getContext().getResources();
    int bgColor = res.getColor(R.color.cyprus);
    mainAreaColor = res.getColor(R.color.lime);
    errorColor = res.getColor(R.color.red);
    bgBottomColor = res.getColor(R.color.gallery);

    // load images
    wave = BitmapFactory.decodeResource(res, R.drawable.wave_1);
    se = BitmapFactory.decodeResource(res, R.drawable.se);
    seg = BitmapFactory.decodeResource(res, R.drawable.seg);
    sm = BitmapFactory.decodeResource(res, R.drawable.sm);
    smg = BitmapFactory.decodeResource(res, R.drawable.smg);
    arrow = BitmapFactory.decodeResource(res, R.drawable.arrow);
    cavaquinho = BitmapFactory.decodeResource(res, R.drawable.cavaquinho001v1gimp);
    digit = BitmapFactory.decodeResource(res, R.drawable.digit);

    // create paints
    bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    bgPaint.setStyle(Paint.Style.FILL);
    bgPaint.setColor(bgColor);

    textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setColor(Color.WHITE);
    fontTypefaceSans = Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Regular.ttf");
    fontTypefaceMusic = Typeface.createFromAsset(getContext().getAssets(), "MusiSync.ttf");
    fontTypefaceSansBold = Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Bold.ttf");
    textPaint.setTypeface(fontTypefaceSans);
    textPaint.setTextAlign(Paint.Align.CENTER);

    meterBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    meterBgPaint.setColor(Color.WHITE);

    // shader gets set in onSizeChanged
    meterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    meterPaint.setColor(Color.WHITE);
    meterPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    meterPaint.setStrokeWidth(1f);
    meterCalquePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    meterCalquePaint.setColor(Color.WHITE);

    meterBasicPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    bluePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    bluePaint.setStyle(Paint.Style.FILL);
    bluePaint.setColor(res.getColor(R.color.pacific_blue));

    digitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    digitPaint.setStyle(Paint.Style.FILL);
    digitPaint.setColor(res.getColor(R.color.allports));

    minFrequency = Constants.getMinFreq() - 10f;

    // Ticks the tweens about every 30 ms. The elapsed seconds are passed in, and update and
    // invalidate run on the UI thread via post, so tweens and onDraw never run at once. The first
    // pass only records the start time. The thread ends when the view leaves its window.
    animationThread = new Thread(new Runnable() {
      private long lastMillis = -1;

      @Override
      public void run() {
        while (true) {
          if (lastMillis > 0) {
            long nowMillis = System.currentTimeMillis();
            final float delta = (nowMillis - lastMillis) / 1000f;
            post(() ->
            {
              try {
                tweenManager.update(delta);
                invalidate();
              }
              catch (Exception ignored) {
              }
            });
            lastMillis = nowMillis;
          }
          else {
            lastMillis = System.currentTimeMillis();
          }

          try {
            Thread.sleep(30L);
          }
          catch (InterruptedException interrupted) {
            return;
          }
        }
      }
    });
    animationThread.setPriority(Thread.NORM_PRIORITY + 3);
    animationThread.start();
  }

  /**
   * Creates string button i as a square of side minHeight around the instrument image: buttons 0
   * and 1 in the left gap between meter edge and image, 2 and 3 mirrored in the right gap. Buttons
   * 0 and 3 sit 0.486 of the image height below base, 1 and 2 only 0.223, where base is the meter
   * bottom minus bottomMargin; the result is then pulled up by 3%.
   */
  private void makeButton(final int i, float bottomMargin, float minHeight)
  {
    buttons[i] = new ToggleButton(getContext());
    buttons[i].setText(String.valueOf(i));
    buttons[i].setSoundEffectsEnabled(false);
    buttons[i].setTypeface(fontTypefaceSansBold);
    // With null on and off texts, ToggleButton keeps the label set by setText instead of replacing
    // it when the checked state changes.
    buttons[i].setTextOn(null);
    buttons[i].setTextOff(null);
    buttons[i].setBackgroundResource(R.drawable.circled_button_drawable);
    buttons[i].setTextColor(getResources().getColor(R.color.boulder));
    buttons[i].setPadding(4, 4, 4, 4);
    buttons[i].setGravity(Gravity.CENTER);
    buttons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, minHeight / 3f);
    // A click selects the string: tells the listener, leaves this button as the only one shown
    // white, and snaps the needle to 0, which lies below any positive low bound, so onDraw parks
    // it.
    buttons[i].setOnClickListener(view -> {
      if (!autoTuning) {
        ((TunerActivity) getContext()).shutIdleApp();
      }
      if (buttonsListener != null) {
        buttonsListener.setIndex(i);
        buttonsListener.onClick(view);
        postInvalidate();
      }
      for (int j = 0; j < buttons.length; j++) {
        if (j != i) {
          buttons[j].setChecked(false);
          buttons[j].setTextColor(getResources().getColor(R.color.boulder));
        }
        else {
          buttons[j].setTextColor(getResources().getColor(R.color.white));
        }
        buttons[j].setTextOn(null);
        buttons[j].setTextOff(null);
      }
      setCurrentFrequency(0f, true);
    });

    LayoutParams params = new LayoutParams((int) minHeight, (int) minHeight);
    // Example: meter from 0 to 1080 and image from 270 to 810 give pad 135, so buttons 0 and 1 are
    // centred at x 135 and buttons 2 and 3 at 135 + 540 + 270 = 945.
    float pad = (cavaquinhoRect.left - meterRect.left) / 2f;
    params.leftMargin = (int) (pad - minHeight / 2f + (i > 1 ? cavaquinhoRect.width() + pad * 2f : 0f));
    float base = meterRect.height() - bottomMargin;
    params.topMargin = (int) (base + (i % 3 != 0 ? cavaquinhoRect.height() * 0.222618f : cavaquinhoRect.height() * 0.486197f) - minHeight / 2f);
    params.topMargin = (int) (params.topMargin * 0.97f);

    addView(buttons[i], params);
  }
  /**
   * Creates the speaker button on the left or the help button on the right, as a square 8% of the
   * view height, placed at button 0's side margin and centred vertically in the readout panel; it
   * reads buttons[0] and digitRect, so it must run after makeButton in onSizeChanged.
   */
  private void addHelperButton(boolean isSpeaker, float minHeight){
    ImageView button = new ImageView(getContext());
    button.setSoundEffectsEnabled(false);
    button.setPadding(4,4,4,4);
    button.setScaleType(ImageView.ScaleType.FIT_CENTER);
    button.setBackgroundResource(R.drawable.oval_button_drawable);
    if (isSpeaker) {
      button.setImageResource(R.drawable.speaker);
      // The listener stored at creation is used; setters called later take effect only when the
      // next onSizeChanged rebuilds these buttons.
      button.setOnClickListener(speakerClickListener);
    }
    else {
      button.setImageResource(R.drawable.question_mark);
      button.setOnClickListener(helpClickListener);
    }

    float reducedHeight = (float) height * 0.1f * 0.80f;
    LayoutParams params = new LayoutParams((int) reducedHeight, (int) reducedHeight);
    if (isSpeaker) {
      params.leftMargin = ((LayoutParams) buttons[0].getLayoutParams()).leftMargin;
    }
    else {
      params.rightMargin = ((LayoutParams) buttons[0].getLayoutParams()).leftMargin;
      params.addRule(ALIGN_PARENT_RIGHT);
    }
    float base = (digitRect.height() - reducedHeight) / 2f;
    params.topMargin = (int)(digitRect.top + base);

    if (isSpeaker) {
      speakerButton = button;
      addView(speakerButton, params);
    }
    else {
      helpButton = button;
      addView(helpButton, params);
    }
  }
  /**
   * Stops the ticker thread: the interrupt makes its current or next sleep throw, and the loop
   * returns.
   */
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    animationThread.interrupt();
  }

  /**
   * Returns null before the first onSizeChanged has created the buttons.
   */
  public Button getButton(int i) {
    return buttons[i];
  }

  public String getSelectedString(){
    return chords[index];
  }
  /**
   * Derives the layout in order: meter rectangles, instrument rectangle, readout panel, then the
   * buttons that depend on them, then shaders. Example for 1080×1920: ratio 1.78 gives divider
   * 1.5, meter height 720, bigTextSize 46.8 and buttons 163.8 px wide.
   */
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    width = w;
    height = h;

    rect.set(0, 0, width, height);

    float halfMeter = getHeightDivider(height, width);

    dx = (width - w) / 2f;
    meterRect.set((int) -dx, 0, (int) (-dx + width), (int) (width / halfMeter));
    bigTextSize = meterRect.height() * 0.065f;
    waveBgRect.set((int) -dx, meterRect.height() / 6, (int) (-dx + meterRect.width()), meterRect.height() / 6 * 5);
    top = meterRect.height() - meterRect.width() / 2f;
    meterBgRectF.set((int) -dx, top, (int) (-dx + meterRect.width()), meterRect.height() * 2 - top);
    // Height of the instrument image when scaled to half the meter width with its aspect kept; d
    // is a tenth of it.
    float halfHeight = (float) cavaquinho.getHeight() / (float) cavaquinho.getWidth() * meterRect.width() / 2f;
    float d = halfHeight / 10f;
    float right = -dx + meterRect.width() / 4f * 3f;
    float left = -dx + meterRect.width() / 4f;
    float aa = 1.44545f;
    float x = (float) (right - left) / aa;
    // y equals (x/2)·tan 10°, since sin 10° / sin 80° is tan 10°; the image top is raised by y and
    // d above the meter bottom.
    float y = (float) ((x / 2f) * Math.sin(Math.toRadians(10d)) / Math.sin(Math.toRadians(80d)));
    cavaquinhoRect.set((int) (left), (int) (meterRect.height() - d - y), (int) (right), (int) (meterRect.height() - d + halfHeight));

    // The readout panel starts under the instrument image but always keeps at least the bottom 10%
    // of the view.
    if (cavaquinhoRect.bottom > (int) (height * 0.9f)) {
      digitRect.set(0, (int) (height * 0.9f), width, height);
    } else {
      digitRect.set(0, cavaquinhoRect.bottom, width, height);
    }
    digitTextY = 	(digitRect.bottom + digitRect.top) / 2f;
    digitTextX = 	(width / 2f);

    // Buttons are created only once; later size changes keep their first layout params.
    if(buttons[0] == null) {
      for (int i = 0; i < 4; i++) {
        makeButton(i, d, bigTextSize * 3.5f);
      }
    }

    // The helper buttons are rebuilt on each size change because their size and position depend on
    // height and digitRect.
    removeView(speakerButton);
    removeView(helpButton);
    helpButton = null;
    speakerButton = null;
    addHelperButton(true, bigTextSize * 3.5f);
    addHelperButton(false, bigTextSize * 3.5f);


    LinearGradient shader = new LinearGradient(waveBgRect.width() / 2f, waveBgRect.top, waveBgRect.width() / 2f, waveBgRect.bottom, 255, 0, Shader.TileMode.CLAMP);
    meterBgPaint.setShader(shader);
    meterBgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

    LinearGradient shader2 = new LinearGradient(meterBgRectF.width() / 2, meterBgRectF.top, meterBgRectF.width() / 2, meterBgRectF.bottom / 2f, getResources().getColor(R.color.allports), getResources().getColor(R.color.allports), Shader.TileMode.CLAMP);
    meterPaint.setShader(shader2);
    meterPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

    // The wave image spans 5% to 95% of the meter width and from half to five sixths of its
    // height.
    meterWaveRect.set(
      (int) (meterRect.width() / 20f * 1f),
      (int) (meterRect.height() / 2f),
      (int) (meterRect.width() / 20f * 19f),
      (int) (meterRect.height() / 6f * 5f)
    );

    meterPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
    // Layout is requested on a later message so the children added during this size pass get
    // measured and placed.
    new Handler().post(() -> requestLayout());
  }

  /**
   * Paints back to front: background, dial arc and wave, centre wedge, ticks, target texts,
   * instrument image, needle, then the readout panel. Reads only state set by onSizeChanged, the
   * setters and setCurrentFrequency, apart from storing isGreenRange.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (isInEditMode()) {
      bgPaint.setColor(Color.BLUE);
      canvas.drawRect(rect, bgPaint);
    }
    else {
      int oldColor = bgPaint.getColor();
      bgPaint.setColor(bgBottomColor);
      canvas.drawRect(rect, bgPaint);
      bgPaint.setColor(oldColor);
      // x is half the width, y is x·tan 10° and z is x/cos 10°; the dial background stops y above
      // the meter bottom and the arc bounds are widened by z − x on each side.
      double x = (double) width / 2d;
      double y = x * Math.sin(Math.toRadians(10d)) / Math.sin(Math.toRadians(80d));
      double z = x * Math.sin(Math.toRadians(90d)) / Math.sin(Math.toRadians(80d));
      Rect fixMeterRect = new Rect(meterRect);
      fixMeterRect.bottom -= y;
      canvas.drawRect(fixMeterRect, bgPaint);
      RectF fixRectF = new RectF(meterBgRectF);
      fixRectF.left = ((float) z - (float) width / 2f) * -1f;
      fixRectF.right -= fixRectF.left;
      // Canvas angles run clockwise from 3 o'clock, so 190° to 350° is the upper arc stopping 10°
      // short of horizontal on each side, and 265° to 275° below is a 10° wedge centred straight
      // up.
      canvas.drawArc(fixRectF, 190f, 160f, true, meterPaint);
      canvas.drawBitmap(wave, null, meterWaveRect, meterPaint);
      oldColor = meterCalquePaint.getColor();
      meterCalquePaint.setColor(mainAreaColor);
      canvas.drawArc(meterBgRectF, 265f, 10f, true, meterCalquePaint);
      meterCalquePaint.setColor(oldColor);
      float cx = -dx + meterRect.width() / 2f;
      float cy = (meterRect.height());
      // Tick bitmaps are scaled so their height is a third of top.
      float scale = (top / 3f) / (float) se.getHeight();
      float r = meterRect.width() / 2f + 4f;
      // Ticks every 5° from 220° to 320° on a circle 4 px outside the dial, each rotated by angle
      // − 90 to follow its radius: 270 uses seg, the two ends use smg, other multiples of 10 use
      // se and the rest sm, 21 ticks in all.
      float angle = 220;
      while (angle <= 320) {
        x = (float) (cx + r * (Math.cos(Math.toRadians((double) angle))));
        y = (float) (cy + r * (Math.sin(Math.toRadians((double) angle))));
        matrix.setScale(scale, scale);
        matrix.postRotate(angle - 90f);
        matrix.postTranslate((float) x, (float) y);
        if (angle == 270) {
          canvas.drawBitmap(seg, matrix, meterBasicPaint);
        }
        else if (angle == 220 || angle == 320) {
          canvas.drawBitmap(smg, matrix, meterBasicPaint);
        }
        else if (angle % 10 == 0) {
          canvas.drawBitmap(se, matrix, meterBasicPaint);
        }
        else if (angle % 10 != 0 && angle % 5 == 0) canvas.drawBitmap(sm, matrix, meterBasicPaint);

        angle += 5;
      }

      // Two glyphs of the music typeface mark the left and right quarters of the dial.
      textPaint.setTypeface(fontTypefaceMusic);
      textPaint.setFakeBoldText(false);
      textPaint.setTextSize(bigTextSize * 2.8f);
      float letterHeight = meterRect.height() / 4f * 3f;
      canvas.drawText("B", (int) (-dx + meterRect.width() / 4f * 3f), letterHeight, textPaint);
      canvas.drawText("b", (int) (-dx + meterRect.width() / 4f), letterHeight, textPaint);
      textPaint.setTextSize(bigTextSize * 2);
      textPaint.setTypeface(fontTypefaceSans);
      if(tuning != null) {
        float textSize = bigTextSize / 4 * 3;
        float smallTextSize = textSize / 4 * 3;
        textPaint.setTextSize(textSize);
        textPaint.setFakeBoldText(false);

        // Target frequency of the selected string at the top centre, with "Hz" one line below.
        String currFreqStr = "" + tuning.getF().get(index);

        textPaint.getTextBounds(currFreqStr, 0, currFreqStr.length(), tmp);
        textPaint.getTextBounds("Hz", 0, 2, tmp2);

        // The blue band is tall enough for both text lines plus 20 px.
        float addRectHeight = tmp.height() + tmp2.height() + 20f;

        if (showAdditions) {
          int oldBg = bluePaint.getColor();
          canvas.drawRect((int) (-dx), 0f, (int) (-dx + meterRect.width()), addRectHeight, bluePaint);
          bluePaint.setColor(oldBg);
        }
        float textY = tmp.height() + 8f;
        canvas.drawText(currFreqStr, (int) (-dx + meterRect.width() / 2f), textY, textPaint);
        textPaint.setTextSize(smallTextSize);
        canvas.drawText("Hz", (int) (-dx + meterRect.width() / 2f), textY + 4f + tmp2.height() , textPaint);
        textPaint.setTextSize(textSize);
  
        // Low and high bounds go at 10% and 90% of the width, and their notation names one line
        // lower.
        if (showAdditions) {
          currFreqStr = "" + tuning.getFLow().get(index);
          canvas.drawText(currFreqStr, (int) (-dx + meterRect.width() / 10f), textY , textPaint);
        }
  
        if (showAdditions) {
          currFreqStr = "" + tuning.getFHigh().get(index);
          canvas.drawText(currFreqStr, (int) (-dx + meterRect.width() / 10f * 9f), textY, textPaint);
        }
  
        currFreqStr = tuning.getNotationFrequencies().get(index);
        textPaint.setTextSize(bigTextSize);
        textPaint.setFakeBoldText(true);
  
        textPaint.getTextBounds(currFreqStr, 0, currFreqStr.length(), tmp);
        // The note name sits two text heights below the top of the dial circle, meter height minus
        // r.
        canvas.drawText(currFreqStr, (int) (-dx + meterRect.width() / 2f), meterRect.height() - r + (tmp.height() * 2f), textPaint);

        if (showAdditions) {
          currFreqStr = tuning.getNotationLowFrequencies().get(index);
          textPaint.setTextSize(bigTextSize);
          textPaint.setFakeBoldText(true);
  
          textPaint.getTextBounds(currFreqStr, 0, currFreqStr.length(), tmp);
  
          int oldBg = bluePaint.getColor();
  
          textPaint.setTextSize(smallTextSize);
  
          bluePaint.setColor(oldBg);
          canvas.drawText(currFreqStr, (int) (-dx + meterRect.width() / 10f), textY + 4f + tmp2.height(), textPaint);
  
          currFreqStr = tuning.getNotationHighFrequencies().get(index);
          textPaint.getTextBounds(currFreqStr, 0, currFreqStr.length(), tmp);
  
          canvas.drawText(currFreqStr, (int) (-dx + meterRect.width() / 10f * 9f), textY + 4f + tmp2.height(), textPaint);
        }
      }
      else {
        textPaint.setTextSize(bigTextSize);
        textPaint.setFakeBoldText(true);
      }

      tmp.set(0, 0, cavaquinho.getWidth(), cavaquinho.getHeight());
      canvas.drawBitmap(cavaquinho, tmp, cavaquinhoRect, bgPaint);

      // Without a tuning the needle stays at 180°.
      angle = 180f;

      if (tuning != null) {
        float f = tuning.getF().get(index).floatValue();
        float lowF = tuning.getFLow().get(index).floatValue();
        float deltaF = tuning.getFHigh().get(index).floatValue() - lowF;
        float angleF = frequencyTweened.floatValue();
        // The tweened value maps linearly across the string's low–high range: fraction 0 gives
        // 130°, 0.5 gives 180°, 1 gives 230°. Example: low 100, high 120, value 115 gives 0.75 and
        // 180 + 75 − 50 = 205°. Above the range it stops at 230°; below it, or with the speaker
        // flag, it parks at 130°.
        angle = (angleF - lowF) / deltaF;

        isGreenRange = Math.abs(frequencyTweened.floatValue() - f) < 2.5;

        if (!isSpeakerClicked && !(angle < 0)) {
          if (angle > 1) {
            angle = 230;
          } else {
            angle = (180f + (angle * 100f - 50f));
          }
        }
        else{
          angle = 130f;
        }
      }
      // The needle is scaled to r + 80 px long; cx moves left by half its scaled width plus 5 px
      // back, and the pivot lies 25/scale below its top, so the translation puts the pivot 5 px
      // right of the dial centre.
      scale = (r + 80f) / (float) arrow.getHeight();
      cx = cx - (arrow.getWidth() / 2f * scale) + 5f;
      float cy2 = 25f / scale;
      matrix.setScale(scale, scale);
      matrix.postRotate(angle, (arrow.getWidth() / 2f * scale), cy2);
      matrix.postTranslate((float) (cx), (float) (cy - cy2));
      canvas.drawBitmap(arrow, matrix, meterBasicPaint);

      tmp.set(0, 0, digit.getWidth(), digit.getHeight());
      canvas.drawRect(digitRect, digitPaint);

      textPaint.setTypeface(fontTypefaceSans);
      textPaint.setTextSize(bigTextSize * 1.3f);
      // The readout is hidden while the speaker flag is set.
      if(!isSpeakerClicked) {
        int oldColor1 = textPaint.getColor();
        // After a reading at or below minFrequency the error branch replaces the numeric readout.
        if (measureError) {
          textPaint.setTextAlign(Paint.Align.CENTER);
          textPaint.getTextBounds("", 0, 0, tmp);
          float base = tmp.height() / 2.0f;
          float x1 = digitTextX;
          oldColor1 = textPaint.getColor();
          textPaint.setColor(errorColor);
          canvas.drawText("", x1, digitTextY + base, textPaint);
        } else {
          if (isGreenRange) {
            oldColor1 = textPaint.getColor();
            textPaint.setColor(mainAreaColor);
          }
          // draw Hz
          textPaint.getTextBounds("Hz", 0, 2, tmp);
          canvas.drawRect(tmp, meterCalquePaint);

          // draw main digital number before decimal point
          textPaint.setTextAlign(Paint.Align.RIGHT);
          textPaint.getTextBounds("00.", 0, 3, tmp);

          float base = tmp.height() / 20.0f;
          float x1 = digitTextX + tmp.width() / 2.0f;
          // The readout is the tweened value minus 0.1, passed to Helper.round with one place; the
          // integer part plus a dot is drawn right-aligned at x1 and the fraction digits
          // left-aligned from x1, so the dot stays half the width of "00." right of centre.
          // Example: 110.37 becomes 110.27 before rounding.
          float digitalFrequency = Helper.round(digitalMeterTweened.floatValue() - 0.1f, 1);
          String main = (int) digitalFrequency + ".";

          textPaint.setTypeface(fontTypefaceSansBold);
          canvas.drawText(main, x1, digitTextY + base, textPaint);

          // draw digits after the decimal point
          String digit1 = "" + digitalFrequency;
          // The fraction digits are whatever follows the dot in the float's string form.
          main = digit1.substring(digit1.indexOf('.') + 1);

          textPaint.setTextAlign(Paint.Align.LEFT);
          canvas.drawText(main, x1, digitTextY + base, textPaint);

          textPaint.getTextBounds("0", 0, 1, tmp);

          textPaint.setTextSize(bigTextSize * 0.8f);
          textPaint.getTextBounds(" Hz", 0, 3, tmp);

          textPaint.setTextAlign(Paint.Align.CENTER);
          textPaint.setTypeface(fontTypefaceSans);

          // " Hz" is centred below the number, offset by its own height plus 20% of the panel
          // height.
          canvas.drawText(" Hz", digitRect.width() / 2f, digitTextY + base + tmp.height() + (digitRect.height() * 0.2f), textPaint);
        }
      textPaint.setColor(oldColor1);
      textPaint.setTypeface(fontTypefaceSans);
      textPaint.setTextAlign(Paint.Align.CENTER);
      }
    }
}

  /**
   * A null tuning turns auto tuning on; a non-null one turns it off and relabels the buttons with
   * the first one checked.
   */
  public void setTuning(Tuning tuning) {
    autoTuning = tuning == null;
    this.tuning = tuning;
    setTuningButtons(tuning, tuning != null);
  }

  /**
   * Keeps the checked button on the current index rather than the first.
   */
  public void setAutoTuning(boolean a) {
    autoTuning = a;
    setTuningButtons(tuning, false);
  }

  public void setAutotuningListener(AutoTuneListener listener) {
    autoTuneListener = listener;
  }

  /**
   * Only changes the selected string index; no redraw is requested, and it must stay within 0–3
   * for the buttons.
   */
  public void setFrequency(int i) {
    index = i;
  }

  /**
   * Feeds one pitch reading. With immediate set, all tweens stop and the needle jumps to f.
   * Otherwise a reading at or below minFrequency starts, once per silent stretch, a 4 s needle
   * drift from the shown readout value to 5 Hz below the string's low bound, and a valid reading
   * moves the readout to f and the needle as set out below. Exceptions are caught and may be
   * logged to analytics.
   */
  public void setCurrentFrequency(final float f, final boolean immediate) {
    try {

      int currChord = 0;
      boolean changed = false;

      // Detection runs only on readings above minFrequency; index changes at once so the tweens
      // below use the new string, while the button refresh and listener call are posted.
      if (autoTuning && f > minFrequency) {
        currChord = detectTuning(tuning, f);
        changed = index != currChord;
        index = currChord;
        final int detectTuning = currChord;
        post(() -> {
            setTuningButtons(tuning, false);

            if (autoTuneListener != null) {
              autoTuneListener.onTuningChange(tuning, detectTuning);
            }
        });
      }

      if (immediate) {

        // Each branch that sets or starts needle motion first kills every tween and frees the
        // stored ones, so at most the meter and interval tweens run.
        if (tweenManager != null) {
          tweenManager.killAll();
        }
        if (tweenInterval != null) {
          tweenInterval.free();
          tweenInterval = null;
        }
        if (tweenMeter != null) {
          tweenMeter.free();
          tweenMeter = null;
        }

        frequencyTweened.setValue(f);

      } else {

        if (f <= minFrequency) {

          if (!measureError) {

            if (tweenManager != null) {
              tweenManager.killAll();
            }
            if (tweenInterval != null) {
              tweenInterval.free();
              tweenInterval = null;
            }
            if (tweenMeter != null) {
              tweenMeter.free();
              tweenMeter = null;
            }

            float _to = tuning.getFLow().get(index).floatValue() - 5f;
            float duration = 4f;

            // The drift starts from the readout value so the needle leaves from the number last
            // shown.
            frequencyTweened.setValue(digitalMeterTweened.floatValue());
            tweenInterval = Tween.to(frequencyTweened, 0, duration)
                    .target(_to)
                    .ease(Linear.INOUT)
                    .build()
                    .start(tweenManager);

          }

          measureError = true;

        } else {

          if (tweenManager != null) {
            tweenManager.killAll();
          }
          if (tweenInterval != null) {
            tweenInterval.free();
            tweenInterval = null;
          }
          if (tweenMeter != null) {
            tweenMeter.free();
            tweenMeter = null;
          }

          measureError = false;

          tweenMeter = Tween.to(digitalMeterTweened, 0, 0.1125f)
                  .target(f)
                  .ease(Linear.INOUT)
                  .start(tweenManager);

          float _low = tuning.getFLow().get(index).floatValue();
          float _high = tuning.getFHigh().get(index).floatValue();

          // In range the needle targets f; out of range it targets the previous reading. After an
          // auto-detected string change it jumps there; otherwise, when that target differs from
          // f, it eases over 4.1125 s, else it reaches f in 0.1125 s. Example: range 100–120,
          // previous 110, new 130: needle heads to 110 while the readout shows 130.
          float _from;
          if (f < _low || f > _high) {
            _from = savedFreq;
          } else {
            _from = f;
          }
          float _to = f;
          savedFreq = f;
          float duration;

          if (changed) {

            frequencyTweened.setValue(_from);

          } else if (_from != _to) {

            duration = 4.1125f;
            tweenInterval = Tween.to(frequencyTweened, 0, duration)
                    .target(_from)
                    .ease(Linear.INOUT)
                    .start(tweenManager);

          } else {

            duration = 0.1125f;
            tweenInterval = Tween.to(frequencyTweened, 0, duration)
                    .target(_to)
                    .ease(Linear.INOUT)
                    .start(tweenManager);

          }

          postInvalidate();
        }
      }
    }
    catch (Exception e) {
      // The event is sent only when the stored consent flag is set; it records the inputs, device
      // fields and exception message.
      if(App.get().getMemory().isGDPRChecked()) {
        Bundle bundle = new Bundle();
        bundle.putFloat("Frequency", f);
        bundle.putString("Immediate", immediate + "");
        bundle.putString("Device_model", Build.MODEL + "");
        bundle.putString("Device_manufacturer", Build.MANUFACTURER + "");
        bundle.putString("Device_product", Build.PRODUCT + "");
        bundle.putString("Exception", e.getLocalizedMessage());
        App.get().getAnalytics().logEvent("Tuner_view_error_set_current_frequency", bundle);
      }
    }
  }

  /**
   * Returns the first string whose open interval (low, high) contains f; otherwise the last string
   * if f exceeds its high bound, else 0. Example: ranges (100, 120) and (140, 160): 150 gives 1,
   * 130 gives 0, 170 gives 1, and exactly 120 gives 0.
   */
  private int detectTuning(Tuning t, float f) {
    for (int i = 0; i < t.getFLow().size(); i++) {
      if (f > t.getFLow().get(i) && f < t.getFHigh().get(i)) {
        return i;
      }
    }
    if (f > t.getFHigh().get(t.getFHigh().size() - 1)) {
      return t.getFHigh().size() - 1;
    } else {
      return 0;
    }
  }

  /**
   * Labels the four buttons with the tuning's notation names, stores the frequency names in chords
   * and checks button 0 when setDefault, otherwise the button at index; does nothing before the
   * buttons exist or with a null tuning, and both lists need at least four entries.
   */
  public void setTuningButtons(final Tuning tuning, final boolean setDefault)
  {
    if (buttons[0] != null && tuning != null)
    {
      for (int i = 0; i < 4; i++)
      {
        buttons[i].setText(tuning.getNotationFrequencies().get(i));
        chords[i] = tuning.getFrequencies().get(i);
        buttons[i].setChecked(false);
        buttons[i].setTextColor(getResources().getColor(R.color.boulder));
      }
      if(setDefault) {
        buttons[0].setChecked(true);
        buttons[0].setTextColor(getResources().getColor(R.color.white));
      } else {
        buttons[index].setChecked(true);
        buttons[index].setTextColor(getResources().getColor(R.color.white));
      }

    }
  }

  public void setButtonsListener(TunerViewButtonsListener listener) {
    buttonsListener = listener;
  }

  public void setSpeakerClickListener(View.OnClickListener listener) {
    speakerClickListener = listener;
  }
  public void setHelpClickListener(View.OnClickListener listener) {
    helpClickListener = listener;
  }

  public Tuning getTuning() {
    return tuning;
  }

  public boolean isAutoTune() {
    return autoTuning;
  }

  /**
   * Toggles the bounds display and requests a redraw at once.
   */
  public void setAdditions(boolean a) {
    showAdditions = a;
    postInvalidate();
  }

  /**
   * Picks the ratio of width to meter height from the view's aspect: below 1.2 gives 1.82, from
   * 1.2 up to 1.28 gives 1.66, otherwise 1.5, so taller screens get a taller meter.
   */
  private float getHeightDivider(float height, float width){
    double aspectRatio=height/width;
    if(aspectRatio<1.2){
      return 1.82f;
    }
    else if(aspectRatio>=1.2 && aspectRatio<1.28){
      return 1.66f;
    }
    else
      return  1.5f;
  }
}
