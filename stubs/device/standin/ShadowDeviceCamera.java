// Stand-in for a device's camera (a Robolectric shadow of android.hardware.Camera): ShadowCamera,
// plus what a camera hands back. A camera serves one client at a time: opening one that is open
// and not yet released fails, and lock takes it back after unlock. takePicture gives a real JPEG
// of the current picture size; a one-shot preview callback set while the preview runs gets the
// next NV21 frame of the current preview size; the parameters describe a camera with zoom, scene
// modes, white balance, colour effects, antibanding, flash and focus modes, a focal length and
// view angles.
package standin;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
	private static final Set<Integer> openIds = new HashSet<>();
	@RealObject private Camera realCamera;
	private int openId;

	@Implementation
	protected static Camera open() {
		return open(0);
	}

	@Implementation
	protected static Camera open(int cameraId) {
		if (!openIds.add(cameraId)) throw new RuntimeException("Fail to connect to camera service");
		Camera camera = ShadowCamera.open(cameraId);
		((ShadowDeviceCamera) Shadow.extract(camera)).openId = cameraId;
		return camera;
	}

	@Override
	@Implementation
	protected void release() {
		if (!isReleased()) openIds.remove(openId);
		super.release();
	}

	@Implementation
	protected void lock() {
		reconnect();
	}

	public static void reset() {
		openIds.clear();
	}

	@Override
	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters p = super.getParameters();
		if (p.get("max-zoom") == null) {
			p.set("zoom-supported", "true");
			p.set("max-zoom", 30);
			p.set("zoom", 0);
			p.set("scene-mode-values", "auto,action,beach,candlelight,fireworks,landscape,night,night-portrait,"
					+ "party,portrait,snow,steadyphoto,sunset,theatre");
			p.set("scene-mode", "auto");
			p.set("whitebalance-values", "auto,incandescent,fluorescent,warm-fluorescent,daylight,cloudy-daylight,"
					+ "twilight,shade");
			p.set("whitebalance", "auto");
			p.set("effect-values", "none,mono,negative,solarize,sepia,posterize,whiteboard,blackboard,aqua");
			p.set("effect", "none");
			p.set("antibanding-values", "auto,50hz,60hz,off");
			p.set("antibanding", "auto");
			p.set("flash-mode-values", "auto,on,off,torch");
			p.set("focus-mode-values", "auto,macro,infinity,fixed,edof");
			p.set("focal-length", "4.3");
			p.set("horizontal-view-angle", "62.5");
			p.set("vertical-view-angle", "48.7");
		}
		return p;
	}

	@Override
	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		Camera.Size size = getParameters().getPictureSize();
		Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.GRAY);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, data);
		new Handler(Looper.getMainLooper()).post(() -> {
			if (shutter != null) shutter.onShutter();
			if (jpeg != null) jpeg.onPictureTaken(data.toByteArray(), realCamera);
		});
	}

	@Override
	@Implementation
	protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
		super.setOneShotPreviewCallback(callback);
		// Set while preview is stopped, the callback never fires here. Camera calls it once
		// preview starts.
		if (callback == null || !isPreviewing()) return;
		Camera.Size size = getParameters().getPreviewSize();
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		new Handler(Looper.getMainLooper()).post(() -> {
			super.setOneShotPreviewCallback(null);
			callback.onPreviewFrame(frame, realCamera);
		});
	}
}
