// Stand-in for ARCore's Session (com.google.ar.core, not served here; a device service): no session
// can be made on this host (the device is not capable), so the methods below never run.
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;

import java.util.Collection;
import java.util.Collections;

public class Session {
	public Session(Context context) throws UnavailableArcoreNotInstalledException, UnavailableApkTooOldException,
			UnavailableSdkTooOldException, UnavailableDeviceNotCompatibleException {
		throw new UnavailableDeviceNotCompatibleException();
	}

	public boolean isSupported(Config config) {
		return false;
	}

	public void configure(Config config) {
	}

	public void resume() throws CameraNotAvailableException {
		throw new CameraNotAvailableException();
	}

	public void pause() {
	}

	public void setCameraTextureName(int textureId) {
	}

	public void setDisplayGeometry(int rotation, int width, int height) {
	}

	public Frame update() throws CameraNotAvailableException {
		throw new CameraNotAvailableException();
	}

	public <T extends Trackable> Collection<T> getAllTrackables(Class<T> type) {
		return Collections.emptyList();
	}
}
