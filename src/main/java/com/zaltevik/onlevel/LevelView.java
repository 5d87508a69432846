/*
 * Draws an on-screen spirit level from accelerometer readings and handles taps on its button bar.
 * The single-argument constructor sizes every bitmap and hit rectangle from the screen width,
 * loads saved preferences and calibration offsets, and registers the sensor listener. The listener
 * turns each reading into tilt, yaw and calibrated X/Y inclinations, and it redraws only on every
 * fourth reading. onDraw reads those fields to place the bubbles, the rotation bar and the result
 * text. Taps are mapped to button rectangles and mostly passed on to the hosting activity, while
 * calibration offsets and style/theme choices are written to the default shared preferences.
 */
package com.zaltevik.onlevel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Every constructor and handler casts the context to ONLevelActivity, so the view must be created
 * by that activity or the cast throws.
 */
public class LevelView extends View{

	private Context context;
	private Resources res;
	private Paint padFillPaint, resultTextPaint, labelTextPaint, rotationTextPaint;
	private Paint markLinePaint,smoothPaint;
	private Rect roundBubbleRect;
	private Bitmap bit_menu, bit_theme;
	private Bitmap bit_mode,bit_mode_click,bit_lock,bit_style;
	private Bitmap bit_unlock,bit_style_click,bit_theme_click,bit_calibrate;
	private Bitmap bit_reset,bit_base_of_btn,bit_mid_bar,bit_round_level,bit_cross_level,bit_round_bubble;
	private Bitmap bit_bulls_eye_label,bit_tubular_label;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private int btnHeight = 0;
	private int btnWidth = 0;
	/**
	 * Bubble centre for the round level, recomputed on each mode-1 draw and seeded to the level
	 * centre by the constructor.
	 */
	private float bubble_x = 0f;
	private float bubble_y = 0f;
	private int px, py ;	// centre of the level
	/**
	 * Radius of the drawn level, 0.475 of the screen width, so the circle spans 95% of the width;
	 * e.g. 720 px gives 342.
	 */
	private int roundLevelRadius = 0;
	private int roundBubbleRadius = 0;
	/**
	 * Unit spacing for margins, 1/72 of the screen width (10 px on a 720 px screen), used as a
	 * multiplier throughout layout and the info panel.
	 */
	private int sideOffset = 0;
	
	// state information
	public int mode = 1; 
	/**
	 * While true, sensor events are ignored, so the last tilt, yaw and inclinations stay on screen
	 * until unlocked.
	 */
	private boolean locking = false;

	


	// device position information
	private float tilt = 0f, yaw = 0f; 
	private float acc_1 = 0f, acc_2 = 0f, acc_3 = 0f; // accelerometer readings
	private float net_acc_1 = 0f, net_acc_2 = 0f; // net values of acc_1 & 2 when calibration achieved.
	private float inclination_x = 0f, inclination_y = 0f; // accelerometer readings projected upon plane of the screen, and calculated into inclinations. 
	private float sensorUpdateCounter = 0f; // to manage the accelerometer update of graphics, so it won't be too frequent.

	
	private Rect menuRect, lockRect, styleRect, themeRect;
	private Rect modeRect, calibrateRect, resetRect, roundLevelRect;
	private Rect baseBtnRect, levelLabelRect;
	/**
	 * Shared by the result text and the rotation text; onDraw switches it to whole degrees for the
	 * rotation and restores the two-digit, one-decimal form afterwards.
	 */
	private NumberFormat numberFormat;
	private float[] accelerometerValues;
	
	public int currentStyle = 1, currentTheme = 1;
	/**
	 * Pending choices not yet saved; 0 means no pending choice, which commitStyleTheme relies on.
	 */
	public int tempStyle = 0, tempTheme = 0;
	
