/*
 * Checks Campro under Robolectric against shadow devices. Before each test, a 320 x 240 panel is
 * placed in an Activity's BALayout and Campro is initialized on it. The main looper is then pumped
 * until cam_ready arrives, and after each test Release frees the camera. The event subs record
 * their names, payloads and threads. Tests call Campro, idle the main looper so that posted
 * callbacks run, and then assert on those records or on the camera, which is read from Campro's
 * static field.
 */
package com.camera.pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;

import standin.ShadowPlacedFaceDetector;
import standin.StandInServer;

/** Campro as a B4A app joins it: an Activity whose content is a BALayout, and this object's event subs. */
@RunWith(RobolectricTestRunner.class)
public class CamproTest {
	/**
	 * Holds the files written by detectFaces and by the server, so each test starts with an empty
	 * directory.
	 */
	@Rule public final TemporaryFolder folder = new TemporaryFolder();
	/**
	 * One entry per cam_ready call, together with the thread it ran on; tests expect exactly one
	 * call, on the main looper's thread.
	 */
	private final List<Object> readies = new ArrayList<>();
	private final List<Thread> readyThreads = new ArrayList<>();
	private Activity activity;
	private BALayout panel;
	private Campro cam;

	/**
	 * Event names in arrival order; eventData keeps only the payload of the latest event.
	 */
	private final List<String> events = new ArrayList<>();
	private byte[] eventData;

	public void _cam_ready(boolean success) {
		readies.add(success);
		readyThreads.add(Thread.currentThread());
	}

	public void _cam_picturetaken(byte[] data) {
		events.add("picturetaken");
		eventData = data;
	}

	public void _cam_picturetaken2(byte[] data) {
		events.add("picturetaken2");
		eventData = data;
	}

	public void _cam_previewtaken(byte[] data) {
		events.add("previewtaken");
		eventData = data;
	}

	@Before
	public void openCamera() throws InterruptedException {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		BALayout root = new BALayout(activity);
		activity.setContentView(root);
		panel = new BALayout(activity);
		// The surface Campro adds is expected to match this 320 x 240 size.
		root.addView(panel, new BALayout.LayoutParams(0, 0, 320, 240));
		initialize();
	}

	private void initialize() throws InterruptedException {
		cam = new Campro();
		cam.Initialize(new BA(activity, this), panel, "Cam");
		// Up to 500 rounds of about 10 ms: idling runs what reached the main looper, and the sleep
		// gives any other thread time to post the ready event.
		for (int i = 0; i < 500 && readies.isEmpty(); i++) {
			idle();
			Thread.sleep(10);
		}
		// One more pass runs anything queued behind the ready event, so each test starts from a
		// settled looper.
		idle();
	}

	@After
	public void release() {
		cam.Release();
	}

