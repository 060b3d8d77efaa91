/*
 * Marker event with no data, so only its class carries meaning.
 */
package com.sellavel.tccgra.eventbus;

public class LocationEvent {
}
