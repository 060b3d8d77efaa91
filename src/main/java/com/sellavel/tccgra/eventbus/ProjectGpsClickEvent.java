/*
 * Data-free bus event; each subscribed fragment rebuilds from the shared apply list.
 */
package com.sellavel.tccgra.eventbus;

public class ProjectGpsClickEvent {
}
