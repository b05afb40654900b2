/*
 * Answer recorded by a legal page; it stays unknown until the user agrees or cancels.
 */
package com.brimetia.client;

enum DecisionState {
	DECISION_UNKNOWN,
	DECISION_AGREE,
	DECISION_CANCEL
}
