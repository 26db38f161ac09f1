/*
 * Stand-in for the device's camera hardware (the Camera API), on top of Robolectric's ShadowCamera:
 * it keeps the cameras the app opens, so that Device can hand preview frames to those that are
 * previewing, as a camera does while time passes. Registered in robolectric.properties.
 */
package jp.soldatra.kaminote.host;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

	/** The cameras opened, released ones too, oldest first. */
	static final List<Camera> opened = new CopyOnWriteArrayList<>();

	@Implementation
	protected static Camera open(int cameraId) {
		Camera camera = ShadowCamera.open(cameraId);
		opened.add(camera);
		return camera;
	}
}
