package com.sellavel.tccgra.eventbus;

import com.squareup.otto.Bus;

/**
 * The one event bus of the app. Events are posted on the main thread.
 */
public final class BusProvider {
	private static final Bus BUS = new Bus();

	public static Bus getInstance() {
		return BUS;
	}

	private BusProvider() {
	}
}
