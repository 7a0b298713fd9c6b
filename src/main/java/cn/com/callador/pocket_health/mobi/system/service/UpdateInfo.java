/*
 * Holds one update entry through setters and getters, where several getters return a differently
 * named field: getVersionCode returns entryId, isForceUpdate returns enabled, getVersionName
 * returns description and getVersionRemark returns path.
 */
package cn.com.callador.pocket_health.mobi.system.service;

public final class UpdateInfo {
	private int entryId;
	private String name;
	private String description;
	private String path;
	private String folder;
	private String hash;
	/**
	 * As an int, size, and so getFileSize, cannot hold values above Integer.MAX_VALUE.
	 */
	private int size;
	private boolean active;
	private boolean enabled;

	public final int getVersionCode() {
		return entryId;
	}

	public final void setEntryId(int entryId) {
		this.entryId = entryId;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final String getName() {
		return name;
	}

	public final void setSize(int size) {
		this.size = size;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final void setPath(String path) {
		this.path = path;
	}

	public final boolean isForceUpdate() {
		return enabled;
	}

	public final String getVersionName() {
		return description;
	}

	public final void setFolder(String folder) {
		this.folder = folder;
	}

	public final String getVersionRemark() {
		return path;
	}

	public final void setHash(String hash) {
		this.hash = hash;
	}

	public final int getFileSize() {
		return size;
	}

	public final String getFolder() {
		return folder;
	}

	public final String getHash() {
		return hash;
	}

	public final boolean isActive() {
		return active;
	}

	public final void deactivate() {
		this.active = false;
	}

}
