/*
 * Data-free bus event; the map fragment rereads the current position and redraws.
 */
package com.sellavel.tccgra.eventbus;

public class ProjectLocationEvent {
}
