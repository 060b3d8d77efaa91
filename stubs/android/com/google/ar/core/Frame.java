// Stand-in for ARCore's Frame (com.google.ar.core, not served here): a type only; no session ever
// exists on this host, so nothing implements it.
package com.google.ar.core;

import android.view.MotionEvent;

import java.nio.FloatBuffer;
import java.util.List;

public interface Frame {
	Camera getCamera();

	List<HitResult> hitTest(MotionEvent tap);

	LightEstimate getLightEstimate();

	boolean hasDisplayGeometryChanged();

	void transformDisplayUvCoords(FloatBuffer uvCoords, FloatBuffer outUvCoords);
}
