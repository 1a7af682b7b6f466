/*
 * Runs Campro end to end the way a B4A app would: two designer-script layouts are loaded in turn
 * onto one BALayout page, with each view's final place printed, and frmscan's panel then hosts the
 * camera. After Initialize, the main looper is pumped until three event subs have run. _cam_ready
 * starts the preview and asks for a turned still and a preview-frame grab, and those two subs
 * print the size of what came back. The eventsLeft counter is shared by the loop and the subs, and
 * it is what ends the wait.
 */
package com.camera.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.keywords.LayoutBuilder.ViewWrapperAndAnchor;

import com.priremex.hidden.camera.detector.designerscripts.LS_frmscan;
import com.priremex.hidden.camera.detector.designerscripts.LS_frmstart;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Campro as a B4A app uses it: the layout loader's part for frmstart and frmscan, then the camera.
 * Run with: mvn -q test -Dtest=CamproExample
 */
@RunWith(RobolectricTestRunner.class)
public class CamproExample {
	private Activity activity;
	private BALayout page;
	private Campro cam;
	private int eventsLeft = 3;

	/**
	 * Places the view on the page with BALayout params and registers it under its designer name,
	 * since the LS_ scripts reach views through this map.
	 */
	private View add(LinkedHashMap<String, ViewWrapperAndAnchor> views, String name, View view, int left, int top, int width, int height) {
		page.addView(view, new BALayout.LayoutParams(left, top, width, height));
		views.put(name, new ViewWrapperAndAnchor(view));
		return view;
	}

	private static void print(String name, View view) {
		BALayout.LayoutParams lp = (BALayout.LayoutParams) view.getLayoutParams();
		System.out.println(name + ": left " + lp.left + ", top " + lp.top + ", " + lp.width + " x " + lp.height);
	}

	private static String size(byte[] data) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Only the header is read: the call returns no bitmap but fills outWidth and outHeight,
		// which is enough to report the image's size.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, o);
		return data.length + " bytes, " + o.outWidth + " x " + o.outHeight;
	}

	@Test
	public void run() throws InterruptedException {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		page = new BALayout(activity);
		activity.setContentView(page);

		LinkedHashMap<String, ViewWrapperAndAnchor> frmstart = new LinkedHashMap<>();
		ImageView imageview1 = (ImageView) add(frmstart, "imageview1", new ImageView(activity), 60, 20, 200, 150);
		imageview1.setImageDrawable(new ColorDrawable(Color.rgb(0, 120, 200)));
		CheckBox chktudong = (CheckBox) add(frmstart, "chktudong", new CheckBox(activity), 80, 200, 160, 50);
		chktudong.setText("tự động");
		Button cmdbatdau = (Button) add(frmstart, "cmdbatdau", new Button(activity), 70, 270, 180, 60);
		cmdbatdau.setText("bắt đầu");
		LS_frmstart.LS_general(frmstart, dm.widthPixels, dm.heightPixels, dm.density);
		System.out.println("frmstart on " + dm.widthPixels + " x " + dm.heightPixels + " px, density " + dm.density);
		print("imageview1", imageview1);
		print("chktudong", chktudong);
		print("cmdbatdau", cmdbatdau);

		// Clears frmstart's views so frmscan is laid out on an empty page.
		page.removeAllViews();
		LinkedHashMap<String, ViewWrapperAndAnchor> frmscan = new LinkedHashMap<>();
		BALayout panel1 = (BALayout) add(frmscan, "panel1", new BALayout(activity), 0, 0, 320, 240);
		LS_frmscan.LS_general(frmscan, dm.widthPixels, dm.heightPixels, dm.density);
		print("panel1", panel1);

		cam = new Campro();
		// The BA's event target is this object, so Campro's "cam" events reach the _cam_ subs
		// below.
		cam.Initialize(new BA(activity, this), panel1, "cam");
		// At most 500 rounds of about 10 ms each; each round runs what was posted to the main
		// looper, which is where the events arrive.
		for (int i = 0; i < 500 && eventsLeft > 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		cam.Release();
	}

	public void _cam_ready(boolean success) throws IOException {
		System.out.println("cam_ready: " + success);
		eventsLeft--;
		// StartPreview comes first because the shadow camera hands a one-shot preview frame only
		// to a running preview; without it previewtaken never comes and the loop runs to its
		// limit.
		cam.StartPreview();
		// Set before TakePicture2 because the shadow camera makes the still at the current picture
		// size; a 90-degree turn swaps the sides, as CamproTest checks for 800 x 600.
		cam.PictureSize(640, 480);
		cam.TakePicture2(90);
		cam.getPictureOnCurrentFrame(640, 480, 80);
	}

	public void _cam_picturetaken2(byte[] data) {
		System.out.println("cam_picturetaken2: PNG of " + size(data));
		eventsLeft--;
	}

	public void _cam_previewtaken(byte[] data) {
		System.out.println("cam_previewtaken: JPEG of " + size(data));
		eventsLeft--;
	}
}
