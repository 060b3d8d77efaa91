// Stand-in for ARCore's Point (com.google.ar.core, not served here): a type only; no session ever
// exists on this host, so nothing implements it.
package com.google.ar.core;

public interface Point extends Trackable {
	enum OrientationMode {
		ESTIMATED_SURFACE_NORMAL
	}

	OrientationMode getOrientationMode();
}
