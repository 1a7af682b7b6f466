// Stand-in for the device's window system (a Robolectric shadow of SurfaceView): once the view is
// attached to a window, the surface is created, and each callback of its holder hears of it on the
// main thread, after the attach itself.
package standin;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowAttachedSurfaceView extends ShadowSurfaceView {
	@Override
	@Implementation
	protected void onAttachedToWindow() {
		new Handler(Looper.getMainLooper()).post(() -> {
			FakeSurfaceHolder holder = getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceCreated(holder);
			}
		});
	}
}
