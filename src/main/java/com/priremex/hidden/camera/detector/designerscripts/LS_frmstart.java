/*
 * Scales all start-layout views, then centers three of them horizontally within the given width.
 */
package com.priremex.hidden.camera.detector.designerscripts;

import anywheresoftware.b4a.keywords.LayoutBuilder;

import java.util.LinkedHashMap;

public class LS_frmstart {

public static void LS_general(LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views, int width, int height, float scale) {
LayoutBuilder.setScaleRate(0.3);
LayoutBuilder.scaleAll(views);
		// Left is half the width minus half the view's scaled width. For example, width 480 and
		// view width 200 give 240 - 100 = 140.
		views.get("imageview1").vw.setLeft((int)((width*0.5)-(views.get("imageview1").vw.getWidth()/2)));
		views.get("chktudong").vw.setLeft((int)((width*0.5)-(views.get("chktudong").vw.getWidth()/2)));
		views.get("cmdbatdau").vw.setLeft((int)((width*0.5)-(views.get("cmdbatdau").vw.getWidth()/2)));

}
}
