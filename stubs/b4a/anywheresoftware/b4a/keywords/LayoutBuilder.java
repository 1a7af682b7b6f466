// Stand-in for the B4A runtime's LayoutBuilder (anywheresoftware.b4a.keywords), which no registry
// serves. Written from the designer scripts that call it: auto-scale and the views they move.
package anywheresoftware.b4a.keywords;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import anywheresoftware.b4a.BALayout;

import java.util.LinkedHashMap;

public class LayoutBuilder {
	private static double scaleRate;

	public static void setScaleRate(double rate) {
		scaleRate = rate;
	}

	/** The auto-scale rule: the page is compared with the standard 320 x 430 dip variant. */
	public static void scaleAll(LinkedHashMap<String, ViewWrapperAndAnchor> views) {
		for (ViewWrapperAndAnchor v : views.values()) {
			DisplayMetrics dm = v.vw.view.getResources().getDisplayMetrics();
			double scale = 1 + scaleRate * ((dm.widthPixels + dm.heightPixels) / ((320 + 430) * dm.density) - 1);
			BALayout.LayoutParams lp = v.vw.layoutParams();
			lp.left = (int) Math.round(lp.left * scale);
			lp.top = (int) Math.round(lp.top * scale);
			lp.width = (int) Math.round(lp.width * scale);
			lp.height = (int) Math.round(lp.height * scale);
			v.vw.view.setLayoutParams(lp);
			if (v.vw.view instanceof TextView) {
				TextView tv = (TextView) v.vw.view;
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (tv.getTextSize() * scale));
			}
		}
	}

	public static class ViewWrapperAndAnchor {
		public final ViewWrapper vw;

		public ViewWrapperAndAnchor(View view) {
			vw = new ViewWrapper(view);
		}
	}

	/** Reads and moves a view through its BALayout.LayoutParams, as B4A views do. */
	public static class ViewWrapper {
		private final View view;

		ViewWrapper(View view) {
			this.view = view;
		}

		private BALayout.LayoutParams layoutParams() {
			return (BALayout.LayoutParams) view.getLayoutParams();
		}

		public int getWidth() {
			return layoutParams().width;
		}

		public void setLeft(int left) {
			layoutParams().left = left;
			view.requestLayout();
		}
	}
}
