/*
 * Checks the two designer scripts on four views added to one BALayout page; label1 is the view
 * that neither script centres. scaleAll reads display metrics from each view's resources, not from
 * LS_general's arguments. The @Config qualifiers (360 x 640 dp at xhdpi) are therefore what make
 * the page 720 x 1280 px at density 2.
 */
package com.priremex.hidden.camera.detector.designerscripts;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.util.TypedValue;

import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.keywords.LayoutBuilder.ViewWrapperAndAnchor;

import java.util.LinkedHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A 720 x 1280 px page at density 2: the auto-scale rule at rate 0.3 gives 1.1. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DesignerScriptsTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final BALayout page = new BALayout(activity);
	private final LinkedHashMap<String, ViewWrapperAndAnchor> views = new LinkedHashMap<>();

	private View add(String name, View view, int left, int top, int width, int height) {
		page.addView(view, new BALayout.LayoutParams(left, top, width, height));
		views.put(name, new ViewWrapperAndAnchor(view));
		return view;
	}

	private View imageview1, chktudong, cmdbatdau, label1;

	@Before
	public void loadViews() {
		activity.setContentView(page);
		imageview1 = add("imageview1", new ImageView(activity), 10, 20, 200, 100);
		// Its text size is then set in pixels so the scaled size can be checked exactly: 20 px
		// becomes 22.
		chktudong = add("chktudong", new CheckBox(activity), 30, 150, 100, 40);
		((TextView) chktudong).setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
		cmdbatdau = add("cmdbatdau", new Button(activity), 50, 200, 300, 60);
		label1 = add("label1", new TextView(activity), 40, 300, 120, 30);
	}

	private static void assertPlace(View view, int left, int top, int width, int height) {
		BALayout.LayoutParams lp = (BALayout.LayoutParams) view.getLayoutParams();
		assertEquals(left, lp.left);
		assertEquals(top, lp.top);
		assertEquals(width, lp.width);
		assertEquals(height, lp.height);
	}

	@Test
	public void frmstartScalesAllThenCentresThree() {
		LS_frmstart.LS_general(views, 720, 1280, 2f);
		// A scale of 1 + 0.3 * ((720 + 1280) / (750 * 2) - 1) = 1.1 turns 200 x 100 at (10, 20)
		// into 220 x 110 at (11, 22). Centring then sets left to 360 - 110 (half the page less
		// half the width) and keeps top.
		assertPlace(imageview1, 360 - 110, 22, 220, 110);
		assertPlace(chktudong, 360 - 55, 165, 110, 44);
		assertPlace(cmdbatdau, 360 - 165, 220, 330, 66);
		assertPlace(label1, 44, 330, 132, 33);
		assertEquals(22f, ((TextView) chktudong).getTextSize(), 0.01f);
	}

	@Test
	public void frmscanScalesAllAndCentresNone() {
		LS_frmscan.LS_general(views, 720, 1280, 2f);
		// Without centring, each view keeps its scaled left; for chktudong that is 30 * 1.1 = 33.
		assertPlace(imageview1, 11, 22, 220, 110);
		assertPlace(chktudong, 33, 165, 110, 44);
		assertPlace(cmdbatdau, 55, 220, 330, 66);
		assertPlace(label1, 44, 330, 132, 33);
	}
}
