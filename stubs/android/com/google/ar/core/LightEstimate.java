// Stand-in for ARCore's LightEstimate (com.google.ar.core, not served here): a type only; no session ever
// exists on this host, so nothing implements it.
package com.google.ar.core;

public interface LightEstimate {
	float getPixelIntensity();
}
