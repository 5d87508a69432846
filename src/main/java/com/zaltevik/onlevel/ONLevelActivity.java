/*
 * Builds the level screen and answers LevelView's requests. A FrameLayout stacks LevelView at the
 * bottom, the ad banner across the top and a hidden row of choice images just above the bottom
 * buttons. Opening a mode, style or theme row sets its flag and fills the row, a tap on a choice
 * applies it at once through choose, and closing a style or theme row commits the choice through
 * LevelView. The sensor is stopped on pause and restarted on resume, and two confirm dialogs start
 * or reset calibration.
 */
package com.zaltevik.onlevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ONLevelActivity extends Activity{

	// keys of the values LevelView stores in the default preferences
	public static final String STYLE_PREF = "StylePref";
	public static final String THEME_PREF = "ThemePref";
	public static final String NET_ACC_1_PREF = "NetAcc1Pref";
	public static final String NET_ACC_2_PREF = "NetAcc2Pref";
	/**
	 * Dialog ids that onCreateDialog turns into a confirm dialog; any other id goes to the
	 * superclass.
	 */
	public static final int CONFIRM_TO_CALIBRATE_DIALOG = 1;
	public static final int CONFIRM_TO_RESET_DIALOG = 2;

	// The choices of each selection row; choice n (from 1) is mode, style or theme n.
	private static final int[] MODE_CHOICES = {R.drawable.bulls_eye_label, R.drawable.tubular_label};
	private static final int[] STYLE_CHOICES = {R.drawable.ball_green_mark, R.drawable.ball_red_mark,
		R.drawable.ball_blue_mark, R.drawable.ball_grey_mark, R.drawable.ball_orange_mark};
	private static final int[] THEME_CHOICES = {R.drawable.theme_1, R.drawable.theme_2, R.drawable.theme_3,
		R.drawable.theme_4, R.drawable.theme_5, R.drawable.theme_6, R.drawable.theme_7, R.drawable.theme_8};

	/**
	 * choose checks these in the order mode, style, theme, so if more than one is set the first
	 * wins; each stop method clears only its own flag.
	 */
	public boolean modeSelecting = false, styleSelecting = false, themeSelecting = false;
	// height of the ad banner in pixels, and whether it is shown
	public int adOffset = 0;
	public boolean adAppear = false;

	private LevelView levelView;
	private FrameLayout frame;
	private AdBanner adBanner;
	private LinearLayout choiceRow;
	private boolean sensorStopped = false;

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		frame = new FrameLayout(this);
		adBanner = new AdBanner(this);
		// The 50 dp banner height in pixels, truncated; a density of 1.5 gives 75 px.
		adOffset = (int)(AdBanner.HEIGHT_DP * getResources().getDisplayMetrics().density);
		adAppear = true;
		frame.addView(adBanner, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, adOffset, Gravity.TOP));
		// LevelView may drop the banner (terminateAd) while it measures the screen.
		levelView = new LevelView(this);
		// Index 0 puts LevelView beneath the banner and, once added, the choice row, so both draw
		// over it.
		frame.addView(levelView, 0);

		// the selection row sits just above LevelView's bottom row of buttons
		int btnHeight = getWindowManager().getDefaultDisplay().getWidth()/5;
		FrameLayout.LayoutParams rowParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, btnHeight, Gravity.BOTTOM);
		rowParams.bottomMargin = btnHeight;
		choiceRow = new LinearLayout(this);
		choiceRow.setVisibility(View.GONE);
		frame.addView(choiceRow, rowParams);
		setContentView(frame);
	}

	protected void onPause(){
		super.onPause();
		levelView.stopSensor();
		// Lets onResume tell a resume after a pause from the first resume after onCreate.
		sensorStopped = true;
	}

	// LevelView's constructor starts the sensor, so only a resume after a pause starts it again.
	protected void onResume(){
		super.onResume();
		if(sensorStopped){
			// Reloads the stored settings, so a change made on the settings screen shows on
			// return.
			levelView.renewData();
			levelView.startSensor();
			sensorStopped = false;
		}
	}

	public void terminateAd(){
		// adOffset keeps the banner's height after the banner is removed.
		frame.removeView(adBanner);
		adAppear = false;
	}

	public void startModeSelection(){
		modeSelecting = true;
		showChoices(MODE_CHOICES);
	}
	public void stopModeSelection(){
		modeSelecting = false;
		// Mode needs no commit, because choose writes it straight into LevelView.
		choiceRow.setVisibility(View.GONE);
	}
	public void startStyleSelection(){
		styleSelecting = true;
		showChoices(STYLE_CHOICES);
	}
	public void stopStyleSelection(){
		styleSelecting = false;
		choiceRow.setVisibility(View.GONE);
		levelView.commitStyleTheme();
	}
	public void startThemeSelection(){
		themeSelecting = true;
		showChoices(THEME_CHOICES);
	}
	public void stopThemeSelection(){
		themeSelecting = false;
		choiceRow.setVisibility(View.GONE);
		levelView.commitStyleTheme();
	}

	/**
	 * Rebuilds the row on every call, so one row serves all three lists. Each image has width 0
	 * and weight 1 and gets an equal share; eight themes on 320 px get 40 px each.
	 */
	private void showChoices(int[] choices){
		choiceRow.removeAllViews();
		for(int i=0;i<choices.length;i++){
			// A final 1-based copy of the index, for the listener to capture.
			final int n = i+1;
			ImageView choice = new ImageView(this);
			choice.setImageResource(choices[i]);
			choice.setPadding(4, 4, 4, 4);
			choice.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					choose(n);
				}
			});
			choiceRow.addView(choice, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		choiceRow.setVisibility(View.VISIBLE);
	}

	// applies choice n of the open row at once
	private void choose(int n){
		if(modeSelecting){
			levelView.mode = n;
			levelView.invalidate();
		}else if(styleSelecting){
			levelView.tempStyle = n;
			levelView.renewLevelStyle(n);
		}else if(themeSelecting){
			levelView.tempTheme = n;
			levelView.renewLevelTheme(n);
		}
	}

	public void startMenu(){
		startActivity(new Intent(this, SettingsActivity.class));
	}

	protected Dialog onCreateDialog(final int id){
		int message;
		if(id == CONFIRM_TO_CALIBRATE_DIALOG){
			message = R.string.calibrate_message;
		}else if(id == CONFIRM_TO_RESET_DIALOG){
			message = R.string.reset_message;
		}else{
			return super.onCreateDialog(id);
		}
		return new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					if(id == CONFIRM_TO_CALIBRATE_DIALOG){
						levelView.startCalibration();
					}else{
						levelView.resetCalibrationData();
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.create();
	}
}
