// Part of the device stand-ins: Robolectric calls the resetters of custom shadows only through a
// ShadowProvider (listed in META-INF/services); the shadows themselves are listed in
// robolectric.properties.
package standin;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class StandInShadowProvider implements ShadowProvider {
	@Override
	public void reset(ClassTracker classTracker) {
		ShadowPlacedFaceDetector.reset();
		ShadowDeviceCamera.reset();
	}

	@Override
	public String[] getProvidedPackageNames() {
		return new String[0];
	}

	@Override
	public Collection<Map.Entry<String, String>> getShadows() {
		// Empty; robolectric.properties registers the shadows instead.
		return Collections.emptyList();
	}
}
