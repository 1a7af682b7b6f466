// Stand-in for a device's face detector (a Robolectric shadow of android.media.FaceDetector): only
// the native detector is replaced, so findFaces' own Java checks still run. It finds the faces
// that placeFace put in front of it, in order; they are cleared between tests.
package standin;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(FaceDetector.class)
public class ShadowPlacedFaceDetector {
	private static final List<float[]> faces = new ArrayList<>();

	public static void placeFace(float midPointX, float midPointY, float eyesDistance, float confidence,
			float poseEulerX, float poseEulerY, float poseEulerZ) {
		faces.add(new float[] {midPointX, midPointY, eyesDistance, confidence, poseEulerX, poseEulerY, poseEulerZ});
	}

	@Implementation
	protected int fft_detect(Bitmap bitmap) {
		return faces.size();
	}

	@Implementation
	protected void fft_get_face(FaceDetector.Face face, int i) {
		String[] fields = {"mMidPointX", "mMidPointY", "mEyesDist", "mConfidence", "mPoseEulerX", "mPoseEulerY", "mPoseEulerZ"};
		for (int f = 0; f < fields.length; f++) {
			ReflectionHelpers.setField(face, fields[f], faces.get(i)[f]);
		}
	}

	@Resetter
	public static void reset() {
		faces.clear();
	}
}
