// Stand-in for ARCore's Config (com.google.ar.core, not served here): a session's settings.
package com.google.ar.core;

public class Config {
	public Config(Session session) {
	}
}
