// Stand-in for ARCore's TrackingState (com.google.ar.core, not served here).
package com.google.ar.core;

public enum TrackingState {
	TRACKING, PAUSED
}
