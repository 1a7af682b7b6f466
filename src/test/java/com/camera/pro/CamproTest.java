package com.camera.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/** Campro as a B4A app joins it: an Activity whose content is a BALayout, and this object's event subs. */
@RunWith(RobolectricTestRunner.class)
public class CamproTest {
	private final List<Object> readies = new ArrayList<>();
	private final List<Thread> readyThreads = new ArrayList<>();
	private Activity activity;
	private BALayout panel;
	private Campro cam;

	public void _cam_ready(boolean success) {
		readies.add(success);
		readyThreads.add(Thread.currentThread());
	}

	@Before
	public void openCamera() throws InterruptedException {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		BALayout root = new BALayout(activity);
		activity.setContentView(root);
		panel = new BALayout(activity);
		root.addView(panel, new BALayout.LayoutParams(0, 0, 320, 240));
		cam = new Campro();
		cam.Initialize(new BA(activity, this), panel, "Cam");
		for (int i = 0; i < 500 && readies.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void release() {
		cam.Release();
	}

	private Camera camera() {
		Camera camera = (Camera) org.robolectric.util.ReflectionHelpers.getStaticField(Campro.class, "camera");
		assertNotNull(camera);
		return camera;
	}

	@Test
	public void initializeRaisesReadyOnceOnMainThreadWithSurfaceOfPanelSize() {
		assertEquals(List.of(true), readies);
		assertSame(Looper.getMainLooper().getThread(), readyThreads.get(0));
		assertEquals(1, panel.getChildCount());
		SurfaceView sv = (SurfaceView) panel.getChildAt(0);
		assertEquals(320, sv.getLayoutParams().width);
		assertEquals(240, sv.getLayoutParams().height);
	}

	@Test
	public void previewStartsAndStops() throws Exception {
		ShadowCamera camera = shadowOf(camera());
		cam.StartPreview();
		assertTrue(camera.isPreviewing());
		cam.StopPreview();
		assertFalse(camera.isPreviewing());
	}

	@Test
	public void releaseRemovesSurfaceAndFreesCamera() {
		ShadowCamera camera = shadowOf(camera());
		cam.Release();
		assertEquals(0, panel.getChildCount());
		assertTrue(camera.isReleased());
	}
}