	// for preference reading
	private SharedPreferences pref;
	/**
	 * One editor reused for every write; each save path ends with commit, which writes
	 * synchronously.
	 */
	private SharedPreferences.Editor pref_editor;
	private String sensorRateString = "Fast";
	private String textSizeString = "Normal";
	/**
	 * Placeholder sizes only; setTextSize replaces them with values derived from screen width as
	 * soon as the constructor reads the text-size preference.
	 */
	private int labelTextSize = 14;
	private int resultTextSize = 20;

	
		// constructor method 
		public LevelView(Context c){
			super(c);
			context = c;
			// Width and height come from the default display, not from the view's laid-out size,
			// so all geometry assumes the view fills the screen.
			Display display = ((ONLevelActivity)context).getWindowManager().getDefaultDisplay(); 
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
			// The bar holds five square buttons across the full width; e.g. a 720 px screen gives
			// 144 x 144 buttons.
			btnWidth = screenWidth/5;
			btnHeight = btnWidth;
			roundLevelRadius = (int)(0.475 * screenWidth);
			roundBubbleRadius = (int)(0.075 * screenWidth);
			sideOffset = screenWidth/72;
			pref = PreferenceManager.getDefaultSharedPreferences(context);
			pref_editor = pref.edit();

			// Unrecognised stored strings are tolerated: startSensor falls back to the normal rate
			// and setTextSize leaves the current sizes.
			sensorRateString = pref.getString("SensorRatePref", "Fast");
			textSizeString = pref.getString("TextSizePref", "Normal");
			currentStyle = pref.getInt(ONLevelActivity.STYLE_PREF, 1);
			currentTheme = pref.getInt(ONLevelActivity.THEME_PREF, 8);
			net_acc_1 = pref.getFloat(ONLevelActivity.NET_ACC_1_PREF, 0f);
			net_acc_2 = pref.getFloat(ONLevelActivity.NET_ACC_2_PREF, 0f);
			// Runs before the paints exist, so it only sets the size fields here and its null
			// checks skip the paint updates; the paints then pick the sizes up when created below.
			setTextSize();

			accelerometerValues = new float[]{0f,0f,0f};
			// Uses the default locale's number format; with exactly two integer and one fraction
			// digit, 5.37 formats as 05.4 and -5.37 as -05.4.
			numberFormat = DecimalFormat.getInstance();
		    numberFormat.setMaximumFractionDigits(1);
		    numberFormat.setMinimumFractionDigits(1);
		    numberFormat.setMaximumIntegerDigits(2);
		    numberFormat.setMinimumIntegerDigits(2);

			px = screenWidth / 2;
			// Vertical centre of the area above the button bar; e.g. height 1280 and button height
			// 144 give py = 568.
			py = (int) ((screenHeight-btnHeight) * 0.5);
			bubble_x=px;
			bubble_y=py;

			resultTextPaint =  new Paint(Paint.ANTI_ALIAS_FLAG);
			resultTextPaint.setColor(Color.WHITE);
			resultTextPaint.setTextSize(resultTextSize);
			resultTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
			resultTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);

			labelTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			labelTextPaint.setTextSize(labelTextSize);
			labelTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
			labelTextPaint.setColor(Color.WHITE);
			labelTextPaint.setTextSkewX(-0.25f);
			labelTextPaint.setShadowLayer(3, 1, 1, Color.BLACK);
			
			rotationTextPaint =  new Paint(Paint.ANTI_ALIAS_FLAG);
			rotationTextPaint.setColor(Color.BLACK);
			rotationTextPaint.setTextSize(screenWidth/10);
			rotationTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
			rotationTextPaint.setShadowLayer(3, 1, 1, Color.WHITE);

			// paint to mark the balance line
			markLinePaint =  new Paint(Paint.ANTI_ALIAS_FLAG);
			markLinePaint.setStrokeWidth(3.8f);

			markLinePaint.setStyle(Style.STROKE);
			markLinePaint.setColor(0x77000000);
			
			// paint to fill the result texts panel
			padFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			padFillPaint.setStyle(Style.FILL);
			padFillPaint.setColor(0x77000000);
			
			// paint to render smooth bitmaps
			smoothPaint = new Paint();
		    smoothPaint.setAntiAlias(true);
		    smoothPaint.setFilterBitmap(true);
		    smoothPaint.setDither(true);
			
			// initiating the bitmaps
			res = context.getResources();
			
			// buttons' bitmaps
			bit_mode = BitmapFactory.decodeResource(res, R.drawable.btn_mode);
			bit_mode = Bitmap.createScaledBitmap(bit_mode, btnWidth,btnHeight, true);
			bit_mode_click = BitmapFactory.decodeResource(res, R.drawable.btn_mode_selected);
			bit_mode_click = Bitmap.createScaledBitmap(bit_mode_click, btnWidth,btnHeight, true);
			bit_lock = BitmapFactory.decodeResource(res, R.drawable.btn_lock);
			bit_lock = Bitmap.createScaledBitmap(bit_lock, btnWidth,btnHeight, true);
			bit_unlock = BitmapFactory.decodeResource(res, R.drawable.btn_unlock_selected);
			bit_unlock = Bitmap.createScaledBitmap(bit_unlock, btnWidth,btnHeight, true);
			bit_style = BitmapFactory.decodeResource(res, R.drawable.btn_style);
			bit_style = Bitmap.createScaledBitmap(bit_style, btnWidth,btnHeight, true);
			bit_style_click = BitmapFactory.decodeResource(res, R.drawable.btn_style_selected);
			bit_style_click = Bitmap.createScaledBitmap(bit_style_click, btnWidth,btnHeight, true);
			bit_theme = BitmapFactory.decodeResource(res, R.drawable.btn_theme);
			bit_theme = Bitmap.createScaledBitmap(bit_theme, btnWidth,btnHeight, true);
			bit_theme_click = BitmapFactory.decodeResource(res, R.drawable.btn_theme_selected);
			bit_theme_click = Bitmap.createScaledBitmap(bit_theme_click, btnWidth,btnHeight, true);
			bit_calibrate = BitmapFactory.decodeResource(res, R.drawable.btn_calibrate);
			bit_calibrate = Bitmap.createScaledBitmap(bit_calibrate, btnWidth,btnHeight, true);
			bit_reset = BitmapFactory.decodeResource(res, R.drawable.btn_reset);
			bit_reset = Bitmap.createScaledBitmap(bit_reset, btnWidth,btnHeight, true);
			// bases of buttons & level's bitmaps
			bit_base_of_btn = BitmapFactory.decodeResource(res, R.drawable.base_of_btn10);
			bit_base_of_btn = Bitmap.createScaledBitmap(bit_base_of_btn, screenWidth, btnHeight, true);
			bit_mid_bar = BitmapFactory.decodeResource(res, R.drawable.mid_bar_6);
			// Sized to the level's full diameter so it can be drawn into roundLevelRect and
			// rotated around the level centre.
			bit_mid_bar = Bitmap.createScaledBitmap(bit_mid_bar, roundLevelRadius*2, roundLevelRadius*2, true);
			bit_bulls_eye_label = BitmapFactory.decodeResource(res, R.drawable.bulls_eye_label);
			// Label height is 11/40 of the width, matching the 11/80 half-height used for
			// levelLabelRect, so the label is not stretched.
			bit_bulls_eye_label = Bitmap.createScaledBitmap(bit_bulls_eye_label, screenWidth, screenWidth*11/40, true);
			bit_tubular_label = BitmapFactory.decodeResource(res, R.drawable.tubular_label);
			bit_tubular_label = Bitmap.createScaledBitmap(bit_tubular_label, screenWidth, screenWidth*11/40, true);			
			
