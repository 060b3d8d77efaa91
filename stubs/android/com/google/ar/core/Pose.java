// Stand-in for ARCore's Pose (com.google.ar.core, not served here): a type only; no session ever
// exists on this host, so nothing implements it.
package com.google.ar.core;

public interface Pose {
	float[] transformPoint(float[] point);

	float[] getZAxis();

	float[] getYAxis();

	void toMatrix(float[] matrix, int offset);
}
