/*
 * Three outcomes of the upgrade prompt: undecided, upgrade chosen, or continue chosen.
 */
package com.brimetia.client;

enum UpgradeDecisionState {
	UPGRADE_DECISION_UNKNOWN,
	UPGRADE_DECISION_UPGRADE,
	UPGRADE_DECISION_CONTINUE
}
