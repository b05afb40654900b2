package com.brimetia.client;

/**
 * One input event from the native queue, pooled by OnLiveXPeriaActivity through next.
 */
class QueuedInputEvent {
	final OnLiveXPeriaActivity activity;
	QueuedInputEvent next;

	int kind;
	int action;
	int source;
	int deviceId;
	long downTime;
	float x;
	float y;
	float xPrecision;
	float yPrecision;
	int edgeFlags;
	int metaState;
	int flags;
	int code;
	int historySize;
	int[] pointerIds;
	float[] coords;

	/**
	 * Only the owning activity is set here. The arrays stay null and the numbers zero until the
	 * event is filled.
	 */
	QueuedInputEvent(OnLiveXPeriaActivity activity) {
		this.activity = activity;
	}
}
