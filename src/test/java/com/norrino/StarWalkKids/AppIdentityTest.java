/*
 * Checks the app's identity under Robolectric: strings of the OBB access permission plug-in
 * resolve through that plug-in's R ids, and the manifest declares the C2D_MESSAGE permission with
 * signature protection under the app's package.
 */
package com.norrino.StarWalkKids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PermissionInfo;

import com.norrino.common.obbaccesspermissionplugin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppIdentityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void obbStringsResolveThroughTheIdsInR() {
		// Mapping the id back to its entry name fails if the plug-in's R id points at another
		// resource.
		assertEquals("ObbAccessPermissionMessage", context.getResources().getResourceEntryName(R.string.ObbAccessPermissionMessage));
		assertTrue(context.getString(R.string.ObbAccessPermissionMessage).contains("expansion files"));
		assertEquals("Open settings", context.getString(R.string.ObbAccessPermissionSettingsButton));
	}

	@Test
	public void manifestDeclaresTheC2dMessagePermissionWithSignatureProtection() throws Exception {
		// Manifest is this package's generated class; getPermissionInfo throws if the permission
		// is undeclared.
		PermissionInfo info = context.getPackageManager().getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
		assertEquals(PermissionInfo.PROTECTION_SIGNATURE, info.getProtection());
		assertEquals("com.norrino.StarWalkKids", context.getPackageName());
	}
}
