// Stand-in for ARCore's Plane (com.google.ar.core, not served here): a type only; no session ever
// exists on this host, so nothing implements it.
package com.google.ar.core;

import java.nio.FloatBuffer;

public interface Plane extends Trackable {
	boolean isPoseInPolygon(Pose pose);

	Pose getCenterPose();

	FloatBuffer getPolygon();
}