			bit_menu = BitmapFactory.decodeResource(res, R.drawable.btn_menu);
			bit_menu = Bitmap.createScaledBitmap(bit_menu, btnWidth*5/6,btnHeight*5/6, true);
			
			
			// Define the visible areas
			menuRect = new Rect(btnWidth*1/2-btnWidth*5/12, screenHeight-btnHeight/2-btnWidth*5/12, btnWidth*1/2+btnWidth*5/12, screenHeight-btnHeight/2+btnWidth*5/12);
			// Lock, style, theme and mode occupy slots two to five of the bottom bar, each one
			// button wide and touching the screen's bottom edge.
			lockRect = new Rect(btnWidth*1, screenHeight-btnHeight, btnWidth*2, screenHeight);
			styleRect = new Rect(btnWidth*2, screenHeight-btnHeight, btnWidth*3, screenHeight);
			themeRect = new Rect(btnWidth*3, screenHeight-btnHeight, btnWidth*4, screenHeight);
			modeRect = new Rect(btnWidth*4, screenHeight-btnHeight, btnWidth*5, screenHeight);
			// The calibrate and reset buttons are centred a third of a button height below the top
			// edge of the level circle.
			calibrateRect = new Rect((screenWidth-sideOffset*2-btnWidth),(py-roundLevelRadius-btnHeight/2+btnHeight/3), 
										(screenWidth-sideOffset*2), (py - roundLevelRadius+btnHeight/2+btnHeight/3));
			resetRect = new Rect((sideOffset*2), (py - roundLevelRadius-btnHeight/2+btnHeight/3), 
										(btnWidth+sideOffset*2), (py-roundLevelRadius+btnHeight/2+btnHeight/3));
			// Square bounding the level circle, reused as the destination for the level, mid-bar
			// and cross-level bitmaps.
			roundLevelRect = new Rect((px-roundLevelRadius), (py-roundLevelRadius), 
										(px+roundLevelRadius), (py+roundLevelRadius));
			baseBtnRect = new Rect(0, (screenHeight-btnHeight), (screenWidth), (screenHeight));
			
			// Centred halfway between the top of the screen and the top of the level circle; e.g.
			// py 568 and radius 342 give centre 113 and, at width 720, a range of 14..212.
			levelLabelRect = new Rect(0, (py-roundLevelRadius)/2-screenWidth*11/80, screenWidth, (py-roundLevelRadius)/2+screenWidth*11/80); 
			
			// If the reset button or the level circle starts within 1.15 times the activity's
			// adOffset from the top, the activity is told to terminate the ad.
			if(resetRect.top<(((ONLevelActivity)context).adOffset*1.15)||roundLevelRect.top<(((ONLevelActivity)context).adOffset*1.15)){
				((ONLevelActivity)context).terminateAd();
			} 
			
