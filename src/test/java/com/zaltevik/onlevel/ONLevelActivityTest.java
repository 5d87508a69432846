/*
 * Drives ONLevelActivity in Robolectric on the default screen, checking the pixels it draws and
 * the preferences it stores. Taps are sent to the window's decor view at points worked out from
 * the screen geometry, and each check compares one screen pixel with one sampled from the drawable
 * expected there. Readings reach the activity through the sensor shadow, and StartApp starts each
 * activity. Preferences outlast an activity within a test, so a second start shows that a choice
 * was stored.
 */
package com.zaltevik.onlevel;

import static com.zaltevik.onlevel.StartApp.screen;
import static com.zaltevik.onlevel.StartApp.send;
import static com.zaltevik.onlevel.StartApp.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's default screen is 320x470: buttons 64 px high along the bottom (centres at
 * y 438), the level of radius 152 centred at (160, 203), the bubble of radius 24. A bubble at
 * the centre is looked at 19 px below it, clear of the angle text and the mid bar.
 */
@RunWith(RobolectricTestRunner.class)
public class ONLevelActivityTest{

	/**
	 * Gravity in m/s²; a reading of (0.6G, 0, 0.8G) tilts the device only about the X axis.
	 */
	static final float G = 9.81f;
	/**
	 * The x centres of the five 64 px buttons, 32 + 64k for k = 0..4.
	 */
	static final int MENU = 32, LOCK = 96, STYLE = 160, THEME = 224, MODE = 288;

	SharedPreferences pref(){
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	// the colour of a placeholder drawable's shape, above a word it may carry
	static int colour(int drawable){
		Bitmap bitmap = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable);
		// Sampling an eighth of the way down hits the shape and stays above any word on it; on a
		// 64 px button that is y 406 + 8 = 414, the y the button checks use.
		return bitmap.getPixel(bitmap.getWidth()/2, bitmap.getHeight()/8);
	}

	static void assertShows(int drawable, Activity activity, int x, int y){
		// Hex strings make a failing assertion show both ARGB values.
		assertEquals(Integer.toHexString(colour(drawable)), Integer.toHexString(screen(activity).getPixel(x, y)));
	}

	static void tap(Activity activity, int x, int y){
		activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		// Runs what the tap posted, such as click handlers and redraws, before the next check.
		ShadowLooper.idleMainLooper();
	}

	static void tapButton(Activity activity, int x){
		tap(activity, x, 438);
	}

	// choice n of a selection row of count choices, which lies between y 342 and 406
	static void tapChoice(Activity activity, int n, int count){
		// The centre of the n-th of count equal slices of the 320 px row; n 2 of 5 gives 320*3/10
		// = 96. y 374 is midway between 342 (470 - 64 - 64) and 406.
		tap(activity, 320*(2*n-1)/(2*count), 374);
	}

	// confirms (or cancels) the dialog that a tap at (x, y) opens
	static void confirm(Activity activity, int x, int y, int button){
		tap(activity, x, y);
		// The tap is expected to open an alert dialog, and the button is pressed on the latest
		// one.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void startShowsBullsEyeWithDefaultStyleAndTheme(){
		ONLevelActivity activity = start(true).get();
		assertShows(R.drawable.theme_8, activity, 3, 203);
		assertShows(R.drawable.ball_green_mark, activity, 60, 110);
		// 222 is the centre y of 203 plus the 19 px offset given above.
		assertShows(R.drawable.bubble_green, activity, 160, 222);
	}

	@Test
	public void readingMovesTheBubbleWhereTheFormulaPutsIt(){
		ONLevelActivity activity = start(true).get();
		send(0.6f*G, 0, 0.8f*G);	// X 54, Y 0: 54/90*0.72*152 = 65.7 right of the centre
		assertShows(R.drawable.bubble_green, activity, 225, 203);
		assertShows(R.drawable.ball_green_mark, activity, 160, 222);
		send(3, 4, 8);	// X 28.6, Y 38.2: 81.2 px from the centre, split 0.6/0.8
		// 0.6*81.2 = 48.7 right and 0.8*81.2 = 65.0 up, so (208.7, 138.0); positive Y moves the
		// bubble up the screen.
		assertShows(R.drawable.bubble_green, activity, 209, 138);
		send(G, G, 0);	// X 63.6, Y 63.6: |x|+|y| is capped at 90, so 0.72*152 px away
		// 0.72*152 = 109.4 px at 45 degrees is 77.4 px on each axis: 160+77 = 237 and 203-77 =
		// 126.
		assertShows(R.drawable.bubble_green, activity, 237, 126);
	}

