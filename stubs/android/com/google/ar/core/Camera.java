// Stand-in for ARCore's Camera (com.google.ar.core, not served here): a type only; no session ever
// exists on this host, so nothing implements it.
package com.google.ar.core;

public interface Camera {
	Pose getDisplayOrientedPose();

	TrackingState getTrackingState();

	void getProjectionMatrix(float[] matrix, int offset, float near, float far);

	void getViewMatrix(float[] matrix, int offset);
}
