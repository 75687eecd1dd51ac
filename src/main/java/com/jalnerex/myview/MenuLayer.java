/*
 * Keeps a reference to the ReadFragment that created it and has no behavior of its own.
 */
package com.jalnerex.myview;

import com.jalnerex.readtxt.ReadFragment;

/**
 * The reader's menu layer; ReadFragment only creates it, its menus live in PopRelativeLayer.
 */
public class MenuLayer {
	private ReadFragment reader;

	public MenuLayer(ReadFragment reader) {
		this.reader = reader;
	}
}