			// Loads the level and bubble bitmaps that onDraw needs, so it has to run before the
			// first draw; the theme call only sets the background.
			renewLevelStyle(currentStyle);
			renewLevelTheme(currentTheme);
			startSensor(); // initiate the acceleration sensor listener
		}
		// constructor methods
		public LevelView(Context c, AttributeSet attrs){
			// These XML-style constructors only store the context; paints, bitmaps, rectangles and
			// the sensor listener stay unset, so drawing and touch handling depend on the
			// single-argument constructor.
			super(c, attrs);
			context = c;
		}
		public LevelView(Context c, AttributeSet attrs, int defStyle){
			super(c, attrs, defStyle);
			context = c;
		}

		// on draw method, what the view looks like
		public void onDraw(Canvas canvas){	

			// bottom buttons
			
			
			canvas.drawBitmap(bit_menu, null, menuRect, null);

			// The lock button shows its selected image while locked, and the style, theme and mode
			// buttons do the same while the activity reports that selection as active.
			if(locking){
				canvas.drawBitmap(bit_unlock, null, lockRect, null);
			}else{
				canvas.drawBitmap(bit_lock, null, lockRect ,null);
			}
			if(((ONLevelActivity)context).styleSelecting){
				canvas.drawBitmap(bit_style_click, null, styleRect, null);
			}else{
				canvas.drawBitmap(bit_style, null, styleRect, null);
			}
			if(((ONLevelActivity)context).themeSelecting){
				canvas.drawBitmap(bit_theme_click, null, themeRect, null);
			}else{
				canvas.drawBitmap(bit_theme, null, themeRect, null);
			}
			
			if(((ONLevelActivity)context).modeSelecting){
				canvas.drawBitmap(bit_mode_click, null, modeRect, null);
			}else{
				canvas.drawBitmap(bit_mode, null, modeRect, null);
			}
			
			canvas.drawBitmap(bit_calibrate, null,calibrateRect, smoothPaint);
			
			canvas.drawBitmap(bit_reset, null, resetRect, smoothPaint);

			if(mode==1){
				
				// The level label is hidden while the activity reports an ad as showing, since the
				// label and the ad both sit above the level.
				if(!((ONLevelActivity)context).adAppear)
					canvas.drawBitmap(bit_bulls_eye_label, null, levelLabelRect, smoothPaint);
				
				canvas.drawBitmap(bit_round_level, null, roundLevelRect, smoothPaint); 
				
				float normalDistance, totalAngle, totalDistance;
				// The bubble direction follows the inclination vector, but its distance uses the
				// sum of the absolute angles, capped at 90 and scaled to 72% of the radius; e.g. X
				// 3, Y 4 on a 342 px level gives distance 7/90*342*0.72 = 19.2, so the bubble sits
				// at (+11.5, -15.3) from the centre.
				normalDistance = (float) Math.sqrt(Math.pow(inclination_x, 2) + Math.pow(inclination_y, 2));
				totalAngle = Math.abs(inclination_x) + Math.abs(inclination_y);
				if(totalAngle>90) totalAngle=90;
				
				totalDistance = Math.abs(totalAngle/90*roundLevelRadius*0.72f);
				if(normalDistance!=0){
					bubble_x=px+totalDistance/normalDistance*inclination_x;
					// Y is subtracted because screen y grows downward while a positive
					// inclination_y should move the bubble up.
					bubble_y=py-totalDistance/normalDistance*inclination_y;
				}else{
					bubble_x=px;
					bubble_y=py;
				}

				// Rebuilt each frame as a square of twice the bubble radius around the new bubble
				// centre.
				roundBubbleRect = new Rect((int)(bubble_x-roundBubbleRadius), (int)(bubble_y-roundBubbleRadius), 
										(int)(bubble_x+roundBubbleRadius), (int)(bubble_y+roundBubbleRadius));
				canvas.drawBitmap(bit_round_bubble, null, roundBubbleRect, smoothPaint);

				
				float tiltAngle = Math.abs(tilt);
				if(tiltAngle>90){
					tiltAngle=90;	
				}
				
				// The rotating mid bar is fully opaque up to 30 degrees of tilt and fades linearly
				// to transparent at 35; e.g. tilt 32 gives alpha (35-32)*255/5 = 153. Above 35 the
				// fixed crosshair is drawn instead.
				if(tiltAngle<=35){
					int alphaValue;
					if(tiltAngle<=30){
						alphaValue=255;
					}else{
						alphaValue=(int)((35-tiltAngle)*255/5);
					}
					// smoothPaint is shared with every other bitmap draw, which is why its alpha
					// is set back to 255 after the bar and text.
					smoothPaint.setAlpha(alphaValue);
					
					// if phone lies flat, then the yaw might be unstable,so data might shake. Show the data only when phone doesn't lie too flat. 
					canvas.save();
					// Rotating the canvas by -yaw around the level centre makes both the bar and
					// the degree text follow the device's rotation; save and restore confine the
					// rotation to this block.
					canvas.rotate((-yaw), px, py);
					canvas.drawBitmap(bit_mid_bar, null, roundLevelRect, smoothPaint);
					// draw the rotation degree text
					numberFormat.setMaximumFractionDigits(0);
				    numberFormat.setMinimumFractionDigits(0);
				    numberFormat.setMaximumIntegerDigits(2);
				    numberFormat.setMinimumIntegerDigits(1);
				    
				    // Shows the angle away from 90 degrees of yaw; e.g. yaw -30 gives |90-30| =
				    // 60, and yaw 0 gives 90.
				    float rotationAngle = Math.abs(90-Math.abs(yaw));
					String rotationText = numberFormat.format(rotationAngle)+"\u00b0";
					Rect rotationTextBounds = new Rect();
				    rotationTextPaint.getTextBounds(rotationText, 0, rotationText.length(),rotationTextBounds);
				    int rotationTextWidth = rotationTextBounds.width();
				    int rotationTextHeight = rotationTextBounds.height();
					// Centres the text on the level centre using its measured bounds, so the
					// baseline sits half the text height below py.
					canvas.drawText(rotationText, px-rotationTextWidth/2, py+rotationTextHeight/2, rotationTextPaint);
				    numberFormat.setMaximumFractionDigits(1);
				    numberFormat.setMinimumFractionDigits(1);
				    numberFormat.setMaximumIntegerDigits(2);
				    numberFormat.setMinimumIntegerDigits(2);
				    canvas.restore();
				    
					smoothPaint.setAlpha(255);
				}else{
					// draw level mark to differ from another possible valid position
					canvas.drawCircle(px, py, screenWidth*0.1f, markLinePaint);
					canvas.drawLine(px,py-screenWidth*0.1f,px,py-screenWidth*0.2f, markLinePaint);
					canvas.drawLine(px,py+screenWidth*0.1f,px,py+screenWidth*0.2f, markLinePaint);
					canvas.drawLine(px-screenWidth*0.1f,py,px-screenWidth*0.2f,py, markLinePaint);
					canvas.drawLine(px+screenWidth*0.1f,py,px+screenWidth*0.2f,py, markLinePaint);
				
				}
				
			}else if(mode==2){
				
				if(!((ONLevelActivity)context).adAppear)
					canvas.drawBitmap(bit_tubular_label, null, levelLabelRect, smoothPaint);
				
				canvas.drawBitmap(bit_cross_level, null, roundLevelRect, smoothPaint);
			
				// Each tubular bubble moves along its own axis by the sine of its inclination
				// times 67.5% of the radius; e.g. X 30 on a 342 px level gives 0.5*342*0.675 = 115
				// px right of centre. Y is negated as in mode 1.
				float horizontal_x = px+(float)Math.sin(Math.toRadians(inclination_x))*roundLevelRadius*0.675f;
				float horizontal_y = py;
				float vertical_x = px;
				float vertical_y = py-(float)Math.sin(Math.toRadians(inclination_y))*roundLevelRadius*0.675f;
				// Tubular bubbles are drawn at 85% of the round-level bubble size.
				Rect horizontalBubbleRect = new Rect((int)(horizontal_x-roundBubbleRadius*0.85f), (int)(horizontal_y-roundBubbleRadius*0.85f), 
						(int)(horizontal_x+roundBubbleRadius*0.85f), (int)(horizontal_y+roundBubbleRadius*0.85f));
				Rect verticalBubbleRect = new Rect((int)(vertical_x-roundBubbleRadius*0.85f), (int)(vertical_y-roundBubbleRadius*0.85f), 
						(int)(vertical_x+roundBubbleRadius*0.85f), (int)(vertical_y+roundBubbleRadius*0.85f));
				
				canvas.drawBitmap(bit_round_bubble, null, horizontalBubbleRect, smoothPaint);
				canvas.drawBitmap(bit_round_bubble, null, verticalBubbleRect, smoothPaint);
	
			}
			
			// info panel on the lower part
			String resultText, labelInclinationText;
			Rect resultTextBounds, labelInclinationTextBounds;
			int resultTextWidth, labelInclinationTextWidth, resultTextHeight, labelInclinationTextHeight;
			
			// result text
			int maxWidth = screenWidth*3/5+sideOffset*6; // max width this result text can take
			// Non-negative values get an extra space so their width matches values that carry a
			// minus sign, which keeps the text from shifting as the sign changes.
			resultText = " X: "+((inclination_x<0)?"":" ")+numberFormat.format(inclination_x)+"\u00b0   Y: "+
						((inclination_y<0)?"":" ")+numberFormat.format(inclination_y)+"\u00b0 "; 
		    resultTextBounds = new Rect();
		    int textSize = resultTextSize+2;
		    // Starting at resultTextSize+2 makes the first pass try the full size; the size then
		    // drops by 2 px until the text fits maxWidth or reaches 2 px. The paint keeps the
		    // reduced size, but each frame restarts from resultTextSize.
		    do{
		    	textSize-=2;
		    	resultTextPaint.setTextSize(textSize);
		    	resultTextPaint.getTextBounds(resultText, 0, resultText.length(),resultTextBounds);
			    resultTextWidth = resultTextBounds.width();
			    resultTextHeight = resultTextBounds.height();
		    }while(resultTextWidth>maxWidth && textSize>2);

		    // label text
		    labelInclinationText=context.getString(R.string.inclination_string);
		    labelInclinationTextBounds = new Rect();
		    labelTextPaint.getTextBounds(labelInclinationText, 0, labelInclinationText.length(),labelInclinationTextBounds);
		    labelInclinationTextWidth = labelInclinationTextBounds.width(); 
		    labelInclinationTextHeight = labelInclinationTextBounds.height();
			
		    // fill the area above the buttons
			int fillet = (int)(0.25*btnHeight);
			// The outer rounded panel spans from 3 margins above the button bar up to enough room
			// for both texts plus 12 margins; the second, shorter panel covers only the label's
			// band, so that band is drawn darker.
			Rect resultRect = new Rect(screenWidth/5-sideOffset*5, screenHeight-btnHeight-sideOffset*12-resultTextHeight-labelInclinationTextHeight,
									screenWidth*4/5+sideOffset*5, screenHeight-btnHeight-sideOffset*3);
			canvas.drawRoundRect(new RectF(resultRect), fillet, fillet, padFillPaint); 
			Rect labelInclinationRect = new Rect(screenWidth/5-sideOffset*5, screenHeight-btnHeight-sideOffset*12-resultTextHeight-labelInclinationTextHeight,
					screenWidth*4/5+sideOffset*5, screenHeight-btnHeight-sideOffset*9-resultTextHeight);
			canvas.drawRoundRect(new RectF(labelInclinationRect), fillet, fillet, padFillPaint);
		    
			// The result baseline sits 6 margins above the button bar and the label baseline 10.5
			// margins plus the result height above it, both centred horizontally using the
			// measured widths.
			canvas.drawText(resultText, (screenWidth/2)-resultTextWidth/2, (screenHeight-btnHeight)-(sideOffset*6), resultTextPaint);
			canvas.drawText(labelInclinationText, (screenWidth/2)-labelInclinationTextWidth/2, (screenHeight-btnHeight)-(int)(sideOffset*10.5)-resultTextHeight, labelTextPaint);
			
			canvas.drawBitmap(bit_menu, null, menuRect, null);

			super.onDraw(canvas);
		}

		// touch event listener
		public boolean onTouchEvent(MotionEvent event){
			// Only ACTION_DOWN triggers a button; every event is followed by a redraw and returns
			// true so the view keeps receiving the rest of the gesture.
			super.onTouchEvent(event);
			int action = event.getAction();
			int x = (int) event.getX();
			int y = (int) event.getY();
			
			
			if (action == MotionEvent.ACTION_DOWN){
				String keyString = getPressKey(x,y);
				// Mode, theme and style selection are kept mutually exclusive: pressing a button
				// toggles its own selection when none of the others is active, otherwise it stops
				// the active one and starts its own.
				if(keyString.equals("Change Mode")){
					if(!((ONLevelActivity)context).styleSelecting&&!((ONLevelActivity)context).themeSelecting){
						if(!((ONLevelActivity)context).modeSelecting){
							((ONLevelActivity)context).startModeSelection();
						}else{
							((ONLevelActivity)context).stopModeSelection();
						}
					}else if(((ONLevelActivity)context).themeSelecting){
						((ONLevelActivity)context).stopThemeSelection();
						((ONLevelActivity)context).startModeSelection();
					}else if(((ONLevelActivity)context).styleSelecting){
						((ONLevelActivity)context).stopStyleSelection();
						((ONLevelActivity)context).startModeSelection();
					}
				}else if(keyString.equals("Locking")){
					// Flips the lock; while locked the sensor listener drops readings, so the
					// display keeps the last values.
					if(!locking){
						locking = true;
					}else if(locking){
						locking = false;
					}
				}else if(keyString.equals("Menu")){
					((ONLevelActivity)context).startMenu();
				}else if(keyString.equals("Change Theme")){
					if(!((ONLevelActivity)context).styleSelecting&&!((ONLevelActivity)context).modeSelecting){
						if(!((ONLevelActivity)context).themeSelecting){
							((ONLevelActivity)context).startThemeSelection();
						}else
							((ONLevelActivity)context).stopThemeSelection();
					}else if(((ONLevelActivity)context).styleSelecting){
						((ONLevelActivity)context).stopStyleSelection();
						((ONLevelActivity)context).startThemeSelection();
					}else if(((ONLevelActivity)context).modeSelecting){
						((ONLevelActivity)context).stopModeSelection();
						((ONLevelActivity)context).startThemeSelection();
					}
				}else if(keyString.equals("Change Style")){
					if(!((ONLevelActivity)context).themeSelecting&&!((ONLevelActivity)context).modeSelecting){
						if(!((ONLevelActivity)context).styleSelecting){
							((ONLevelActivity)context).startStyleSelection();
						}else
							((ONLevelActivity)context).stopStyleSelection();
					}else if(((ONLevelActivity)context).themeSelecting){
						((ONLevelActivity)context).stopThemeSelection();
						((ONLevelActivity)context).startStyleSelection();
					}else if(((ONLevelActivity)context).modeSelecting){
						((ONLevelActivity)context).stopModeSelection();
						((ONLevelActivity)context).startStyleSelection();
					}
				}else if(keyString.equals("Calibration")){
					((ONLevelActivity)context).showDialog(ONLevelActivity.CONFIRM_TO_CALIBRATE_DIALOG);
				}else if(keyString.equals("Reset")){
					((ONLevelActivity)context).showDialog(ONLevelActivity.CONFIRM_TO_RESET_DIALOG);
				}
			}
			invalidate();
			return true;
		}
		
		/**
		 * Checks the rectangles in a fixed order and returns the first match, or "nothing" for a
		 * press outside all buttons, which onTouchEvent ignores.
		 */
		public String getPressKey(int x,int y){
			return modeRect.contains(x,y)?"Change Mode":(lockRect.contains(x,y)?"Locking":
				(menuRect.contains(x,y)?"Menu":(styleRect.contains(x,y)?"Change Style":
					(themeRect.contains(x,y)?"Change Theme":(calibrateRect.contains(x,y)?"Calibration":
						(resetRect.contains(x,y)?"Reset":"nothing"))))));
		}
		
		/**
		 * "Fast" selects the fastest rate; "Normal" and any other stored value use the normal
		 * rate.
		 */
		public void startSensor(){
			int sensorRate = SensorManager.SENSOR_DELAY_NORMAL; 
			if(sensorRateString.equals("Normal")){
				sensorRate = SensorManager.SENSOR_DELAY_NORMAL;
			}else if (sensorRateString.equals("Fast")){
				sensorRate = SensorManager.SENSOR_DELAY_FASTEST;
			}
			// register the sensor listener 
    		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE); // create sensor manager
    		Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if(accelerometerSensor != null){
			    // Registers the same listener instance that stopSensor unregisters, so both must
			    // use accelerateListener for the pair to match.
			    sensorManager.registerListener(accelerateListener ,accelerometerSensor, sensorRate);  // call listener
			}else{
				// Without an accelerometer only a long toast is shown; the level then stays at its
				// initial centred state.
				Toast.makeText(context, context.getString(R.string.could_not_detect_accelerometer), Toast.LENGTH_LONG).show();
    		}
		}
		
		public void stopSensor(){
			// Looks the default accelerometer up again rather than storing it, and skips
			// unregistering when none exists, matching startSensor.
			SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE); // reset sensor manager
			Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if(accelerometerSensor != null){
				sensorManager.unregisterListener(accelerateListener, accelerometerSensor); // unregister listener
			}
		}

