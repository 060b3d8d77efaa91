/*
 * Checks ShareTool.hasPermission on a Robolectric activity. With both location permissions
 * granted, code "0" passes. Code "102" fails and requests the camera permission alone under
 * request code 102, then passes once that permission is granted.
 */
package ezek.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class ShareToolTest {

	@Test
	public void hasPermissionAsksOnlyForWhatIsNotGranted() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(act.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		assertTrue(ShareTool.hasPermission(act, "0"));
		assertFalse(ShareTool.hasPermission(act, "102"));

		// The shadow records the activity's last permission request, so this reads what the false
		// answer above asked for.
		PermissionsRequest request = shadowOf(act).getLastRequestedPermission();
		assertEquals(102, request.requestCode);
		assertArrayEquals(new String[] { Manifest.permission.CAMERA }, request.requestedPermissions);

		// The next check sees this grant, so the same code now passes.
		shadowOf(act.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		assertTrue(ShareTool.hasPermission(act, "102"));
	}
}
