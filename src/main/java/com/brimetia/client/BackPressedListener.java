/*
 * Callback that a dialog runs in place of its default back-button handling.
 */
package com.brimetia.client;

interface BackPressedListener {
	void onBackPressed();
}
