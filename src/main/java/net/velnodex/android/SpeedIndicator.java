/*
 * Draws a speed-test gauge: a white radial glow, then, if showCircle is set, a 240-degree arc with
 * a scale of ticks and labels and a horizontal progress line, then a centered value text, unit
 * text, a shortened server name and an icon with two status lines that depend on mode.
 * onAttachedToWindow calls updateBounds and initPaints, which size everything from the layout
 * params, so those must hold pixel sizes before the view is attached. setSpeedAngle animates
 * animatedAngle over 200 ms, and onAnimationUpdate redraws on each frame. setMode and setValueText
 * redraw at once; the other setters do not.
 */
package net.velnodex.android;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The view is its own animator listener, so the animator built in the constructor calls
 * onAnimationUpdate directly.
 */
public class SpeedIndicator extends View implements
  ValueAnimator.AnimatorUpdateListener {

 private int barColor;
 private int barWidth;
 private int bgColor;
 private int bgWidth;
 private int paddingTopPx;
 private int paddingBottomPx;
 private int paddingLeftPx;
 private int paddingRightPx;
 private Paint barPaint;
 private Paint bgPaint;
 private Paint activeTickPaint;
 private Paint activeMajorTickPaint;
 private Paint inactiveTickPaint;
 private Paint inactiveMajorTickPaint;
 private Paint needlePaint;
 private Paint needleHubPaint;
 private Paint bitmapPaint;
 private RectF arcBounds;
 /**
  * Sweep in degrees of the filled arc from its 150-degree start; onDraw also compares it with each
  * tick's offset from the scale start, so 0 to 240 spans the whole scale.
  */
 double animatedAngle;
 /**
  * Percentage of the progress line to fill, e.g. 50 ends the needle halfway between tempX1 and
  * tempX2.
  */
 int progressValue = 0;
 private int valueTextSize;
 private Paint valuePaint;
 private String valueText;
 private int unitTextSize;
 private Paint unitPaint;
 private String unitText;
 private int serverTextSize;
 private TextPaint serverPaint;
 private String serverText;
 private int labelTextSize;
 private Paint activeLabelPaint;
 private Paint inactiveLabelPaint;
 private int statusTextSize;
 private Paint statusPaint;
 private Paint statusTypefacePaint;
 private int subStatusTextSize;
 private Paint subStatusPaint;
 private Paint subStatusTypefacePaint;
 private Paint glowPaint;
 private ValueAnimator animator;
 /**
  * When false, onDraw skips the arc, ticks, labels and progress line, but still draws the glow and
  * the texts.
  */
 private boolean showCircle;
   
  private int mode = -1; //0-ping, 1-download, 2-upload, 3-loading measurement, 4-saving results
 
 public SpeedIndicator(Context context, AttributeSet attrs) {
  super(context, attrs);

  // Pixel defaults, kept unless readAttributes finds the matching XML attributes.
  barWidth = 25;
  bgWidth = 25;

  paddingTopPx = 0;
  paddingBottomPx = 0;
  paddingLeftPx = 0;
  paddingRightPx = 0;
    
  barColor = 0xFF092161;
  bgColor = 0xFFBCBECE;

   animatedAngle = 0;
  barPaint = new Paint();
  bgPaint = new Paint();
  activeTickPaint = new Paint();
  activeMajorTickPaint = new Paint();
  inactiveTickPaint = new Paint();
  inactiveMajorTickPaint = new Paint();
  needlePaint = new Paint();
  needleHubPaint = new Paint();
  bitmapPaint = new Paint();
  arcBounds = new RectF();
   
   valueTextSize = 20;
   valuePaint = new Paint();
   valueText = "";
   
   unitTextSize = 20;
   unitPaint = new Paint();
   unitText = "";
   serverTextSize = 20;
   serverPaint = new TextPaint();
   serverText = "";
   labelTextSize = 20;
   activeLabelPaint = new Paint();
   inactiveLabelPaint = new Paint();
   
   statusTextSize = 20;
   statusPaint = new Paint();
   statusTypefacePaint = new Paint();
   
   subStatusTextSize = 20;
   subStatusPaint = new Paint();
   subStatusTypefacePaint = new Paint();
   
   
   glowPaint = new Paint();
   showCircle =false;
     
  mode = -1;

  // The current fields are passed as defaults, so any attribute left out keeps the values set just
  // above.
  readAttributes(context.obtainStyledAttributes(attrs,
    R.styleable.SpeedIndicator));

  // The animator has no values until setSpeedAngle supplies a start and end angle.
  animator = new ValueAnimator();
  animator.setDuration(200L);
  animator.setInterpolator(new LinearInterpolator());
  animator.addUpdateListener(this);
 }
 
 // attribute indices: 0 barColor, 1 barWidth, 2 bgColor, 3 bgWidth
 private void readAttributes(TypedArray typedArray) {
  // getDimension returns float pixels; the cast drops the fraction.
  this.barWidth = (int) typedArray.getDimension(
    R.styleable.SpeedIndicator_barWidth, this.barWidth);
  this.bgWidth = (int) typedArray.getDimension(
    R.styleable.SpeedIndicator_bgWidth, this.bgWidth);

  this.barColor = typedArray.getColor(
    R.styleable.SpeedIndicator_barColor, this.barColor);
  this.bgColor = typedArray.getColor(
    R.styleable.SpeedIndicator_bgColor, this.bgColor);
  // Recycled only after all four reads, because the array must not be used once it is returned.
  typedArray.recycle();
 }
 
 private void updateBounds() {
 // Reads the framework padding, not the overridden getters, so every attach gives the same bounds.
 paddingTopPx = super.getPaddingTop() + barWidth;
  // Each side adds one bar width to the framework padding, and the getPadding overrides return
  // these sums.
  paddingBottomPx = super.getPaddingBottom() + barWidth;
  paddingLeftPx = super.getPaddingLeft() + barWidth;
  paddingRightPx = super.getPaddingRight() + barWidth;

  // The stroke is centered on the path, so the rectangle is inset a further half bar width.
  // Example with barWidth 25, no padding and a 500x500 layout: the left edge is 25+12=37 and the
  // right edge is 500-25-12=463. The size comes from layout params, not from measurement, so a
  // negative constant such as MATCH_PARENT would give an inverted rectangle.
  arcBounds = new RectF(paddingLeftPx + barWidth / 2,
    paddingTopPx + barWidth / 2,
    getLayoutParams().width - paddingRightPx - barWidth / 2,
    getLayoutParams().height - paddingBottomPx - barWidth / 2);
 }
 
 /**
  * Sets up every paint from the current fields and the layout height. Text sizes scale with
  * height, e.g. height 500 gives a value size of 50, a unit size of 20, a server size of
  * 4500/350=12 and a label size of 20.
  */
 private void initPaints() {
  barPaint.setColor(barColor);
  barPaint.setAntiAlias(true);
  barPaint.setStyle(Paint.Style.STROKE);
  barPaint.setStrokeWidth(barWidth);
  barPaint.setStrokeCap(Paint.Cap.BUTT);

  bgPaint.setColor(bgColor);
  bgPaint.setAntiAlias(true);
  bgPaint.setStyle(Paint.Style.STROKE);
  bgPaint.setStrokeWidth(bgWidth);
  bgPaint.setStrokeCap(Paint.Cap.BUTT);
  
  activeTickPaint.setAntiAlias(true);
  activeTickPaint.setStyle(Paint.Style.STROKE);
  // Integer math: with bgWidth 25, minor ticks are 175/100=1 px wide and major ticks 350/100=3 px.
  activeTickPaint.setStrokeWidth(bgWidth*7/100);
  activeTickPaint.setStrokeCap(Paint.Cap.BUTT);
   
  activeMajorTickPaint.setColor(barColor);
  activeMajorTickPaint.setAntiAlias(true);
  activeMajorTickPaint.setStyle(Paint.Style.STROKE);
  activeMajorTickPaint.setStrokeWidth(bgWidth*14/100);
  activeMajorTickPaint.setStrokeCap(Paint.Cap.BUTT);
   
  inactiveTickPaint.setAntiAlias(true);
  inactiveTickPaint.setStyle(Paint.Style.STROKE);
  inactiveTickPaint.setStrokeWidth(bgWidth*7/100);
  inactiveTickPaint.setStrokeCap(Paint.Cap.BUTT);
   
  inactiveMajorTickPaint.setAntiAlias(true);
  inactiveMajorTickPaint.setStyle(Paint.Style.STROKE);
  inactiveMajorTickPaint.setStrokeWidth(bgWidth*14/100);
  inactiveMajorTickPaint.setStrokeCap(Paint.Cap.BUTT);
   
   
  needlePaint.setColor(barColor);
  needlePaint.setAntiAlias(true);
  needlePaint.setStyle(Paint.Style.STROKE);
  // With barWidth 25 the needle and hub strokes are 700/100=7 px.
  needlePaint.setStrokeWidth(barWidth*28/100);
  needlePaint.setStrokeCap(Paint.Cap.ROUND);
   
  needleHubPaint.setAntiAlias(true);
  needleHubPaint.setStyle(Paint.Style.STROKE);
  needleHubPaint.setStrokeWidth(barWidth*28/100);
  needleHubPaint.setStrokeCap(Paint.Cap.ROUND);
   
  valuePaint.setStyle(Paint.Style.FILL);
  valuePaint.setAntiAlias(true);
   valueTextSize = getLayoutParams().height/10;
  valuePaint.setTextSize(valueTextSize);
  valuePaint.setFakeBoldText(true);
   
   
  unitPaint.setStyle(Paint.Style.FILL);
  unitPaint.setAntiAlias(true);
   unitTextSize = getLayoutParams().height/25;
  unitPaint.setTextSize(unitTextSize);
   
  serverPaint.setStyle(Paint.Style.FILL);
  serverPaint.setAntiAlias(true);
  serverTextSize = getLayoutParams().height*9/350;
  serverPaint.setTextSize(serverTextSize);
   
  activeLabelPaint.setStyle(Paint.Style.FILL);
  activeLabelPaint.setAntiAlias(true);
  labelTextSize = getLayoutParams().height/25;
  activeLabelPaint.setTextSize(labelTextSize);
   
  inactiveLabelPaint.setStyle(Paint.Style.FILL);
  inactiveLabelPaint.setAntiAlias(true);
  labelTextSize = getLayoutParams().height/25;
  inactiveLabelPaint.setTextSize(labelTextSize);
   
  statusPaint.setStyle(Paint.Style.FILL);
  statusPaint.setAntiAlias(true);
  // These starting sizes are replaced in onDraw by sizes based on the icon for modes 0 to 4.
  statusTextSize = barWidth;
  statusPaint.setTextSize(statusTextSize);
  
  subStatusPaint.setStyle(Paint.Style.FILL);
  subStatusPaint.setAntiAlias(true);
  subStatusTextSize = barWidth;
  subStatusPaint.setTextSize(subStatusTextSize);
   
	
   // The gradient is centered on the layout center with a radius of half the width. It is solid
   // white out to 60%, fades to 80% alpha at 75% and reaches full transparency at the edge, and
   // CLAMP keeps everything beyond the edge transparent.
   RadialGradient radialGradient = new RadialGradient(getLayoutParams().width/2, getLayoutParams().height/2, getLayoutParams().width/2, new int[]{Color.WHITE,
		   Color.WHITE, 0xCCFFFFFF, 0x00FFFFFF}, new float[]{0,0.6f, 0.75f, 1}, Shader.TileMode.CLAMP);
		 
   glowPaint.setDither(true);
   glowPaint.setShader(radialGradient);
   
   needleHubPaint.setColor(Color.parseColor("#BCBECE"));
   activeTickPaint.setColor(Color.parseColor("#092161"));
   inactiveTickPaint.setColor(Color.parseColor("#BCBECE"));
   inactiveMajorTickPaint.setColor(Color.parseColor("#BCBECE"));
   inactiveLabelPaint.setColor(Color.parseColor("#092161"));
   activeLabelPaint.setColor(Color.parseColor("#092161"));
   valuePaint.setColor(Color.parseColor("#121212"));
   unitPaint.setColor(Color.parseColor("#121212"));
   serverPaint.setColor(Color.parseColor("#121212"));
   statusPaint.setColor(Color.parseColor("#121212"));
   subStatusPaint.setColor(Color.parseColor("#121212"));
   
   // Fonts are read from the app assets on each attach. The first font goes to every text paint
   // except the server paint, and the second font goes to the server paint only.
   Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/exo2-regular.ttf");
	if (font != null) {
	    valuePaint.setTypeface(font);
	    unitPaint.setTypeface(font);
	    activeLabelPaint.setTypeface(font);
	    statusPaint.setTypeface(font);
	    subStatusPaint.setTypeface(font);
	    inactiveLabelPaint.setTypeface(font);
	    statusTypefacePaint.setTypeface(font);
        subStatusTypefacePaint.setTypeface(font);
	}
	font = Typeface.createFromAsset(getContext().getAssets(), "fonts/nunitosans-regular.ttf");
	if (font != null) {
		serverPaint.setTypeface(font);
	}
   
 }

 public int getBarColor() {
  return this.barColor;
 }

 public int getBarWidth() {
  return this.barWidth;
 }

 public int getBgColor() {
  return this.bgColor;
 }

 public int getBgWidth() {
  return this.bgWidth;
 }

 /**
  * The padding getters return the sums from updateBounds, which include barWidth. Each is 0 until
  * the first attach.
  */
 public int getPaddingBottom() {
  return this.paddingBottomPx;
 }

 public int getPaddingLeft() {
  return this.paddingLeftPx;
 }

 public int getPaddingRight() {
  return this.paddingRightPx;
 }

 public int getPaddingTop() {
  return this.paddingTopPx;
 }

 public void onAnimationUpdate(ValueAnimator animation) {
  // The animator was given float values, so its animated value is a Float.
  this.animatedAngle = ((Float) this.animator.getAnimatedValue())
    .floatValue();
  invalidate();
 }

 public void onAttachedToWindow() {
  super.onAttachedToWindow();

  // Bounds and paints are rebuilt on every attach, so changes made through the setters since the
  // last attach take effect here.
  updateBounds();
  initPaints();

  invalidate();
 }

 /**
  * Draw order matters: the glow first, then the arc and scale, then the texts and icon on top.
  */
 protected void onDraw(Canvas canvas) {
  super.onDraw(canvas);

  float radius;
  float labelX, labelY;
  String labelText;
  
  //Draw glow image
  canvas.drawCircle(arcBounds.centerX(), arcBounds.centerY(), arcBounds.width(), glowPaint);
  
  if(showCircle){
  
  // Android measures arc angles clockwise from 3 o'clock, so the track runs from 150 degrees
  // (lower left) through the top to 30 degrees (lower right).
  canvas.drawArc(arcBounds, 150.0f, 240.0f, false, bgPaint);
  // With a zero angle the filled arc is skipped and only the track shows.
  if (this.animatedAngle > 0.0D) {
   canvas.drawArc(arcBounds, 150.0f, (float) this.animatedAngle, false,
     barPaint);
  }
        //draw ticks
        float tickStartX, tickStartY, tickStopX, tickStopY;
        float halfwidth=barWidth/2;
        float diff=barWidth;
        // Ticks start just outside the arc stroke: half the arc width plus 0.8 bar width, which is
        // 20 px for barWidth 25 in integer math.
        radius=arcBounds.width()/2 + barWidth*8/10; //for position circle
        
        //progress line: start x, end x and common y
        float tempX1, tempY1, tempX2;
        // Angles in the loop are measured clockwise from 12 o'clock: x = cx + r sin and y = cy - r
        // cos, because screen y grows downward. At 234 degrees cos is about -0.588, so the line
        // sits 0.588r below center. At 335 and 385 degrees sin is about -0.423 and +0.423, so the
        // line spans symmetrically about the center.
        tempY1 = (float) (arcBounds.centerY() - radius*Math.cos(Math.toRadians(234.0f)));
        tempX1 = (float) (arcBounds.centerX() + radius*Math.sin(Math.toRadians(335.0f)));
        tempX2 = (float) (arcBounds.centerX() + radius*Math.sin(Math.toRadians(385.0f)));
        
        // 41 ticks, one every 6 degrees. 240 degrees in this frame equals 150 in Android's arc
        // frame and 480 equals 30, so the scale matches the arc ends.
        for (int i = 240; i <= 480; i+= 6) //for every 6 degree
        {
            float angle = (float) Math.toRadians(i);
            
            //set angle
            tickStartX = (float) (arcBounds.centerX() + radius*Math.sin(angle));
            tickStartY = (float) (arcBounds.centerY() - radius*Math.cos(angle));
   
            // Each multiple of 30 (9 ticks, 240 to 480) is a major tick with a label; the other 32
            // ticks are minor.
            if (i % 30 == 0) //for outer ticks
            {
                // Major ticks reach a full bar width outward, while minor ticks reach only half.
                tickStopX = (float) (arcBounds.centerX() + (radius+diff) * Math.sin(angle));
                tickStopY = (float) (arcBounds.centerY() - (radius+diff) * Math.cos(angle));
                
                Paint paint;
                
                // labelX / labelY: offsets of the label from its anchor point
                switch (i)
                {
                    // Left-side labels are shifted by their full width so they end at the anchor,
                    // and moved down by half the text size. The top labels (330 to 390) are
                    // centered on the anchor, and the right-side labels (420 on) start at the
                    // anchor. All 9 multiples of 30 have a case, so the default case is not
                    // reached.
                    case 240:
                        labelText = "0";
                        paint =  activeLabelPaint;
                        labelX = activeLabelPaint.measureText(labelText);
                        // Integer division: a label size of 20 lowers the text by 10 px.
                        labelY = labelTextSize/2;
                        break;
                    case 270:
                        labelText = "2";
                        paint =  activeLabelPaint;
                        Rect rect = new Rect();
                        activeLabelPaint.getTextBounds(labelText, 0, labelText.length(), rect);                        
                        
                        labelX = activeLabelPaint.measureText(labelText);
                        labelY = rect.height()/2;
                        break;
                    case 300:
                        labelText = "5";
                        paint = activeLabelPaint;
                        Rect rect2 = new Rect();
                        activeLabelPaint.getTextBounds(labelText, 0, labelText.length(), rect2);
                        
                        labelX = activeLabelPaint.measureText(labelText);
                        labelY = rect2.height()/2;
                        break;
                    case 330:
                        labelText = "10";
                        paint =  activeLabelPaint;
                        labelX = activeLabelPaint.measureText(labelText)/2;
                        labelY = 0;
                        break;
                    case 360:
                        labelText = "25";
                        paint =  activeLabelPaint;
                        labelX = activeLabelPaint.measureText(labelText)/2;
                        labelY = 0;
                        break;
                    case 390:
                        labelText = "50";
                        paint =  activeLabelPaint;
                        labelX = activeLabelPaint.measureText(labelText)/2;
                        labelY = 0;
                        break;
                    case 420:
                        labelText = "100";
                        Rect rect3 = new Rect();
                        activeLabelPaint.getTextBounds(labelText, 0, labelText.length(), rect3);                        
                        labelX = 0;
                        labelY = rect3.height()/2;
                        paint =  activeLabelPaint;
                        break;
                    case 450:
                        labelText = "250";
                        Rect rect4 = new Rect();
                        activeLabelPaint.getTextBounds(labelText, 0, labelText.length(), rect4);
                        labelX = 0;
                        labelY = rect4.height()/2;
                        paint =  activeLabelPaint;
                        break;
                    case 480:
                        labelText = "500";
                        paint =  activeLabelPaint;
                        labelX = 0;
                        labelY = labelTextSize/2;
                        break;
                    default:
                        labelText = "";
                        paint =  activeLabelPaint;
                        labelX = 0;
                        labelY = 0;
                }

                // labels sit half a bar width beyond the tick end
                labelX = (float) ((arcBounds.centerX() - labelX) + (radius+diff+halfwidth) * Math.sin(angle));
                labelY = (float) ((arcBounds.centerY() + labelY) - (radius+diff+halfwidth) * Math.cos(angle)); //for digits
                
                // A tick is active once animatedAngle exceeds its offset from the scale start.
                // With an angle of 100, ticks up to 336 (offset 96) are active and 342 (offset
                // 102) is not; major 330 is active and 360 is not.
                if(animatedAngle> i- 240) {
                    canvas.drawLine(tickStartX, tickStartY, tickStopX, tickStopY, activeMajorTickPaint);
                canvas.drawText(labelText, labelX, labelY, paint);
                }
                else {
                    canvas.drawLine(tickStartX, tickStartY, tickStopX, tickStopY, inactiveMajorTickPaint);
                canvas.drawText(labelText, labelX, labelY, inactiveLabelPaint);
                }
            }
            else //for inside small ticks
            {
                tickStopX = (float) (arcBounds.centerX() + (radius+halfwidth) * Math.sin(angle));
                tickStopY = (float) (arcBounds.centerY() - (radius+halfwidth) * Math.cos(angle));
                
                if(animatedAngle> i- 240)
                    canvas.drawLine(tickStartX, tickStartY, tickStopX, tickStopY, activeTickPaint);
                else 
                    canvas.drawLine(tickStartX, tickStartY, tickStopX, tickStopY, inactiveTickPaint);
            }
        }

       // Modes 3 and 4 hide the line. Otherwise the full-length hub is drawn first and the needle
       // is drawn over it, with a length proportional to progressValue.
       if (mode != 3 && mode != 4){
       canvas.drawLine(tempX1, tempY1, tempX2, tempY1, needleHubPaint);   
       canvas.drawLine(tempX1, tempY1, tempX1 + ((tempX2-tempX1)*progressValue/100), tempY1, needlePaint);   
       }
   }
       
       
       
        // Recomputed here because this text block also runs when showCircle is false, and radius
        // is otherwise only assigned inside the circle branch.
        radius=arcBounds.width()/2 + barWidth*8/10;
        
	        // The unit baseline at 252 degrees is about 0.309r below center. The icon's top at 300
	        // degrees is 0.5r above center, and its left edge at 342 degrees is about 0.309r left
	        // of center.
	        labelY = (float) (arcBounds.centerY() - radius* Math.cos(Math.toRadians(252.0f)));
	        float unitY = (float) (arcBounds.centerY() - radius* Math.cos(Math.toRadians(300.0f)));
	        float labelUnitX = (float) (arcBounds.centerX() + radius* Math.sin(Math.toRadians(342.0f)));
	        
	        
	            //Draw Speed value text
	      
	      
	        if(mode == 3 || mode == 4) {valueText = "...";}
	        // In modes 3 and 4 the field itself was overwritten with "...", so the earlier value
	        // is gone until setValueText is called again.
	        labelX = valuePaint.measureText(valueText)/2;
	        Rect rect = new Rect();
	        valuePaint.getTextBounds(valueText, 0, valueText.length(), rect); 
	      
	      // Centered horizontally by half the measured width, and vertically by half the glyph
	      // bounds height, so the digits straddle the center.
	      canvas.drawText(valueText, arcBounds.centerX()- labelX, arcBounds.centerY()+ (rect.height()/2), valuePaint);
	             
	            //draw unit text under the speed value (270 -18)
	      
	      labelX = unitPaint.measureText(unitText)/2;
	      if(mode != 3 && mode != 4) canvas.drawText(unitText, arcBounds.centerX()- labelX, labelY, unitPaint);

	    //draw server name
	            radius=arcBounds.width()/2 + barWidth*8/10;
	       // The server baseline at 224 degrees is about 0.719r below center, under the unit text.
	       labelY = (float) (arcBounds.centerY() - (radius)* Math.cos(Math.toRadians(224.0f)));
	       
	       // Cut to two thirds of the arc width with a trailing ellipsis before centering.
	       CharSequence serverThumb = TextUtils.ellipsize(serverText, serverPaint, arcBounds.width()*2.0f/3.0f, TextUtils.TruncateAt.END);
	       labelX = serverPaint.measureText(serverThumb.toString())/2;
	       
	       if(mode != 3 && mode != 4) canvas.drawText(serverThumb.toString(), arcBounds.centerX()- labelX, labelY, serverPaint);
	    
	    
	    //draw status text
	        if (mode == 0) { //display ping
                                
	            // Ping layout, shared by modes 0 to 3. The icon is 1.65 bar widths (41 px for
	            // barWidth 25), the status text is half that (20) and the sub-status text 60%
	            // (24). Text starts 1.5 icon widths to the right of the icon. The sub-status
	            // baseline offset is 41/2+24-20/3 = 20+24-6 = 38.
	            Bitmap sign = BitmapFactory.decodeResource(getResources(), R.drawable.latency);
	            int sign_size=barWidth*165/100;
	            float mainlabelY, sublabelY;
	            sign = Bitmap.createScaledBitmap(sign, sign_size, sign_size, true);
	            canvas.drawBitmap(sign, labelUnitX,unitY, bitmapPaint);
	            statusTextSize = sign_size*5/10;
	            statusPaint.setTextSize(statusTextSize);
	            subStatusTextSize = sign_size*6/10;
	            subStatusPaint.setTextSize(subStatusTextSize);
	            mainlabelY = statusTextSize/2;
	            
	            labelText = getResources().getString(R.string.testingTxt)+":";
	            canvas.drawText(labelText, labelUnitX+ sign_size*3/2, unitY + mainlabelY, statusPaint);
	            
	            labelText = getResources().getString(R.string.pingTxt);
	            sublabelY = sign_size/2 + subStatusTextSize - statusTextSize/3;
	            canvas.drawText(labelText, labelUnitX+ sign_size*3/2, unitY + sublabelY, subStatusPaint);
	        }else{
	            // Same layout as ping, with the download icon and text.
	            if (mode == 1) { //display download
	                Bitmap sign = BitmapFactory.decodeResource(getResources(), R.drawable.download);
	                int sign_size=barWidth*165/100;
	                float mainlabelY, sublabelY;
	                sign = Bitmap.createScaledBitmap(sign, sign_size, sign_size, true);
	                canvas.drawBitmap(sign, labelUnitX,unitY, bitmapPaint);
	                statusTextSize = sign_size*5/10;
		            statusPaint.setTextSize(statusTextSize);
		            subStatusTextSize = sign_size*6/10;
		            subStatusPaint.setTextSize(subStatusTextSize);
		            mainlabelY = statusTextSize/2;
	                labelText = getResources().getString(R.string.testingTxt)+":";
		            canvas.drawText(labelText, labelUnitX+ sign_size*3/2, unitY + mainlabelY, statusPaint);
		            
		            labelText = getResources().getString(R.string.downloadTxt);
		            sublabelY = sign_size/2 + subStatusTextSize - statusTextSize/3;
		            canvas.drawText(labelText, labelUnitX+ sign_size*3/2, unitY + sublabelY, subStatusPaint);
	            }else if (mode == 2) { //display upload
	                // Same layout as ping, with the upload icon and text.
	                Bitmap sign = BitmapFactory.decodeResource(getResources(), R.drawable.upload);
	                int sign_size=barWidth*165/100;
	                float mainlabelY, sublabelY;
	                sign = Bitmap.createScaledBitmap(sign, sign_size, sign_size, true);
	                canvas.drawBitmap(sign, labelUnitX,unitY, bitmapPaint);
	                statusTextSize = sign_size*5/10;
		            statusPaint.setTextSize(statusTextSize);
		            subStatusTextSize = sign_size*6/10;
		            subStatusPaint.setTextSize(subStatusTextSize);
		            mainlabelY = statusTextSize/2;

		            labelText = getResources().getString(R.string.testingTxt)+":";
		            canvas.drawText(labelText, labelUnitX+ sign_size*3/2, unitY + mainlabelY, statusPaint);
	                labelText = getResources().getString(R.string.uploadTxt);
		            sublabelY = sign_size/2 + subStatusTextSize - statusTextSize/3;
		            canvas.drawText(labelText, labelUnitX+ sign_size*3/2, unitY + sublabelY, subStatusPaint);
	            }else if (mode == 3) { //loading measurement
	                // Same layout as ping, with the loading icon and two loading strings instead
	                // of a prefix and a test name.
	                Bitmap sign = BitmapFactory.decodeResource(getResources(), R.drawable.loading_measurement);
	                int sign_size=barWidth*165/100;
	                float mainlabelY, sublabelY;
	                sign = Bitmap.createScaledBitmap(sign, sign_size, sign_size, true);
	                canvas.drawBitmap(sign, labelUnitX,unitY, bitmapPaint);
	                statusTextSize = sign_size*5/10;
		            statusPaint.setTextSize(statusTextSize);
		            subStatusTextSize = sign_size*6/10;
		            subStatusPaint.setTextSize(subStatusTextSize);
		            mainlabelY = statusTextSize/2;

                    labelText = getResources().getString(R.string.measurementLoadingTxt1);
		            canvas.drawText(labelText, labelUnitX+ sign_size*3/2, unitY + mainlabelY, statusPaint);
	                labelText = getResources().getString(R.string.measurementLoadingTxt2);
		            sublabelY = sign_size/2 + subStatusTextSize - statusTextSize/3;
		            canvas.drawText(labelText, labelUnitX+ sign_size*3/2, unitY + sublabelY, subStatusPaint);
	            }else if (mode == 4) { //saving results
	                // The saving icon is scaled 1.4 times (57 px for a 41 px icon) and raised by a
	                // quarter icon (10 px). Any mode outside 0 to 4, including the initial -1,
	                // draws no icon or status.
	                Bitmap sign = BitmapFactory.decodeResource(getResources(), R.drawable.finishing_measurement);
	                int sign_size=barWidth*165/100;
	                float mainlabelY, sublabelY;
	                sign = Bitmap.createScaledBitmap(sign, (int)(sign_size*1.4), (int)(sign_size*1.4), true);
	                canvas.drawBitmap(sign, labelUnitX,unitY-(sign_size/4), bitmapPaint);
	                statusTextSize = sign_size*5/10;
		            statusPaint.setTextSize(statusTextSize);
		            subStatusTextSize = sign_size*6/10;
		            subStatusPaint.setTextSize(subStatusTextSize);
		            mainlabelY = statusTextSize/2;

                    labelText = getResources().getString(R.string.savingResultTxt1);
		            canvas.drawText(labelText, labelUnitX+ sign_size*3/2, unitY + mainlabelY, statusPaint);
	                labelText = getResources().getString(R.string.savingResultTxt2);
		            sublabelY = sign_size/2 + subStatusTextSize - statusTextSize/3;
		            canvas.drawText(labelText, labelUnitX+ sign_size*3/2, unitY + sublabelY, subStatusPaint);
	            }
	        
        }
    }

 /**
  * Stores the value only; paints and bounds pick it up at the next attach.
  */
 public void setBarColor(int barColor) {
  this.barColor = barColor;
 }

 public void setBarWidth(int barWidth) {
  this.barWidth = barWidth;
 }

 public void setBgColor(int bgColor) {
  this.bgColor = bgColor;
 }

 public void setBgWidth(int bgWidth) {
  this.bgWidth = bgWidth;
 }
   
 /**
  * Redraws at once, so the icon, texts and needle visibility switch immediately.
  */
 public void setMode(int mode) {
  this.mode = mode;
  invalidate();
 }

 // These set the framework padding that updateBounds reads on attach.
 public void setPaddingBottom(int bottom) {
  // Changes only the framework padding; updateBounds adds bar widths to it at the next attach.
  setPadding(super.getPaddingLeft(), super.getPaddingTop(), super.getPaddingRight(), bottom);
 }

 public void setPaddingLeft(int left) {
  setPadding(left, super.getPaddingTop(), super.getPaddingRight(), super.getPaddingBottom());
 }

 public void setPaddingRight(int right) {
  setPadding(super.getPaddingLeft(), super.getPaddingTop(), right, super.getPaddingBottom());
 }

 public void setPaddingTop(int top) {
  setPadding(super.getPaddingLeft(), top, super.getPaddingRight(), super.getPaddingBottom());
 }
    
 /**
  * Does not redraw; the value appears at the next invalidate, e.g. from setValueText or an
  * animation frame.
  */
 public void setProgress(int progress) {
  progressValue =progress;
 }
    
 public void setServerText(String text) {
  serverText =text;
 }
    
 public void setShowCircle(boolean value) {
  this.showCircle =value;
 }

 /**
  * Starts from the currently shown angle, so a call made mid-animation continues from where the
  * arc is, over 200 ms linearly. An angle of 240 fills the whole scale.
  */
 public void setSpeedAngle(double angle) {
  animator.setFloatValues(new float[] { (float) animatedAngle,
    (float) angle });
  animator.start();
 }
    
 public void setUnitText(String text) {
  unitText =text;
 }

    
 public void setValueText(String text) {
  valueText =text;
  invalidate();
 }
}
