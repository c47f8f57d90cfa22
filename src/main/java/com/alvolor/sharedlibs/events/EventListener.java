/*
 * Callback with a single method that receives an Event; here it handles finished HTTP requests.
 */
package com.alvolor.sharedlibs.events;

public interface EventListener {

	public void onEvent(Event event);

}