	@Test
	public void lockFreezesTheReading(){
		ONLevelActivity activity = start(true).get();
		tapButton(activity, LOCK);
		assertShows(R.drawable.btn_unlock_selected, activity, LOCK, 414);
		send(0.6f*G, 0, 0.8f*G);
		// While locked the reading is ignored and the bubble stays centred.
		assertShows(R.drawable.bubble_green, activity, 160, 222);
		tapButton(activity, LOCK);
		assertShows(R.drawable.btn_lock, activity, LOCK, 414);
		send(0.6f*G, 0, 0.8f*G);
		assertShows(R.drawable.bubble_green, activity, 225, 203);
	}

	@Test
	public void startsWithoutAccelerometerAndSaysSo(){
		ONLevelActivity activity = start(false).get();
		assertEquals(activity.getString(R.string.could_not_detect_accelerometer), ShadowToast.getTextOfLatestToast());
		// Without a sensor the bubble is still drawn at the centre.
		assertShows(R.drawable.bubble_green, activity, 160, 222);
	}

	@Test
	public void adIsDroppedWhenTheLevelReachesIt(){
		ONLevelActivity activity = start(true).get();
		// On the default 470 px screen the level reaches the banner, so the banner goes and the
		// mode label takes its place at the top.
		assertFalse(activity.adAppear);
		assertShows(R.drawable.bulls_eye_label, activity, 20, 25);
	}

	@Test
	@Config(qualifiers = "h800dp")
	public void adStaysOnATallScreen(){
		ONLevelActivity activity = start(true).get();
		assertTrue(activity.adAppear);
		Bitmap screen = screen(activity);
		assertEquals(Color.LTGRAY, screen.getPixel(20, 25));
		// With the banner kept, the label is not drawn at (20, 100), so that point shows the
		// theme.
		assertEquals(colour(R.drawable.theme_8), screen.getPixel(20, 100));	// where the label would be
	}

	@Test
	public void noReadingArrivesWhilePaused(){
		ActivityController<ONLevelActivity> controller = start(true);
		controller.pause();
		send(0.6f*G, 0, 0.8f*G);
		// onPause has stopped the sensor, so this reading never arrives.
		assertShows(R.drawable.bubble_green, controller.get(), 160, 222);
		controller.resume();
		send(0.6f*G, 0, 0.8f*G);
		assertShows(R.drawable.bubble_green, controller.get(), 225, 203);
	}

	@Test
	public void modeRowSwitchesBetweenBullsEyeAndTubular(){
		ONLevelActivity activity = start(true).get();
		tapButton(activity, MODE);
		assertShows(R.drawable.btn_mode_selected, activity, MODE, 414);
		tapChoice(activity, 2, 2);
		// A point off the tubular cross shows the background where the bull's-eye mark was.
		assertShows(R.drawable.theme_8, activity, 60, 110);	// off the tubular cross
		assertShows(R.drawable.tubular_green, activity, 160, 80);
		tapChoice(activity, 1, 2);
		assertShows(R.drawable.ball_green_mark, activity, 60, 110);
		tapButton(activity, MODE);
		assertShows(R.drawable.btn_mode, activity, MODE, 414);
		// Once the mode button closes the row, the tap reaches LevelView instead, and the mode
		// stays bull's-eye.
		tapChoice(activity, 2, 2);	// the row is gone
		assertShows(R.drawable.ball_green_mark, activity, 60, 110);
	}

	@Test
	public void chosenStyleShowsAtOnceAndAtTheNextStart(){
		ONLevelActivity activity = start(true).get();
		tapButton(activity, STYLE);
		tapChoice(activity, 2, 5);
		assertShows(R.drawable.ball_red_mark, activity, 60, 110);
		assertShows(R.drawable.bubble_red, activity, 160, 222);
		tapButton(activity, STYLE);
		// Choosing alone stores nothing; closing the row commits the style to the preferences.
		assertEquals(2, pref().getInt(ONLevelActivity.STYLE_PREF, 0));
		// A fresh activity reads the stored style.
		assertShows(R.drawable.ball_red_mark, start(true).get(), 60, 110);
	}

	@Test
	public void chosenThemeShowsAtOnceAndAtTheNextStart(){
		ONLevelActivity activity = start(true).get();
		tapButton(activity, THEME);
		tapChoice(activity, 3, 8);
		assertShows(R.drawable.theme_3, activity, 3, 203);
		tapButton(activity, THEME);
		assertEquals(3, pref().getInt(ONLevelActivity.THEME_PREF, 0));
		assertShows(R.drawable.theme_3, start(true).get(), 3, 203);
	}

