/*
 * Robolectric tests for the main activity and its RotationView. They check that resume and pause
 * switch the view's mPause flag, the keep-screen-on flag and the accelerometer listener together,
 * and how accelerometer readings become mAccelX and mAccelY in each orientation. One test swaps in
 * ShadowDisplay so that real frames land in a bitmap, where the painted picture and its turn can
 * be checked pixel by pixel and the drawing thread watched through frames, frame and painters.
 */
package com.evtemex.android.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * Opaque colour the test expects in the picture's pixels, compared with getPixel's packed ARGB
	 * value.
	 */
	private static final int GREEN = 0xFF33FF33;
	/**
	 * Counts posted frames. These static fields are written on the view's drawing thread and read
	 * on the test thread, so they are atomic, volatile or concurrent.
	 */
	private static final AtomicInteger frames = new AtomicInteger();
	private static volatile Bitmap frame;
	/**
	 * Each thread that locks a canvas adds itself here, so the test can count how many threads are
	 * drawing.
	 */
	private static final Set<Thread> painters = ConcurrentHashMap.newKeySet();

	/** A display stand-in: Robolectric's holder gives no canvas, this one draws on a bitmap. */
	@Implements(SurfaceView.class)
	public static class ShadowDisplay extends ShadowSurfaceView {
		private final FakeSurfaceHolder display = new FakeSurfaceHolder() {
			private Bitmap screen;

			@Override
			public Canvas lockCanvas() {
				painters.add(Thread.currentThread());
				// A fresh bitmap for each frame, sized like the surface that the test announces as
				// 480x800.
				screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
				return new Canvas(screen);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				// Publishes the finished bitmap only on post, so frame never holds a half-drawn
				// picture.
				frame = screen;
				frames.incrementAndGet();
			}
		};

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return display;
		}
	}

	/**
	 * Sensors are added to this shadow before the activity starts; without an accelerometer the
	 * activity registers no listener.
	 */
	private final ShadowSensorManager sensors = shadowOf(
			RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));

	private ActivityController<main> start(boolean accelerometer) {
		if (accelerometer)
			sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		return Robolectric.buildActivity(main.class).setup();
	}

	private static RotationView view(main activity) {
		return activity.findViewById(R.id.SurfaceView01);
	}

	private static boolean keepsScreenOn(main activity) {
		return (activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	/**
	 * Delivers one event straight to the registered listeners and returns the activity's mapped
	 * values right after, so a sensor type it ignores returns the previous pair unchanged.
	 */
	private float[] tilt(main activity, int type, float... values) {
		sensors.sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(ShadowSensor.newInstance(type), values).build());
		return new float[] { activity.mAccelX, activity.mAccelY };
	}

	private static Bitmap nextFrame() throws InterruptedException {
		// Waits for two new posts rather than one: the first may be a frame begun before the
		// caller's change. The wait is at most 500 times 10 ms, about 5 s.
		int wanted = frames.get() + 2;
		for (int i = 0; i < 500 && frames.get() < wanted; i++)
			Thread.sleep(10);
		assertTrue(frames.get() >= wanted);
		return frame;
	}

	@Test
	public void startsResumed() {
		main activity = start(true).get();
		assertFalse(view(activity).mPause);
		assertTrue(keepsScreenOn(activity));
		assertTrue(sensors.hasListener(activity));
	}

	@Test
	public void pauseUndoesResume() {
		ActivityController<main> controller = start(false);
		main activity = controller.get();
		assertFalse(sensors.hasListener(activity));
		// With no accelerometer the values stay at their start, which is straight down along y.
		assertArrayEquals(new float[] { 0, 9.8f }, new float[] { activity.mAccelX, activity.mAccelY }, 0);
		controller.pause();
		assertTrue(view(activity).mPause);

		activity = start(true).pause().get();
		assertTrue(view(activity).mPause);
		assertFalse(keepsScreenOn(activity));
		assertFalse(sensors.hasListener(activity));
	}

	@Test
	public void tiltMapsAxesByOrientationAndFace() {
		main activity = start(true).get();
		assertArrayEquals(new float[] { 1, 2 }, tilt(activity, Sensor.TYPE_ACCELEROMETER, 1, 2, 3), 0);
		// A negative z, the face down, maps (1, 2) to (y, -x) = (2, -1) in portrait.
		assertArrayEquals(new float[] { 2, -1 }, tilt(activity, Sensor.TYPE_ACCELEROMETER, 1, 2, -3), 0);
		// A light event leaves the last accelerometer result in place.
		assertArrayEquals(new float[] { 2, -1 }, tilt(activity, Sensor.TYPE_LIGHT, 5), 0);

		RuntimeEnvironment.setQualifiers("+land");
		// In landscape, face up, (1, 2) maps to (-y, x) = (-2, 1); face down it gives back (x, y).
		assertArrayEquals(new float[] { -2, 1 }, tilt(activity, Sensor.TYPE_ACCELEROMETER, 1, 2, 3), 0);
		assertArrayEquals(new float[] { 1, 2 }, tilt(activity, Sensor.TYPE_ACCELEROMETER, 1, 2, -3), 0);
	}

	@Test
	@Config(shadows = ShadowDisplay.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void drawsThePictureTurnedByTheTilt() throws InterruptedException {
		main activity = start(true).get();
		ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) view(activity).getHolder();
		// The view draws only once the surface reports a size.
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 800);

		// The 48x48 picture, 4 times larger, spans 144..336 by 304..496; its apex points up.
		Bitmap upright = nextFrame();
		assertEquals(Color.BLACK, upright.getPixel(10, 10));
		assertEquals(GREEN, upright.getPixel(240, 400));
		assertEquals(GREEN, upright.getPixel(150, 490));
		assertEquals(Color.BLACK, upright.getPixel(150, 310));

		// A quarter turn clockwise puts the base on the left.
		tilt(activity, Sensor.TYPE_ACCELEROMETER, 9.8f, 0, 1);
		// This pixel sits in the picture's top-left corner, black while the picture is upright and
		// green once its base lies on the left.
		assertEquals(GREEN, nextFrame().getPixel(150, 310));

		// Another change of the surface leaves one thread drawing.
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 800);
		Thread.sleep(100);
		// The first sleep lets a thread from the earlier surface end; painters is then cleared so
		// that only threads still drawing are counted.
		painters.clear();
		Thread.sleep(100);
		assertEquals(1, painters.size());

		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceDestroyed(holder);
		Thread.sleep(500);
		// After surfaceDestroyed and a settling pause, the count must not grow, so drawing has
		// stopped.
		int posted = frames.get();
		Thread.sleep(200);
		assertEquals(posted, frames.get());
	}
}
