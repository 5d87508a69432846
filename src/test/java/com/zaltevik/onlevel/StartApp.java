package com.zaltevik.onlevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/**
 * Starts the app: ONLevelActivity runs in Robolectric, whose sensor shadow stands in for the
 * accelerometer. It gets the reading -Dreading=x,y,z, and the screen is written to
 * -Dscreen=FILE (screen.png by default).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp{

	@Test
	public void start() throws Exception{
		ONLevelActivity activity = start(true).get();
		// The default reading lies flat, so the bubble stays centred.
		String[] xyz = System.getProperty("reading", "0,0,9.81").split(",");
		send(Float.parseFloat(xyz[0]), Float.parseFloat(xyz[1]), Float.parseFloat(xyz[2]));
		try(FileOutputStream out = new FileOutputStream(System.getProperty("screen", "screen.png"))){
			// PNG is lossless, so Bitmap.compress ignores the quality 100.
			screen(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static SensorManager sensorManager(){
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/** Starts ONLevelActivity, with or without an accelerometer, and leaves it resumed. */
	static ActivityController<ONLevelActivity> start(boolean accelerometer){
		if(accelerometer){
			// The sensor has to exist before setup, since the level looks for it while being
			// created; without it the app shows its toast.
			shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		}
		// setup runs create, start, resume and a layout pass.
		return ActivityController.of(new ONLevelActivity()).setup();
	}

	/** Gives the accelerometer's listeners one reading. */
	static void send(float x, float y, float z){
		Sensor sensor = sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager()).sendSensorEventToListeners(
			SensorEventBuilder.newBuilder(sensor, new float[]{x, y, z}).setTimestamp(1).build());
	}

	/** What the activity's window shows now. */
	static Bitmap screen(Activity activity){
		// Pending layout and redraws run first, so the bitmap shows the latest state.
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		// Needs a laid-out window: createBitmap throws on a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}
}