	@Test
	public void rowClosedWithoutChoiceStoresNothing(){
		ONLevelActivity activity = start(true).get();
		tapButton(activity, THEME);
		tapButton(activity, THEME);
		// Closing without a choice leaves the key absent, and the next start shows the default
		// theme 8.
		assertFalse(pref().contains(ONLevelActivity.THEME_PREF));
		assertShows(R.drawable.theme_8, start(true).get(), 3, 203);
	}

	@Test
	public void openingAnotherRowClosesAndCommitsTheOpenOne(){
		ONLevelActivity activity = start(true).get();
		tapButton(activity, STYLE);
		tapChoice(activity, 4, 5);
		tapButton(activity, THEME);
		// Opening the theme row closed the style row through its stop method, which stored choice
		// 4.
		assertEquals(4, pref().getInt(ONLevelActivity.STYLE_PREF, 0));
		assertShows(R.drawable.btn_style, activity, STYLE, 414);
		assertShows(R.drawable.btn_theme_selected, activity, THEME, 414);
		// The same row now holds eight theme images, so choice 5 of 8 sits at x 180.
		tapChoice(activity, 5, 8);	// the row now holds the themes
		assertShows(R.drawable.theme_5, activity, 3, 203);
	}

	@Test
	public void calibrationMakesTheCurrentPositionLevel(){
		ONLevelActivity activity = start(true).get();
		send(1.5f, -2f, 9.5f);
		// (280, 72) opens the calibrate dialog; Cancel stores nothing.
		confirm(activity, 280, 72, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(pref().contains(ONLevelActivity.NET_ACC_1_PREF));
		confirm(activity, 280, 72, AlertDialog.BUTTON_POSITIVE);
		// Calibration stores the reading's x and y as it stood when confirmed.
		assertEquals(1.5f, pref().getFloat(ONLevelActivity.NET_ACC_1_PREF, 0), 0);
		assertEquals(-2f, pref().getFloat(ONLevelActivity.NET_ACC_2_PREF, 0), 0);
		send(1.5f, -2f, 9.5f);
		// The reading taken at calibration now counts as level, and it still does after a restart.
		assertShows(R.drawable.bubble_green, activity, 160, 222);
		activity = start(true).get();
		send(1.5f, -2f, 9.5f);
		assertShows(R.drawable.bubble_green, activity, 160, 222);
	}

	@Test
	public void resetClearsTheCalibration(){
		ONLevelActivity activity = start(true).get();
		send(0.6f*G, 0, 0.8f*G);
		confirm(activity, 280, 72, AlertDialog.BUTTON_POSITIVE);
		// (40, 72) opens the reset dialog, which stores zeros rather than removing the keys.
		confirm(activity, 40, 72, AlertDialog.BUTTON_POSITIVE);
		assertEquals(0f, pref().getFloat(ONLevelActivity.NET_ACC_1_PREF, -1), 0);
		assertEquals(0f, pref().getFloat(ONLevelActivity.NET_ACC_2_PREF, -1), 0);
		send(0.6f*G, 0, 0.8f*G);
		// With zero offsets the reading moves the bubble as it would uncalibrated.
		assertShows(R.drawable.bubble_green, activity, 225, 203);
	}

	// the settings screen that a tap on Menu starts
	static ListPreference setting(Activity activity, String key){
		tapButton(activity, MENU);
		// The tap must start SettingsActivity, and the same intent is used to build it.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		return (ListPreference) settings.findPreference(key);
	}

	@Test
	public void menuOpensTheSettings(){
		ONLevelActivity activity = start(true).get();
		// Neither setting is stored here, so these are the defaults from the settings screen.
		assertEquals("Fast", setting(activity, "SensorRatePref").getValue());
		assertEquals("Normal", setting(activity, "TextSizePref").getValue());
	}

	// white pixels of the X/Y panel's text
	static int panelText(Bitmap screen){
		int count = 0;
		for(int y = 300; y < 406; y++){
			for(int x = 0; x < 320; x++){
				// High red and blue both count as near-white text, in the band y 300 to 405 across
				// the full width.
				if(Color.red(screen.getPixel(x, y)) > 230 && Color.blue(screen.getPixel(x, y)) > 230) count++;
			}
		}
		return count;
	}

	@Test
	public void chosenTextSizeShowsOnReturn(){
		ActivityController<ONLevelActivity> controller = start(true);
		setting(controller.get(), "TextSizePref").setValue("Small");
		// Pausing and resuming makes onResume reload the stored settings, so the new text size is
		// drawn.
		controller.pause().resume();
		int small = panelText(screen(controller.get()));
		setting(controller.get(), "TextSizePref").setValue("Large");
		controller.pause().resume();
		// Large text must cover more than 1.3 times as many white pixels as small text.
		assertTrue(panelText(screen(controller.get())) > small*1.3);
	}
}
