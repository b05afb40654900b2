/*
 * Callback fired by the scroll view each time it is scrolled to the bottom.
 */
package com.brimetia.client;

interface MaxScrollListener {
	public void onMaxScrollReached();
}
