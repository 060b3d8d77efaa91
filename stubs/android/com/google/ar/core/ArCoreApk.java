// Stand-in for ARCore's ArCoreApk (com.google.ar.core, not served here; a device service): this
// host has no ARCore, so it answers as a phone that can't run it, and the AR path stays dormant.
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;

import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

public class ArCoreApk {
	private static final ArCoreApk INSTANCE = new ArCoreApk();

	public enum InstallStatus {
		INSTALLED, INSTALL_REQUESTED
	}

	public enum Availability {
		UNSUPPORTED_DEVICE_NOT_CAPABLE, SUPPORTED_INSTALLED;

		public boolean isSupported() {
			return this == SUPPORTED_INSTALLED;
		}
	}

	public static ArCoreApk getInstance() {
		return INSTANCE;
	}

	public Availability checkAvailability(Context context) {
		return Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;
	}

	public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall)
			throws UnavailableDeviceNotCompatibleException, UnavailableUserDeclinedInstallationException {
		throw new UnavailableDeviceNotCompatibleException();
	}
}
