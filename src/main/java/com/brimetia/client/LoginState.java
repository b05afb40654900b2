/*
 * Stages of the login screen; the connect button sets LOGIN_COMPLETE.
 */
package com.brimetia.client;

enum LoginState {
	LOGIN_HIDDEN,
	LOGIN_VISIBLE,
	LOGIN_COMPLETE,
	LOGIN_SHUTDOWN,
}
