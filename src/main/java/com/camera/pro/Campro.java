/*
 * Wraps the legacy android.hardware.Camera for a B4A activity: Initialize adds a SurfaceView to a
 * parent view and opens the camera on a background task, then raises the <event>_ready event once
 * both the surface and the camera exist. The camera is held in a static field, so all instances
 * share one device, and Release clears it for every instance. Most other methods read
 * Camera.Parameters, change one setting and write them back, so they need a successful Initialize
 * first. Captured stills and preview frames come back as B4A events, while detectFaces and the
 * HTTP helpers work on data passed in and leave their results in fields.
 */
package com.camera.pro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.media.FaceDetector;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements PreviewCallback so that getPictureOnCurrentFrame can register this object for a
 * single preview frame, which onPreviewFrame then turns into a JPEG.
 */
@BA.Author("Alex Sample")
@BA.Version(4.70f) 
@BA.ShortName("Campro")
@BA.ActivityObject
public class Campro implements Camera.PreviewCallback {
	private BA ba;
	private String eventName; 
	private SurfaceView sv;
	/**
	 * Static, so a second Initialize reuses a camera left open by an earlier one, and Release or
	 * CameraBack2/CameraFront2 on any instance replaces it for all of them.
	 */
	private static Camera camera;
	/**
	 * Counts two independent conditions, surface created and camera opened, which finish on
	 * different threads; the one that brings it to 2 raises the ready event. Atomic because the UI
	 * thread and the background open task both increment it.
	 */
	private AtomicInteger readyCount = new AtomicInteger();
	private boolean isPreviewOn = false;
	/**
	 * True from the moment a one-shot frame is requested until onPreviewFrame has finished
	 * encoding it, and read by callers through getisDecoding.
	 */
	private boolean isDecoding = false;
	private boolean isRecording = false;
	/**
	 * Replaced with a fresh instance by stopRecorder, because a released MediaRecorder cannot be
	 * configured again.
	 */
	MediaRecorder m_recorder = new MediaRecorder();
	/**
	 * JPEG of the most recent preview frame, overwritten by each onPreviewFrame and null before
	 * the first one.
	 */
	private byte[] CurrentJPEG;
	/**
	 * Set to true by the first decoded preview frame and not reset afterwards.
	 */
	private boolean mAvailableFrame = false;
	
	/**
	 * Filled by detectFaces from the last face in its loop, so with several faces only the final
	 * one is readable through the getters.
	 */
	private float FDmidpointx;
	private float FDmidpointy;
	private float FDeyedistance;
	private float FDpose;
	private float FDconfidence;
	private int FDdetectedfaces;
	
	private int FrameWidth;
    private int FrameHeight;
    /**
     * Only the quality is read by onPreviewFrame; the encoded frame takes its dimensions from the
     * camera's current preview size.
     */
    private int FrameQuality;
    
    public String FrameProtect;
    
	private int addMarktoJPG;
	private int CAMERA_FACING_FRONT;
	static final int REQUEST_ENABLE_BT = 0;
    
    /**
     * Content stream of the most recent HTTP response from uploadFrame or AppTrial; each call
     * replaces it, and nothing here reads or closes it.
     */
    InputStream responseStream;
    
    /**
     * One client instance is shared by uploadFrame and AppTrial.
     */
    HttpClient httpclient = new DefaultHttpClient();
	