// accelerometer sensor listener
		private SensorEventListener accelerateListener = new SensorEventListener(){
			public void onAccuracyChanged(Sensor sensor,int accuracy){}
			public void onSensorChanged(SensorEvent event){
				if(!locking){
					// Readings are copied into fields so onDraw and startCalibration can use the
					// latest values between events.
					accelerometerValues  = event.values;
					acc_1 = accelerometerValues[0];
					acc_2 = accelerometerValues[1];
					acc_3 = accelerometerValues[2];

					float[] normalizedV = new float[3];
					float norm = (float)Math.sqrt(acc_1*acc_1+acc_2*acc_2+acc_3*acc_3);
					
					normalizedV[0] = acc_1/norm;
					normalizedV[1] = acc_2/norm;
					normalizedV[2] = acc_3/norm;

					// Tilt is 90 minus the angle between gravity and the screen normal: a device
					// lying flat face-up gives 90 and one held upright gives 0. Both tilt and yaw
					// are rounded to whole degrees.
					tilt = 90-Math.round(Math.toDegrees(Math.acos(normalizedV[2])));
				    // Yaw is the rotation of gravity within the screen plane; gravity along +y
				    // gives 0 and along +x gives -90.
				    yaw = -Math.round(Math.toDegrees(Math.atan2(normalizedV[0], normalizedV[1]))); 

				    
					// The calibration offsets are subtracted from x and y only; z is kept, so the
					// renormalised vector still leans mostly on gravity's z part when lying flat.
					norm = (float)Math.sqrt((acc_1-net_acc_1)*(acc_1-net_acc_1)+(acc_2-net_acc_2)*(acc_2-net_acc_2)+acc_3*acc_3);
					normalizedV[0] = (acc_1-net_acc_1)/norm;
					normalizedV[1] = (acc_2-net_acc_2)/norm;
					
					// Each normalised component is scaled linearly to ±90; e.g. zero offsets and
					// readings (0, 4.9, 8.49) give a norm near 9.8, so inclination_y is 0.5*90 =
					// 45.
					inclination_x = normalizedV[0]*90;
					inclination_y = normalizedV[1]*90;
					
					sensorUpdateCounter++;
					// only invalidate every 4 sensor update, for a better performance.
					if(sensorUpdateCounter%4==0) invalidate();
					
				}	
			}
		};	
		
		/**
		 * Ids 1 to 8 pick a background drawable; any other id leaves the background unchanged but
		 * still redraws.
		 */
		public void renewLevelTheme(int id){
			switch(id){
			case 1:
				this.setBackgroundResource(R.drawable.theme_1);break;
			case 2:
				this.setBackgroundResource(R.drawable.theme_2);break;
			case 3:
				this.setBackgroundResource(R.drawable.theme_3);break;
			case 4:
				this.setBackgroundResource(R.drawable.theme_4);break;
			case 5:
				this.setBackgroundResource(R.drawable.theme_5);break;
			case 6:
				this.setBackgroundResource(R.drawable.theme_6);break;
			case 7:
				this.setBackgroundResource(R.drawable.theme_7);break;
			case 8:
				this.setBackgroundResource(R.drawable.theme_8);break;
			default:
			}
			
			invalidate();
		}
		
		/**
		 * Ids 1 to 5 reload the round-level, cross-level and bubble bitmaps as one matched set at
		 * the sizes set in the constructor; any other id keeps the current bitmaps.
		 */
		public void renewLevelStyle(int id){
	
			if(id==1){
				bit_round_level = BitmapFactory.decodeResource(res, R.drawable.ball_green_mark);
				bit_round_level = Bitmap.createScaledBitmap(bit_round_level, roundLevelRadius*2, roundLevelRadius*2, true);
				bit_cross_level = BitmapFactory.decodeResource(res, R.drawable.tubular_green);
				bit_cross_level = Bitmap.createScaledBitmap(bit_cross_level, roundLevelRadius*2, roundLevelRadius*2, true);
				bit_round_bubble = BitmapFactory.decodeResource(res, R.drawable.bubble_green);
				bit_round_bubble = Bitmap.createScaledBitmap(bit_round_bubble, roundBubbleRadius*2, roundBubbleRadius*2, true);
			}else if(id==2){
				bit_round_level = BitmapFactory.decodeResource(res, R.drawable.ball_red_mark);
				bit_round_level = Bitmap.createScaledBitmap(bit_round_level, roundLevelRadius*2, roundLevelRadius*2, true);
				bit_cross_level = BitmapFactory.decodeResource(res, R.drawable.tubular_red);
				bit_cross_level = Bitmap.createScaledBitmap(bit_cross_level, roundLevelRadius*2, roundLevelRadius*2, true);
				bit_round_bubble = BitmapFactory.decodeResource(res, R.drawable.bubble_red);
				bit_round_bubble = Bitmap.createScaledBitmap(bit_round_bubble, roundBubbleRadius*2, roundBubbleRadius*2, true);
			}else if(id==3){
				bit_round_level = BitmapFactory.decodeResource(res, R.drawable.ball_blue_mark);
				bit_round_level = Bitmap.createScaledBitmap(bit_round_level, roundLevelRadius*2, roundLevelRadius*2, true);
				bit_cross_level = BitmapFactory.decodeResource(res, R.drawable.tubular_blue);
				bit_cross_level = Bitmap.createScaledBitmap(bit_cross_level, roundLevelRadius*2, roundLevelRadius*2, true);
				bit_round_bubble = BitmapFactory.decodeResource(res, R.drawable.bubble_blue);
				bit_round_bubble = Bitmap.createScaledBitmap(bit_round_bubble, roundBubbleRadius*2, roundBubbleRadius*2, true);
			}else if(id==4){
				bit_round_level = BitmapFactory.decodeResource(res, R.drawable.ball_grey_mark);
				bit_round_level = Bitmap.createScaledBitmap(bit_round_level, roundLevelRadius*2, roundLevelRadius*2, true);
				bit_cross_level = BitmapFactory.decodeResource(res, R.drawable.tubular_grey);
				bit_cross_level = Bitmap.createScaledBitmap(bit_cross_level, roundLevelRadius*2, roundLevelRadius*2, true);
				bit_round_bubble = BitmapFactory.decodeResource(res, R.drawable.bubble_grey);
				bit_round_bubble = Bitmap.createScaledBitmap(bit_round_bubble, roundBubbleRadius*2, roundBubbleRadius*2, true);
			}else if(id==5){
				bit_round_level = BitmapFactory.decodeResource(res, R.drawable.ball_orange_mark);
				bit_round_level = Bitmap.createScaledBitmap(bit_round_level, roundLevelRadius*2, roundLevelRadius*2, true);
				bit_cross_level = BitmapFactory.decodeResource(res, R.drawable.tubular_orange);
				bit_cross_level = Bitmap.createScaledBitmap(bit_cross_level, roundLevelRadius*2, roundLevelRadius*2, true);
				bit_round_bubble = BitmapFactory.decodeResource(res, R.drawable.bubble_orange);
				bit_round_bubble = Bitmap.createScaledBitmap(bit_round_bubble, roundBubbleRadius*2, roundBubbleRadius*2, true);
			}
			invalidate();
		}

		/**
		 * Saves only the pending choices that are non-zero, commits them, then clears both so a
		 * later call with nothing chosen writes no values.
		 */
		public void commitStyleTheme(){
			if(tempTheme != 0){
				currentTheme = tempTheme;
				pref_editor.putInt(ONLevelActivity.THEME_PREF, currentTheme);
			}
			if(tempStyle != 0){
				currentStyle = tempStyle;
				pref_editor.putInt(ONLevelActivity.STYLE_PREF, currentStyle);
			}
			pref_editor.commit();
			tempTheme = 0;
			tempStyle = 0;
		}

		/**
		 * Sizes are fractions of the screen width; e.g. "Normal" on 720 px gives 55 px result text
		 * and 40 px labels. An unrecognised string keeps the previous sizes, and the null checks
		 * let this run before the paints exist.
		 */
		public void setTextSize(){
			if(textSizeString.equals("Small")){
				resultTextSize = screenWidth/16;
				labelTextSize = screenWidth/23;
			}else if(textSizeString.equals("Normal")){
				resultTextSize = screenWidth/13;
				labelTextSize = screenWidth/18;
			}else if(textSizeString.equals("Large")){
				resultTextSize = screenWidth/10;
				labelTextSize = screenWidth/14;
			}
			if(resultTextPaint!=null)
				resultTextPaint.setTextSize(resultTextSize);
			if(labelTextPaint!=null)
				labelTextPaint.setTextSize(labelTextSize);
		}
		
		
		/**
		 * Stores the current raw x and y readings as offsets, so the present position then reads
		 * as zero inclination, and saves them; z is never offset.
		 */
		public void startCalibration(){
			net_acc_1 = acc_1;
			net_acc_2 = acc_2;
			saveCalibrationData();
		}
		/**
		 * Zero offsets make the inclinations come straight from the raw readings again.
		 */
		public void resetCalibrationData(){
			net_acc_1 = 0f;
			net_acc_2 = 0f;
			saveCalibrationData();
		}
		public void saveCalibrationData(){
			pref_editor.putFloat(ONLevelActivity.NET_ACC_1_PREF, net_acc_1);
			pref_editor.putFloat(ONLevelActivity.NET_ACC_2_PREF, net_acc_2);
			pref_editor.commit();
		}
		/**
		 * pref is set only by the single-argument constructor, so the check skips views built by
		 * the other constructors. A changed sensor rate takes effect only the next time
		 * startSensor runs.
		 */
		public void renewData(){
			if(pref != null){
				sensorRateString = pref.getString("SensorRatePref", "Fast");
				textSizeString = pref.getString("TextSizePref", "Normal");
				setTextSize();
				invalidate();
			}
		}
}
