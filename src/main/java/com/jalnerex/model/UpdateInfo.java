package com.jalnerex.model;

/**
 * Result of parseUpdateInfo: whether an update is flagged and which book ids it lists.
 */
public class UpdateInfo {
	private boolean hasUpdate = false;
	private int[] ids;
	
	public UpdateInfo(boolean hasUpdate, int[] ids) {
		this.hasUpdate = hasUpdate;
		this.ids = ids;
	}

	public boolean getHasUpdate() {
		return hasUpdate;
	}

	public int[] getIds() {
		return ids;
	}
	
	
}
