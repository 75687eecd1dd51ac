/*
 * Single no-argument callback interface for reporting that an action happened.
 */
package com.jalnerex.readtxt.popup;

public interface ActionCallback {
	public void onAction();
}
