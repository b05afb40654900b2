package com.brimetia.client;

/**
 * A dialog shown over the current screen; the delegate keeps one at a time.
 */
public interface Modal {
	/**
	 * The delegate calls show from a task posted to its handler. dismiss comes from destroy or
	 * from clearModal.
	 */
	void show();
	void dismiss();
}