	private Camera camera() {
		// Campro keeps the camera in a private static field, read here by reflection; because the
		// field is static, every Campro instance shares it.
		Camera camera = (Camera) org.robolectric.util.ReflectionHelpers.getStaticField(Campro.class, "camera");
		assertNotNull(camera);
		return camera;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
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
	public void initializeReportsFalseAndRemovesSurfaceWhenCameraIsHeld() throws Exception {
		cam.Release();
		readies.clear();
		readyThreads.clear();
		// ShadowDeviceCamera refuses a second open of an id that is not yet released, so holding
		// id 0 here makes Campro's own open fail.
		Camera held = Camera.open();
		try {
			// Runs the tasks that Release queued, delayed ones included, before Initialize starts
			// again.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			initialize();
			assertEquals(List.of(false), readies);
			assertSame(Looper.getMainLooper().getThread(), readyThreads.get(0));
			// After a failed open, the panel is expected to hold no surface.
			assertEquals(0, panel.getChildCount());
		} finally {
			// Releasing in finally removes id 0 from the shadow's static set of open ids, a set
			// that outlives this test.
			held.release();
		}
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

	@Test
	public void takePictureRaisesJpegOfPictureSize() {
		cam.PictureSize(800, 600);
		cam.TakePicture();
		// The shadow camera posts the JPEG callback to the main looper, so no event is raised
		// until the looper idles.
		idle();
		assertEquals(List.of("picturetaken"), events);
		// The bytes FF D8 open every JPEG stream.
		assertEquals((byte) 0xFF, eventData[0]);
		assertEquals((byte) 0xD8, eventData[1]);
		Bitmap picture = BitmapFactory.decodeByteArray(eventData, 0, eventData.length);
		assertEquals(800, picture.getWidth());
		assertEquals(600, picture.getHeight());
	}

	@Test
	public void takePicture2RaisesRotatedPng() {
		cam.PictureSize(800, 600);
		cam.TakePicture2(90);
		idle();
		assertEquals(List.of("picturetaken2"), events);
		// 0x89 followed by 'P' opens the PNG signature, so TakePicture2 hands back a re-encoded
		// image rather than the camera's JPEG.
		assertEquals((byte) 0x89, eventData[0]);
		assertEquals((byte) 'P', eventData[1]);
		Bitmap picture = BitmapFactory.decodeByteArray(eventData, 0, eventData.length);
		// A 90-degree turn swaps the sides: 800 x 600 becomes 600 x 800.
		assertEquals(600, picture.getWidth());
		assertEquals(800, picture.getHeight());
	}

	@Test
	public void frameGrabRaisesJpegOfPreviewSize() throws Exception {
		// The preview must be running, because the shadow camera answers a one-shot preview
		// callback only while previewing.
		cam.StartPreview();
		// Sets the preview size that fixes the NV21 frame the shadow sends: 320 * 240 * 3 / 2 =
		// 115200 bytes.
		cam.setResolution(320, 240);
		cam.getPictureOnCurrentFrame(320, 240, 80);
		// isDecoding stays true from the request until the frame has been delivered on the main
		// looper and turned into a JPEG.
		assertTrue(cam.getisDecoding());
		idle();
		assertFalse(cam.getisDecoding());
		assertTrue(cam.getAvailableFrame());
		assertEquals(List.of("previewtaken"), events);
		// currentFrame returns the very array that was passed to previewtaken.
		assertSame(eventData, cam.currentFrame());
		Bitmap frame = BitmapFactory.decodeByteArray(eventData, 0, eventData.length);
		assertEquals(320, frame.getWidth());
		assertEquals(240, frame.getHeight());
	}

	@Test
	public void decodeYUV420SPClampsAndSharesChromaRow() {
		// 4 x 2 pixels: one chroma row (V, U per pixel pair) serves both luma rows.
		byte[] yuv = {0, (byte) 255, 81, 81, 16, 16, 81, (byte) 235, (byte) 128, (byte) 128, (byte) 255, (byte) 128};
		int[] argb = new int[8];
		// Y values 0 and 16 both map to black and 255 maps to white, so luma is offset and
		// clamped. Chroma bytes 8 and 9 (128, 128) are neutral and serve pixels 0, 1, 4 and 5.
		// Bytes 10 and 11 (V 255, U 128) serve pixels 2, 3, 6 and 7: red saturates, green drops,
		// and Y 81 gives 0xFF004B in both rows. With the same chroma, Y 235 keeps red at 0xFF, but
		// green only falls to 0x97.
		cam.decodeYUV420SP(argb, yuv, 4, 2);
		assertArrayEquals(new int[] {0xFF000000, 0xFFFFFFFF, 0xFFFF004B, 0xFFFF004B,
				0xFF000000, 0xFF000000, 0xFFFF004B, 0xFFFF97FE}, argb);
	}

	@Test
	public void recorderRecordsToSdcardFile() throws Exception {
		// The file name is placed under /sdcard/, and the last three numbers become the video
		// width, height and frame rate, as asserted below.
		cam.initRecorder("clip.3gp", 0, 640, 480, 24);
		ShadowMediaRecorder recorder = shadowOf(cam.m_recorder);
		assertEquals("/sdcard/clip.3gp", recorder.getOutputPath());
		assertEquals(640, recorder.getVideoWidth());
		assertEquals(480, recorder.getVideoHeight());
		assertEquals(24, recorder.getVideoFrameRate());
		cam.startRecorder();
		assertTrue(cam.isRecording());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		cam.stopRecorder();
		assertFalse(cam.isRecording());
		// After stopping, the camera is locked again, because the shadow's lock reconnects it. The
		// recorder is not released, and a second initRecorder points it at the new file.
		assertTrue(shadowOf(camera()).isLocked());
		assertNotEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(cam.m_recorder).getState());
		cam.initRecorder("clip2.3gp", 0, 640, 480, 24);
		assertEquals("/sdcard/clip2.3gp", shadowOf(cam.m_recorder).getOutputPath());
	}

	@Test
	public void choosesCamera() {
		// CameraFront and CameraBack change only the camera-id parameter of the open camera.
		// CameraBack2 and CameraFront2 release the camera and open a new Camera object.
		cam.CameraFront();
		assertEquals("1", camera().getParameters().get("camera-id"));
		cam.CameraBack();
		assertEquals("0", camera().getParameters().get("camera-id"));

		Camera before = camera();
		cam.CameraBack2();
		assertNotSame(before, camera());
		assertTrue(shadowOf(before).isReleased());
		before = camera();
		cam.CameraFront2();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertNotSame(before, camera());
		assertTrue(shadowOf(before).isReleased());
		cam.CameraBack2();

		// With no CameraInfo registered, no camera reports front-facing, so null comes back. Once
		// id 1 is registered as front-facing, that id is opened.
		assertNull(cam.openFrontFacingCameraGingerbread());
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		Camera opened = cam.openFrontFacingCameraGingerbread();
		assertNotNull(opened);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// Frees id 1 in the shadow's open set; the back camera that is still open is left for the
		// @After Release.
		opened.release();
	}

	@Test
	public void settingsTakeEffect() {
		// p is fetched before the setters run, so these assertions hold only while the camera
		// returns the same Parameters object on each call.
		Camera.Parameters p = camera().getParameters();
		cam.setGPSAltitude(12.5);
		cam.setGPSLatitude(21.03);
		cam.setGPSLongitude(105.85);
		cam.setGPSTimeStamp(1700000000L);
		assertEquals("12.5", p.get("gps-altitude"));
		assertEquals("21.03", p.get("gps-latitude"));
		assertEquals("105.85", p.get("gps-longitude"));
		assertEquals("1700000000", p.get("gps-timestamp"));
		cam.removeGPSData();
		assertNull(p.get("gps-latitude"));
		cam.OriPortrait();
		// OriPortrait and OriLandscape set the display orientation (90 and 0), while the API8
		// variants set the orientation parameter instead.
		assertEquals(90, shadowOf(camera()).getDisplayOrientation());
		cam.OriLandscape();
		assertEquals(0, shadowOf(camera()).getDisplayOrientation());
		cam.OriPortraitAPI8();
		assertEquals("portrait", p.get("orientation"));
		cam.OriLandscapeAPI8();
		assertEquals("landscape", p.get("orientation"));
		cam.setExposureCompensation(3);
		assertEquals(3, cam.getExposureCompensation());
		// Fps range values are in thousandths of a frame per second, so 15000 means 15 fps.
		cam.setPreviewFpsRange(15000, 15000);
		int[] range = new int[2];
		p.getPreviewFpsRange(range);
		assertArrayEquals(new int[] {15000, 15000}, range);
		cam.setPreviewFrameRate(15);
		assertEquals(15, cam.getPreviewFrameRate());
		cam.setISOValue(400);
		assertEquals("400", p.get("iso"));
		cam.PictureSize(640, 480);
		assertEquals(640, cam.getCurrentPictureSize().width);
		cam.setQuality(75);
		assertEquals(75, p.getJpegQuality());
		cam.setResolution(320, 240);
		assertEquals(320, p.getPreviewSize().width);
		cam.setZoom(5);
		assertEquals(5, p.getZoom());
		cam.FlashTorch();
		assertEquals("torch", cam.getCurrentFlashMode());
		cam.FlashOn();
		assertEquals("on", cam.getCurrentFlashMode());
		cam.FlashOff();
		assertEquals("off", cam.getCurrentFlashMode());
		cam.FlashAuto();
		assertEquals("auto", cam.getCurrentFlashMode());
		// Modes are given by upper-case constant names and stored as the camera's lower-case
		// values, with underscores turned into hyphens (NIGHT_PORTRAIT becomes night-portrait).
		// ANTIBANDING_50HZ keeps only 50hz.
		cam.setFocusMode("MACRO");
		assertEquals("macro", cam.getCurrentFocusMode());
		// By this point an autofocus has been requested of the camera.
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
		cam.setFocusMode("INFINITY");
		assertEquals("infinity", cam.getCurrentFocusMode());
		cam.setFocusMode("FIXED");
		assertEquals("fixed", cam.getCurrentFocusMode());
		cam.setFocusMode("EDOF");
		assertEquals("edof", cam.getCurrentFocusMode());
		cam.setFocusMode("AUTO");
		assertEquals("auto", cam.getCurrentFocusMode());
		cam.setSceneMode("NIGHT_PORTRAIT");
		assertEquals("night-portrait", cam.getCurrentSceneMode());
		cam.setSceneMode("STEADYPHOTO");
		assertEquals("steadyphoto", cam.getCurrentSceneMode());
		cam.setAntibanding("ANTIBANDING_50HZ");
		assertEquals("50hz", cam.getCurrentAntibanding());
		cam.setColourEffect("SEPIA");
		assertEquals("sepia", cam.getCurrentColourEffect());
		cam.setWhiteBalance("WARM_FLUORESCENT");
		assertEquals("warm-fluorescent", cam.getCurrentWhiteBalance());
	}

	@Test
	public void unknownNamesAndUnsupportedZoomLeaveSettings() {
		// Lower-case values are not matched as constant names, so each setting keeps its prior
		// value.
		cam.setFocusMode("macro");
		cam.setSceneMode("x");
		cam.setAntibanding("50hz");
		cam.setColourEffect("sepia");
		cam.setWhiteBalance("daylight");
		assertEquals("auto", cam.getCurrentFocusMode());
		assertEquals("auto", cam.getCurrentSceneMode());
		assertEquals("auto", cam.getCurrentAntibanding());
		assertEquals("none", cam.getCurrentColourEffect());
		assertEquals("auto", cam.getCurrentWhiteBalance());
		// With zoom-supported set to false, setZoom changes nothing, and isZoomSupported follows
		// the parameter.
		camera().getParameters().set("zoom-supported", "false");
		cam.setZoom(5);
		assertEquals(0, camera().getParameters().getZoom());
		assertFalse(cam.isZoomSupported());
	}

	@Test
	public void capabilitiesComeFromCamera() {
		// Max zoom, focal length, view angles and mode lists match the values ShadowDeviceCamera
		// seeds into the parameters.
		assertTrue(cam.isZoomSupported());
		assertEquals(30, cam.getMaxZoom());
		assertEquals(-6, cam.getMinExposureCompensation());
		assertEquals(6, cam.getMaxExposureCompensation());
		assertEquals(4.3f, cam.getFocalLength(), 0.001f);
		assertEquals(62.5f, cam.getHorizontalViewAngle(), 0.001f);
		assertEquals(48.7f, cam.getVerticalViewAngle(), 0.001f);
		assertTrue(cam.getSupportedFocusMode().contains("edof"));
		assertTrue(cam.getSupportedSceneMode().contains("theatre"));
		assertTrue(cam.getSupportedWhiteBalance().contains("shade"));
		assertTrue(cam.getSupportedColourEffect().contains("aqua"));
		assertTrue(cam.getSupportedAntibanding().contains("60hz"));
		assertTrue(cam.getSupportedFlashMode().contains("torch"));
		assertEquals(3, cam.getSupportedPictureSize().size());
		assertEquals(1280, cam.getCurrentPictureSize().width);
		assertEquals(3, cam.getSupportedPreviewFrameRates().size());
		assertEquals(2, cam.getSupportedPreviewFpsRange().size());
		assertTrue(cam.getSupportedPictureFormats().contains(ImageFormat.JPEG));
		assertEquals(ImageFormat.NV21, cam.getPreviewFormat());
	}

	@Test
	public void detectFacesMarksLastFaceAndKeepsItsFigures() throws Exception {
		Bitmap white = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		white.eraseColor(Color.WHITE);
		// Places one face at (100, 120), with eyes 30 px apart, confidence 0.8 and a Y pose angle
		// of 15; these are the figures asserted below.
		ShadowPlacedFaceDetector.placeFace(100, 120, 30, 0.8f, 0, 15, 0);
		cam.detectFaces(folder.getRoot().getPath(), "faces.jpg", white, 200, 200, 3);
		Bitmap written = BitmapFactory.decodeFile(new File(folder.getRoot(), "faces.jpg").getPath());
		// The four points lie 60 px from the midpoint (twice the eyes distance), to its left,
		// right, top and bottom, and each must be clearly red.
		for (int[] xy : new int[][] {{40, 120}, {160, 120}, {100, 60}, {100, 180}}) {
			int pixel = written.getPixel(xy[0], xy[1]);
			assertTrue(Color.red(pixel) - Color.green(pixel) > 60 && Color.red(pixel) - Color.blue(pixel) > 60);
		}
		// The midpoint stays white: OR-ing with 0x070707 forgives JPEG error of up to 7 per
		// channel.
		assertEquals(Color.WHITE, written.getPixel(100, 120) | 0x070707);
		assertEquals(1, cam.getFaceFound());
		assertEquals(100f, cam.getFaceMidPointX(), 0f);
		assertEquals(120f, cam.getFaceMidPointY(), 0f);
		assertEquals(30f, cam.getFaceEyesDistance(), 0f);
		assertEquals(0.8f, cam.getFaceConfidence(), 0f);
		assertEquals(15f, cam.pose(Campro.EULER_Y), 0f);
		assertThrows(IllegalArgumentException.class, () -> cam.pose(3));
	}

	@Test
	public void detectFacesWithNoFaceFindsNone() {
		Bitmap white = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// The bitmap is left transparent and this test places no face, so nothing is found.
		cam.detectFaces(folder.getRoot().getPath(), "none.jpg", white, 200, 200, 3);
		assertEquals(0, cam.getFaceFound());
	}

	@Test
	public void uploadFrameReachesServerTwiceAndLogsBadUrl() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from the server's address.
		HttpServer server = StandInServer.start(0, folder.getRoot());
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
			cam.uploadFrame("key", new byte[] {1, 2, 3}, url);
			cam.uploadFrame("key", new byte[] {4, 5}, url);
			// The files frame-1 and frame-2 hold each upload's bytes in call order, so the two
			// calls must reach the server as two separate requests.
			assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(folder.getRoot(), "frame-1").toPath()));
			assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(new File(folder.getRoot(), "frame-2").toPath()));
		} finally {
			server.stop(0);
		}
		// A malformed URL is not thrown to the caller; instead it leaves an entry under the
		// log_tag tag.
		cam.uploadFrame("key", new byte[] {1}, "not a url");
		assertFalse(ShadowLog.getLogsForTag("log_tag").isEmpty());
	}

	@Test
	public void appTrialIsRefused() throws Exception {
		HttpServer server = StandInServer.start(0, folder.getRoot());
		try {
			cam.AppTrial("key", "http://127.0.0.1:" + server.getAddress().getPort() + "/trial", "356938035643809", "30");
			// The refusal text is read from responseStream, and the empty folder shows the server
			// stored nothing.
			assertEquals("trial refused", new String(cam.responseStream.readAllBytes(), StandardCharsets.UTF_8));
			assertEquals(0, folder.getRoot().list().length);
		} finally {
			server.stop(0);
		}
	}
}