	/**
	 * The parent must already have layout params, since their width and height size both the view
	 * and the surface buffer.
	 */
	public void Initialize(final BA ba, ViewGroup parent, final String eventName) {
		this.ba = ba;
        // Reset so that a repeated Initialize counts its two conditions from zero again.
        readyCount.set(0);
        // Lowercased with BA.cul so the event names built from it are consistent across locales.
        this.eventName = eventName.toLowerCase(BA.cul);
        sv = new SurfaceView(ba.context);
        
        // Places the preview view at the parent's top-left with the parent's layout width and
        // height.
        BALayout.LayoutParams lp = new BALayout.LayoutParams(0, 0, parent.getLayoutParams().width, parent.getLayoutParams().height);
        parent.addView(sv, lp);

        // A camera still open from an earlier Initialize counts as the first condition, so only
        // surface creation is left to reach 2 and no new open is started.
        if (camera != null)
                readyCount.set(1);
        // Older Android versions require this surface type for a camera preview surface.
        sv.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        sv.getHolder().setFixedSize(parent.getLayoutParams().width, parent.getLayoutParams().height);
        sv.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
					// Whichever finishes second raises the event. Example: the camera opens first
					// (count 1), then the surface is created (count 2), so ready fires here on the
					// UI thread with true.
					if (readyCount.addAndGet(1) == 2) 
						ba.raiseEvent(null, Campro.this.eventName + "_ready", true);
			}
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
			}
        });
        // Camera.open runs off the UI thread through BA.submitRunnable, so opening the device does
        // not block the activity.
        if (camera == null) 
        		BA.submitRunnable(new Runnable() {
					@Override
					public void run() {
						try {
							camera = Camera.open();
							// The background thread cannot use raiseEvent directly, so the event
							// is passed to the main thread with raiseEventFromDifferentThread.
							if (readyCount.addAndGet(1) == 2) 
								ba.raiseEventFromDifferentThread(null, Campro.this, -1, Campro.this.eventName + "_ready", false, new Object[] {true});
						} catch (Exception e) {
							// On failure the surface is removed on the UI thread and the camera cleared
							// before reporting false, so a later Initialize starts from a closed camera.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									Release();
								}
							});
							// The false result is raised regardless of the counter, so a failed
							// open always reports, even if the surface is still pending.
							ba.raiseEventFromDifferentThread(null, Campro.this, -1, Campro.this.eventName + "_ready", false, new Object[] {false});
						}      	
					}
        		}, this, -1);    
	}
	
	/**
	 * Call only after ready has reported true; camera and sv are used without null checks, and the
	 * preview is attached to the SurfaceView's holder.
	 */
	public void StartPreview() throws IOException {
		isPreviewOn = true;
		camera.setPreviewDisplay(sv.getHolder());
		camera.startPreview();
	}
	
	public void StopPreview() {
		isPreviewOn = false;
		// The null check lets this run after Release without throwing.
		if (camera != null) camera.stopPreview();
	}
	
	public void initRecorder(String videoname, int quality, int videoW, int videoH, int videoFPS) throws IOException { 
		// Unlocking hands the camera to MediaRecorder; stopRecorder locks it again so preview and
		// pictures work afterwards.
		camera.unlock();

        // Step 1: Set the source.
        m_recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        m_recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Step 2: Set other recording parameters
  
        m_recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        // MediaRecorder requires the encoders to be set after the output format and before
        // prepare, so these calls keep that order.
        m_recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        m_recorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
        // The file name is appended to a fixed root, e.g. "clip.3gp" becomes "/sdcard/clip.3gp";
        // subfolders in videoname must already exist.
        String path = "/sdcard/"; 
        m_recorder.setOutputFile(path + videoname);
        
        m_recorder.setVideoSize(videoW, videoH);
        // Size and frame rate are passed straight through; values the device does not support
        // surface as a failure in prepare or start.
        m_recorder.setVideoFrameRate(videoFPS);

        // Step 4: Show the preview while recording
        m_recorder.setPreviewDisplay(sv.getHolder().getSurface());

        // Step 5: Prepare to start recording
        m_recorder.prepare();
	}
	
	/**
	 * Requires a prepared recorder from initRecorder; if start throws IllegalStateException the
	 * flag is set back to false and the error is only printed.
	 */
	public void startRecorder() { 
    	isRecording = true;
    	try {
			m_recorder.start();
			// Recording is now started
		} catch (IllegalStateException e) {
			isRecording = false;
			e.printStackTrace();
		} 
    }
	
	public void stopRecorder() { 
	    	isRecording = false;
	        // stop must come before release, and the flag is cleared first so isRecording reports
	        // false even if stop throws.
	        m_recorder.stop();
	        // After release this MediaRecorder can no longer be configured, so recording again
	        // gets a new recorder instance, and the camera is locked again for preview and pictures.
	        m_recorder.release();
	        m_recorder = new MediaRecorder();
	        camera.lock();
	} 
	
	public boolean isRecording() {
		return isRecording;
	}
	
	
	/**
	 * Removes the view from its parent and releases the shared static camera; the null checks make
	 * a second call do nothing.
	 */
	public void Release() {
		if (sv != null) { 
			((ViewGroup)sv.getParent()).removeView(sv);
			sv = null;
		}
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}
	
	public void TakePicture() {
		// The third callback receives the JPEG bytes, which are passed unchanged in _picturetaken.
		// The camera stops its preview after a picture, so StartPreview must be called again to
		// continue.
		camera.takePicture(null,null,new PictureCallback(){
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
			 ba.raiseEvent(null, eventName + "_picturetaken", new Object[] {data});
			}
		});
	}
	
	public void TakePicture2(final float degrees) {
		camera.takePicture(null,null,new PictureCallback(){
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				// Decodes the JPEG, rotates it and re-encodes it as PNG, so the _picturetaken2
				// payload is PNG bytes, not JPEG.
				Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				Matrix matrix = new Matrix();
		        matrix.postRotate(degrees);
		        // The matrix rotation also swaps the bounds when needed, e.g. a 640x480 photo
		        // rotated by 90 degrees becomes 480x640.
		        Bitmap bmpr = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		        ByteArrayOutputStream blob = new ByteArrayOutputStream();
		        // PNG is lossless, so the quality argument of 0 has no effect on the output.
		        bmpr.compress(Bitmap.CompressFormat.PNG, 0, blob);
		        byte[] bitmapdata = blob.toByteArray();
		        
			    ba.raiseEvent(null, eventName + "_picturetaken2", new Object[] {bitmapdata});
			}
		});
	}
	
	public void CameraBack(){
			// Writes the facing constant into a raw "camera-id" parameter of the current camera
			// rather than opening another device; CameraBack2 reopens instead.
			Camera.Parameters p = camera.getParameters();
			String key = "camera-id";
			p.set(key, Camera.CameraInfo.CAMERA_FACING_BACK);
			camera.setParameters(p);
	}
	
	public void CameraBack2(){
		// Parameters are read before release because the released camera can no longer be queried,
		// and they are applied to the newly opened device.
		Camera.Parameters p = camera.getParameters();
		camera.release();
		// The facing constant is used as the camera index. The new camera has no preview display
		// attached, so StartPreview is needed before preview shows again.
		camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
		camera.setParameters(p);
	}
	
	public void CameraFront2(){
		// Same reopen sequence as CameraBack2, with the front-facing constant as the index.
		Camera.Parameters p = camera.getParameters();
		camera.release();
		camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
		camera.setParameters(p);
	}
	
	/**
	 * Scans every camera and returns the last front-facing one that opened, releasing the earlier
	 * ones, or null when none opened; failures are only logged.
	 */
	public Camera openFrontFacingCameraGingerbread()
	{
	    int cameraCount = 0;
	    Camera cam = null;
	    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	    // getNumberOfCameras, getCameraInfo and Camera.open(int) need API level 9 or later.
	    cameraCount = Camera.getNumberOfCameras();
	    for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
	        Camera.getCameraInfo( camIdx, cameraInfo );
	        if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
	            try {
	                Camera opened = Camera.open( camIdx );
	                if (cam != null) cam.release();
	                cam = opened;
	            } catch (RuntimeException e) {
	                Log.e("B4A", "Camera failed to open: " + e.getLocalizedMessage());
	            }
	        }
	    }
	    // The camera is returned to the caller and not stored in the static field, so the other
	    // methods keep using the previous device.
	    return cam;
	}
	
	//GPS data
	public void removeGPSData(){
		// These GPS values are written into the camera parameters, which the camera uses for the
		// EXIF data of later takePicture JPEGs; removeGpsData clears them all.
		Camera.Parameters p = camera.getParameters();
		p.removeGpsData();
		camera.setParameters(p);
	}
	
	public void setGPSAltitude(Double altitude){
		Camera.Parameters p = camera.getParameters();
		// The Double argument is unboxed here, so passing null throws NullPointerException; the
		// same holds for latitude and longitude.
		p.setGpsAltitude(altitude);
		camera.setParameters(p);
	}
	
	public void setGPSLatitude(Double latitude){
		Camera.Parameters p = camera.getParameters();
		p.setGpsLatitude(latitude);
		camera.setParameters(p);
	}
	
	public void setGPSTimeStamp(long timeStamp){
		Camera.Parameters p = camera.getParameters();
		// The timestamp is in seconds since the epoch, UTC, as Camera.Parameters expects.
		p.setGpsTimestamp(timeStamp);
		camera.setParameters(p);
	}
	
	public void setGPSLongitude(Double longtitude){
		Camera.Parameters p = camera.getParameters();
		p.setGpsLongitude(longtitude);
		camera.setParameters(p);
	}
	
	public void CameraFront(){
			// Same raw "camera-id" approach as CameraBack, with the front-facing constant.
			Camera.Parameters p = camera.getParameters();
		    String key = "camera-id";
		    p.set(key, Camera.CameraInfo.CAMERA_FACING_FRONT);
		    camera.setParameters(p);
	}

	public void OriPortrait() {
			Camera.Parameters p = camera.getParameters();
		    // setDisplayOrientation rotates only the on-screen preview, not saved pictures; the
		    // parameters are written back unchanged.
		    camera.setDisplayOrientation(90);
		    camera.setParameters(p);
	}
	
	public void OriLandscape() {
			Camera.Parameters p = camera.getParameters();
		    camera.setDisplayOrientation(0);
		    camera.setParameters(p);
	}
	
	public void OriPortraitAPI8() {
		Camera.Parameters p = camera.getParameters();
		// Sets the orientation through a raw "orientation" string key instead of
		// setDisplayOrientation; the landscape variant below works the same way.
		p.set("orientation", "portrait");
		camera.setParameters(p);  
	}
	
	public void OriLandscapeAPI8() {
		Camera.Parameters p = camera.getParameters();
		p.set("orientation", "landscape");
		camera.setParameters(p);  
	}
	
	public void setExposureCompensation(int value) {
		Camera.Parameters p = camera.getParameters();
		// The value is a step count between getMinExposureCompensation and
		// getMaxExposureCompensation, and 0 means no compensation; setParameters throws
		// RuntimeException for values the device rejects.
		p.setExposureCompensation(value);
		camera.setParameters(p);
	}
	
	public int getExposureCompensation() {
		Camera.Parameters p = camera.getParameters();
		int curEV =  p.getExposureCompensation();
		return curEV;
	}
	
	public List<int[]> getSupportedPreviewFpsRange() {
		Camera.Parameters p = camera.getParameters();
		// Each int[] holds a minimum and maximum in frames per second times 1000, e.g. {15000,
		// 30000} for 15 to 30 fps; setPreviewFpsRange takes the same units.
		return p.getSupportedPreviewFpsRange();
	}
	
	public void setPreviewFpsRange(int min, int max){
		Camera.Parameters p = camera.getParameters();
		p.setPreviewFpsRange(min, max);
		camera.setParameters(p);
	}
	
	public int getPreviewFrameRate() {
		Camera.Parameters p = camera.getParameters();
		return p.getPreviewFrameRate();
	}
	
	public List<Integer> getSupportedPreviewFrameRates() {
		Camera.Parameters p = camera.getParameters();
		return p.getSupportedPreviewFrameRates();
	}
	
	public void setPreviewFrameRate(int fps){
		Camera.Parameters p = camera.getParameters();
		p.setPreviewFrameRate(fps);
		camera.setParameters(p);
	}
	
	public void setISOValue(int iso) {
		Camera.Parameters p = camera.getParameters();
		// Uses a raw "iso" key; set(String, int) stores the number as its string form, and devices
		// that do not know the key may ignore or reject it.
		p.set("iso", iso);
		camera.setParameters(p);
	}
	
	public void PictureSize(int  width, int height){
		Camera.Parameters p = camera.getParameters();
		// Width and height should match an entry of getSupportedPictureSize, since setParameters
		// throws RuntimeException for invalid values.
		p.setPictureSize(width, height);
		camera.setParameters(p);
	}

	
	public void setZoom(int zoom) {
		Camera.Parameters p = camera.getParameters();
		String zoomSupport = p.get("zoom-supported");
		// Zoom is applied only when "zoom-supported" reads "true"; a missing key or any other
		// value leaves zoom unchanged without error. The zoom value is an index from 0 to
		// getMaxZoom.
		if(zoomSupport != null && Boolean.parseBoolean(zoomSupport)) {
			p.setZoom(zoom);
			camera.setParameters(p);
		}
	}
	
	public int getMaxZoom(){
		Camera.Parameters p = camera.getParameters();
		int maxZ =  p.getMaxZoom();
		return maxZ;
	}
	
	public int getMaxExposureCompensation() {
		Camera.Parameters p = camera.getParameters();
		int maxEV =  p.getMaxExposureCompensation();
		return maxEV;
	}
	
	public int getMinExposureCompensation() {
		Camera.Parameters p = camera.getParameters();
		int minEV =  p.getMinExposureCompensation();
		return minEV;
	}
	
	public List<String> getSupportedColourEffect() {
		Camera.Parameters p = camera.getParameters();
		List<String> colourEffect = p.getSupportedColorEffects();
		return colourEffect;
	}
	
	public String getCurrentColourEffect() {
		Camera.Parameters p = camera.getParameters();
		String curCol = p.getColorEffect();
		return curCol;
	}
	
	public List<String> getSupportedFocusMode() {
		Camera.Parameters p = camera.getParameters();
		List<String> focusModeList = p.getSupportedFocusModes();
		return focusModeList;
	}
	
	public String getCurrentFocusMode() {
		Camera.Parameters p = camera.getParameters();
		String curFM = p.getFocusMode();
		return curFM;
	}
	
	public List<Size> getSupportedPictureSize() {
		Camera.Parameters p = camera.getParameters();
		List<Camera.Size> pictureSize = p.getSupportedPictureSizes();
		return pictureSize;
	}
	
	public Size getCurrentPictureSize() {
		Camera.Parameters p = camera.getParameters();
		Camera.Size pSize = p.getPictureSize();
		return pSize;
	}
	
	public List<String> getSupportedSceneMode() {
		Camera.Parameters p = camera.getParameters();
		List<String> sceneMode = p.getSupportedSceneModes();
		return sceneMode;
	}
	
	public String getCurrentSceneMode() {
		Camera.Parameters p = camera.getParameters();
		String sceneMode = p.getSceneMode();
		return sceneMode;
	}
	
	public List<String> getSupportedWhiteBalance() {
		Camera.Parameters p = camera.getParameters();
		List<String> whiteBalance = p.getSupportedWhiteBalance();
		return whiteBalance;
	}
	
	public String getCurrentWhiteBalance() {
		Camera.Parameters p = camera.getParameters();
		String whiteBalance = p.getWhiteBalance();
		return whiteBalance;
	}
	
	public List<String> getSupportedFlashMode() {
		Camera.Parameters p = camera.getParameters();
		List<String> flashMode = p.getSupportedFlashModes();
		return flashMode;
	}
	
	public String getCurrentFlashMode() {
		Camera.Parameters p = camera.getParameters();
		String flashMode = p.getFlashMode();
		return flashMode;
	}
	
	public List<String> getSupportedAntibanding() {
		Camera.Parameters p = camera.getParameters();
		List<String> antiBanding = p.getSupportedAntibanding();
		return antiBanding;
	}
	
	public String getCurrentAntibanding() {
		Camera.Parameters p = camera.getParameters();
		String antiBanding = p.getAntibanding();
		return antiBanding;
	}
	
	public float getFocalLength() {
		Camera.Parameters p = camera.getParameters();
		float focalLength = p.getFocalLength();
		return focalLength; 
	}
	
	public float getHorizontalViewAngle() {
		Camera.Parameters p = camera.getParameters();
		float horizontalAngle = p.getHorizontalViewAngle();
		return horizontalAngle;
	}
	
	public float getVerticalViewAngle() {
		Camera.Parameters p = camera.getParameters();
		float verticalAngle = p.getVerticalViewAngle();
		return verticalAngle;
	}
	
	public void setQuality(int quality){
		Camera.Parameters p = camera.getParameters();
		// JPEG quality from 1 to 100, used for pictures from TakePicture; TakePicture2 re-encodes
		// as PNG.
		p.setJpegQuality(quality);
		camera.setParameters(p);
	}
	
	public List<Integer> getSupportedPictureFormats(){
		Camera.Parameters p = camera.getParameters();
		List<Integer> formatList = p.getSupportedPictureFormats();
		return formatList;
	}
	
	public int getPreviewFormat(){
		Camera.Parameters p = camera.getParameters();
		// Returns an ImageFormat constant; decodeYUV420SP assumes the default NV21 layout.
		int currentPre = p.getPreviewFormat();
		return currentPre;
	}
	
	public boolean isZoomSupported() {
		Camera.Parameters p = camera.getParameters();
		String zoomSupport = p.get("zoom-supported");
		// A missing key counts as supported here, while setZoom skips zooming in that same case,
		// so true from this method does not guarantee that setZoom applies the zoom.
		if(zoomSupport == null) {
			return true;
		} else {
			if(Boolean.parseBoolean(zoomSupport)) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/*FlASH MODE*/
	public void FlashAuto(){
		Camera.Parameters p = camera.getParameters();
	    // setParameters throws RuntimeException if the device does not support the chosen flash
	    // mode; the other flash methods behave the same.
	    p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
	    camera.setParameters(p);
	}


	public void FlashTorch(){
		Camera.Parameters p = camera.getParameters();
		p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
	    camera.setParameters(p);
	}

	public void FlashOn(){
	   Camera.Parameters p = camera.getParameters();
	   p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
	   camera.setParameters(p);
	}
	
	public void FlashOff(){
	   Camera.Parameters p = camera.getParameters();
	   p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
	   camera.setParameters(p);
	}

	/*FOCUS MODE*/
	AutoFocusCallback mAutofocusCallback = new AutoFocusCallback(){
	    // Shared by setFocusMode; the focus result is ignored.
	    public void onAutoFocus(boolean success, Camera camera) {}
	};
	public void setFocusMode(String fm){
		// Matching is exact and case-sensitive, and an unknown string leaves the focus mode
		// unchanged. For MACRO and AUTO, autoFocus starts before the new mode is written, so that
		// focus run uses the mode that was active before the call.
		Camera.Parameters p = camera.getParameters();
	    if(fm.equals("MACRO")) {
	            camera.autoFocus(mAutofocusCallback);
	            p.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
	            camera.setParameters(p);
	    }
	    if(fm.equals("INFINITY")){
	            p.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
	            camera.setParameters(p);
	    }
	    if(fm.equals("FIXED")) {
	            p.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
	            camera.setParameters(p);
	    }
	    if(fm.equals("AUTO")) {
	            camera.autoFocus(mAutofocusCallback);
	            p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
	            camera.setParameters(p);
	    }
	    if(fm.equals("EDOF")) {
	            p.setFocusMode(Camera.Parameters.FOCUS_MODE_EDOF);
	            camera.setParameters(p);
	    }
	}
	
	/**
	 * Euler angles of the last face found by detectFaces, read back through pose.
	 */
	private float mPoseEulerX;
	private float mPoseEulerY;
	private float mPoseEulerZ;
	
	/**
	 * Index values accepted by pose; any other value makes it throw IllegalArgumentException.
	 */
	public static final int EULER_X = 0;
	public static final int EULER_Y = 1;
	public static final int EULER_Z = 2;

	
	public void detectFaces(String path, String inputfile, Bitmap inputbitmap, int width, int height, int MaxFaceCount)
  	{
  		Log.i("B4A", "FaceDetect: Called");
  		Log.i("B4A", "Bitmap Config: " + inputbitmap.getConfig());
  		int detectedFaces;
		int i;
		Log.i("B4A", "Width: " + width);
		Log.i("B4A", "Height: " + height);
	   	// MaxFaceCount sizes both the detector and the result array, so findFaces can return at
	   	// most that many faces. FaceDetector also expects an even width.
	   	FaceDetector facedetect = new FaceDetector(width, height, MaxFaceCount);
	   	FaceDetector.Face[] faces = new FaceDetector.Face[MaxFaceCount];
		// Crops to width by height from the input, which must be at least that large, then copies
		// to a mutable RGB_565 bitmap, the format FaceDetector reads and one the canvas can draw
		// on.
		Bitmap bmp = Bitmap.createBitmap(inputbitmap, 0, 0, width, height).copy(Bitmap.Config.RGB_565,true);
		Log.i("B4A", "Bitmap Create.");
		
		Paint myPaint = new Paint();
		Paint myfacePaint = new Paint();
		Log.i("B4A", "New Paint");
		
		myPaint.setDither(true);
		myfacePaint.setColor(Color.RED);
		myfacePaint.setStyle(Paint.Style.STROKE);
		myfacePaint.setStrokeWidth(2);
		Log.i("B4A", "New Canvas.");
		
		Canvas mycanvas = new Canvas();
		Log.i("B4A", "Canvas made.");
        mycanvas.setBitmap(bmp);
        
        mycanvas.drawBitmap(bmp, 0, 0, myPaint);
        Log.i("B4A", "Draw Bitmap.");
        
        detectedFaces = facedetect.findFaces(bmp, faces);
        PointF myMidPoint = new PointF();

        float myEyesDistance;
        float myConfidence;
        
        // The count is updated on every call, but when no face is found the per-face fields keep
        // the values from an earlier call.
        FDdetectedfaces = detectedFaces;
        
        Log.i("B4A", "Number of faces found: " + detectedFaces);
        if (detectedFaces > 0) {
        	for (i = 0; i < detectedFaces; i++) {
        		faces[i].getMidPoint(myMidPoint);
        		
        		myEyesDistance = faces[i].eyesDistance();
        		myConfidence = faces[i].confidence();
        		
        		FDconfidence = myConfidence;
        		FDeyedistance = myEyesDistance;
        		FDmidpointx = myMidPoint.x;
        		FDmidpointy = myMidPoint.y;
        		mPoseEulerX = faces[i].pose(FaceDetector.Face.EULER_X);
        		mPoseEulerY = faces[i].pose(FaceDetector.Face.EULER_Y);
        		mPoseEulerZ = faces[i].pose(FaceDetector.Face.EULER_Z);
        		
        		Log.i("B4A", "Confidence: " + myConfidence + ", Eye distance: " + myEyesDistance + ", Mid Point: (" + myMidPoint.x + ", " + myMidPoint.y + ")");
        		// Draws a red square of side four eye-distances around the midpoint, e.g. midpoint
        		// (100,120) with eye distance 20 gives (60,80) to (140,160); only the midpoint
        		// coordinates are truncated to int.
        		mycanvas.drawRect(
           			 (int)myMidPoint.x - myEyesDistance * 2,
           			 (int)myMidPoint.y - myEyesDistance * 2,
           			 (int)myMidPoint.x + myEyesDistance * 2,
           			(int) myMidPoint.y + myEyesDistance * 2,
           			 myfacePaint);
        	}
        }
        // The marked image is saved as JPEG at quality 90; errors are only printed and do not
        // reach the caller.
        String fname = path + "/" + inputfile; 
        try {
            FileOutputStream out = new FileOutputStream(fname);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        Log.i("B4A", "Finished.");
  	}
	public float getFaceConfidence() {
		return FDconfidence;
	}
	
	public float getFaceEyesDistance() {
		return FDeyedistance;
	}
	
	public int getFaceFound() {
		return FDdetectedfaces;
	}
	
	public float getFaceMidPointX() {
		return FDmidpointx;
	}
	
	public float getFaceMidPointY() {
		return FDmidpointy;
	}

    public float pose(int euler)
    {
        switch (euler) {
        case EULER_X:
                return mPoseEulerX;
        case EULER_Y:
                return mPoseEulerY;
        case EULER_Z:
                return mPoseEulerZ;
         default:
                throw new IllegalArgumentException();
        }
    }
  	
  	//setResolution
  	public void setResolution(int width, int height) {
  		// Sets the preview size, which onPreviewFrame uses to decode frames, so the next captured
  		// frame has these dimensions; it should be a size the camera supports.
  		Camera.Parameters p = camera.getParameters();
  		p.setPreviewSize(width, height);
		camera.setParameters(p);  
  	}
  	
  	//Get Image On Frame
  	public void getPictureOnCurrentFrame(int width, int height, int quality)
	{
		// Only quality affects the result; width and height are stored but not used when the frame
		// is encoded.
		FrameWidth = width;
      	FrameHeight = height;
      	FrameQuality = quality;
      	try {
      		// The flag is set before the callback is registered so a caller polling getisDecoding
      		// never sees false between request and delivery. The one-shot callback fires on the
      		// next preview frame, so the preview must be running.
      		isDecoding = true;
      		camera.setOneShotPreviewCallback(this);
      	} catch(Exception e) {
      		isDecoding = false;
      	}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// Frame geometry comes from the static camera's preview size, not from the cam argument,
		// and must match the buffer layout for the decode to be right.
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size size = parameters.getPreviewSize();
		int width = size.width;
		int height = size.height;
		int quality = FrameQuality;
		// One int per pixel, e.g. 640x480 needs 307200 entries; the JPEG quality comes from the
		// last getPictureOnCurrentFrame call.
		int[] rgb = new int[width * height];
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		
		decodeYUV420SP(rgb,data,width,height);
		Bitmap bmp = Bitmap.createBitmap(rgb, width, height, Bitmap.Config.RGB_565);
		
		bmp.compress(Bitmap.CompressFormat.JPEG, quality, blob);
		CurrentJPEG = blob.toByteArray();
		mAvailableFrame = true;
		isDecoding = false;
		Log.i("B4A", "isDecoding false");
		
		// The frame is raised with this object as sender after the flags are updated, so handlers
		// already see getisDecoding false and getAvailableFrame true.
		ba.raiseEvent(this, eventName + "_previewtaken", new Object[] {CurrentJPEG});
	}
  	
  	//Decode YUV420SP Method
  	public void decodeYUV420SP(int[] rgba, byte[] yuv420sp, int width, int height) {

        // The buffer holds width*height luma bytes followed by interleaved chroma, so the chroma
        // for row j starts at frameSize plus (j/2) rows of width bytes.
        final int frameSize = width * height;

        for (int j = 0; j < height; j++) {
            // Two luma rows share one chroma row, e.g. with width 4 and height 2 both rows start
            // reading chroma at offset 8.
            int uvp = frameSize + (j >> 1) * width;
            int u = 0;
            int v = 0;

            for (int i = 0; i < width; i++) {
                int y = (0xff & yuv420sp[j * width + i]);

                // Retrieve V and U values once per pixel pair
                if ((i & 1) == 0) {
                    // NV21 order: V comes before U, and each pair is read on even columns and
                    // reused for the next pixel.
                    v = (0xff & yuv420sp[uvp++]);
                    u = (0xff & yuv420sp[uvp++]);

                    // Center U and V around zero
                    v = v - 128;
                    u = u - 128;
                }
                // Adjust Y value, so that:
                // [16..235] => [0..255]
                y = y - 16;
                // Luma below 16 is clamped to 0 so that studio-range black cannot produce negative
                // values.
                if (y < 0) y = 0;

                // This is the floating point equivalent. We do the conversion in integer
                // because some Android devices do not have floating point in hardware.
                // nR = (int)(1.164 * nY + 1.596 * nV);
                // nG = (int)(1.164 * nY - 0.813 * nV - 0.391 * nU);
                // nB = (int)(1.164 * nY + 2.018 * nU);
                int y1192 = 1192 * y;
                // Coefficients are the float ones times 1024. Example: Y=235, U=V=128 gives y=219
                // and y1192=261048, so r=g=b=261048, whose top eight bits are 254, giving pixel
                // 0xFFFEFEFE; Y=16 gives black.
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);

                // Clamp R, G & B to 18 bits
                r = r < 0 ? 0 : (r > 262143 ? 262143 : r);
                // 262143 is 2^18-1, the largest 8-bit channel value scaled by 1024; bits 10 to 17
                // hold the channel, and the shifts below move them into the red, green and blue
                // bytes.
                g = g < 0 ? 0 : (g > 262143 ? 262143 : g);
                b = b < 0 ? 0 : (b > 262143 ? 262143 : b);

                // aarrggbb
                rgba[j * width + i] = 0xff000000 |
                                       ((r << 6) & 0xff0000) |
                                       ((g >> 2) & 0xff00) |
                                       ((b >> 10) & 0xff);
            }
        }
    }
  	
  	
  	public void uploadFrame(String protectVal, byte[] inputbytes, String url) {
  		// protectVal is only stored in FrameProtect; the request body is inputbytes alone, sent
  		// with no content type.
  		this.FrameProtect = protectVal;
      	Log.i("B4A", "UploadFrame Called");
      	try {
      		HttpPost httppost = new HttpPost(url);
      		httppost.setEntity(new ByteArrayEntity(inputbytes));
            // Blocks the calling thread until the server responds; any failure, including a bad
            // URL, is only logged and leaves responseStream unchanged.
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            responseStream = entity.getContent();
      		Log.i("B4A", "Problem");
      		Log.i("B4A", "Problem solved");
      	}
      	catch(Exception e){
      		Log.e("log_tag", "Error in http connection "+e.toString());
      	}
  	}
  	
  	/**
  	 * Sends the three values as a URL-encoded form POST and keeps the response stream in
  	 * responseStream; errors are only logged.
  	 */
  	public void AppTrial(String PHPProtect, String url, String IMEI, String Trial)
    {
  		Log.i("B4A", "Stop");
		ArrayList<NameValuePair> postParameters;
		postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("PHPProtect", PHPProtect));
		postParameters.add(new BasicNameValuePair("IMEI", IMEI));
		postParameters.add(new BasicNameValuePair("TrialPeriod", Trial));
		
		try {
			HttpPost httppost = new HttpPost(url);
	        httppost.setEntity(new UrlEncodedFormEntity(postParameters));
	        //Execute HTTP post request
	        HttpResponse response = httpclient.execute(httppost);
	        HttpEntity entity = response.getEntity();
	        InputStream is = entity.getContent();
	        responseStream = is;
		}
		catch(Exception e){
	      		Log.e("log_tag", "Error in http connection "+e.toString());
	      	}
    }
  	
  	public byte[] currentFrame() {
  		// Null until the first preview frame is decoded; each later frame replaces the array.
  		return CurrentJPEG;
  	}
  	
  	public boolean getAvailableFrame() {
  		return mAvailableFrame;
  	}
  	
  	public boolean getisDecoding() {
  		return isDecoding;
  	}
  	
  	public void setSceneMode(String sm){
		// Names must match exactly in upper case; an unknown name leaves the scene mode unchanged,
		// and at most one branch can match, so parameters are written at most once.
		Camera.Parameters p = camera.getParameters();
	    if(sm.equals("ACTION")) {
	            p.setSceneMode(Camera.Parameters.SCENE_MODE_ACTION);
				camera.setParameters(p);  
	    }
	    if(sm.equals("AUTO")) {
	            p.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
				camera.setParameters(p);  
	    }
	    if(sm.equals("BEACH")) {
	            p.setSceneMode(Camera.Parameters.SCENE_MODE_BEACH);
				camera.setParameters(p);  
	    }

	    if(sm.equals("CANDLELIGHT")) {
            p.setSceneMode(Camera.Parameters.SCENE_MODE_CANDLELIGHT);
			camera.setParameters(p);  
	    }
	    if(sm.equals("FIREWORKS")) {
            p.setSceneMode(Camera.Parameters.SCENE_MODE_FIREWORKS);
			camera.setParameters(p);  
	    }
	    if(sm.equals("LANDSCAPE")) {
            p.setSceneMode(Camera.Parameters.SCENE_MODE_LANDSCAPE);
			camera.setParameters(p);  
	    }
	    if(sm.equals("NIGHT")) {
            p.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT);
			camera.setParameters(p);  
	    }
	    if(sm.equals("NIGHT_PORTRAIT")) {
            p.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT_PORTRAIT);
			camera.setParameters(p);  
	    }
	    if(sm.equals("PARTY")) {
            p.setSceneMode(Camera.Parameters.SCENE_MODE_PARTY);
			camera.setParameters(p);  
	    }
	    if(sm.equals("PORTRAIT")) {
            p.setSceneMode(Camera.Parameters.SCENE_MODE_PORTRAIT);
			camera.setParameters(p);  
	    }
	    if(sm.equals("SNOW")) {
            p.setSceneMode(Camera.Parameters.SCENE_MODE_SNOW);
			camera.setParameters(p);  
	    }
	    if(sm.equals("STEADYPHOTO")) {
            p.setSceneMode(Camera.Parameters.SCENE_MODE_STEADYPHOTO);
			camera.setParameters(p);  
	    }
	    if(sm.equals("SUNSET")) {
            p.setSceneMode(Camera.Parameters.SCENE_MODE_SUNSET);
			camera.setParameters(p);  
	    }
	    if(sm.equals("THEATRE")) {
            p.setSceneMode(Camera.Parameters.SCENE_MODE_THEATRE);
			camera.setParameters(p);  
	    }
	}
    
    public void setAntibanding(String abd) {
		// Same exact-match pattern as setSceneMode, using the full constant names such as
		// "ANTIBANDING_50HZ".
		Camera.Parameters p = camera.getParameters();
	    if(abd.equals("ANTIBANDING_50HZ")) {
	            p.setAntibanding(Camera.Parameters.ANTIBANDING_50HZ);
				camera.setParameters(p);  
	    }
	    if(abd.equals("ANTIBANDING_60HZ")) {
	            p.setAntibanding(Camera.Parameters.ANTIBANDING_60HZ);
				camera.setParameters(p);  
	    }
	    if(abd.equals("ANTIBANDING_AUTO")) {
	            p.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
				camera.setParameters(p);  
	    }
	    if(abd.equals("ANTIBANDING_OFF")) {
	            p.setAntibanding(Camera.Parameters.ANTIBANDING_OFF);
				camera.setParameters(p);  
	    }
	}
	
	public void setColourEffect(String ce) {
		// Exact upper-case effect names; an unknown name changes nothing, and an effect the device
		// lacks makes setParameters throw RuntimeException.
		Camera.Parameters p = camera.getParameters();
	    if(ce.equals("AQUA")) {
	            p.setColorEffect(Camera.Parameters.EFFECT_AQUA);
				camera.setParameters(p);  
	    }
	    if(ce.equals("BLACKBOARD")) {
	            p.setColorEffect(Camera.Parameters.EFFECT_BLACKBOARD);
				camera.setParameters(p);  
	    }
	    if(ce.equals("MONO")) {
	            p.setColorEffect(Camera.Parameters.EFFECT_MONO);
				camera.setParameters(p);  
	    }
	    if(ce.equals("NEGATIVE")) {
	            p.setColorEffect(Camera.Parameters.EFFECT_NEGATIVE);
				camera.setParameters(p);  
	    }
	    if(ce.equals("NONE")) {
	            p.setColorEffect(Camera.Parameters.EFFECT_NONE);
				camera.setParameters(p);  
	    }
	    if(ce.equals("POSTERIZE")) {
	    		p.setColorEffect(Camera.Parameters.EFFECT_POSTERIZE);
	    		camera.setParameters(p);  
	    }
	    if(ce.equals("SEPIA")) {
	            p.setColorEffect(Camera.Parameters.EFFECT_SEPIA);
				camera.setParameters(p);  
	    }
	    if(ce.equals("SOLARIZE")) {
	            p.setColorEffect(Camera.Parameters.EFFECT_SOLARIZE);
				camera.setParameters(p);  
	    }
	    if(ce.equals("WHITEBOARD")) {
	            p.setColorEffect(Camera.Parameters.EFFECT_WHITEBOARD);
				camera.setParameters(p);  
	    }
	}
	
	public void setWhiteBalance(String wb) {
		// Exact upper-case white-balance names; an unknown name changes nothing, and a matched
		// value the device does not support makes setParameters throw RuntimeException.
		Camera.Parameters p = camera.getParameters();
	    if(wb.equals("AUTO")) {
	            p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
				camera.setParameters(p);  
	    }
	    if(wb.equals("CLOUDY_DAYLIGHT")) {
	            p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
				camera.setParameters(p);  
	    }
	    if(wb.equals("DAYLIGHT")) {
	            p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
				camera.setParameters(p);  
	    }
	    if(wb.equals("FLUORESCENT")) {
	            p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
				camera.setParameters(p);  
	    }
	    if(wb.equals("INCANDESCENT")) {
	            p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
				camera.setParameters(p);  
	    }
	    if(wb.equals("SHADE")) {
	    		p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_SHADE);
	    		camera.setParameters(p);  
	    }
	    if(wb.equals("TWILIGHT")) {
	            p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_TWILIGHT);
				camera.setParameters(p);  
	    }
	    if(wb.equals("WARM_FLUORESCENT")) {
	            p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT);
				camera.setParameters(p);  
	    }
	}
}
