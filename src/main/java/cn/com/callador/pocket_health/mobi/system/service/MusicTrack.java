/*
 * Holds one queued track's source, which is a raw resource id, a Uri or a file name, plus an
 * optional groupId that is used for the finish broadcast. Only the fields the caller sets are
 * filled; the others stay 0 or null.
 */
package cn.com.callador.pocket_health.mobi.system.service;

import android.net.Uri;

final class MusicTrack {
	final PlayMusicService service;

	private MusicTrack(PlayMusicService service) { this.service = service; }

	MusicTrack(PlayMusicService service, byte b) { this(service); }

	public final int getResId() { return resId; }

	public final void setResId(int resId) { this.resId = resId; }

	public final void setUri(Uri uri) { this.uri = uri; }

	public final void setGroupId(String groupId) { this.groupId = groupId; }

	public final Uri getUri() { return uri; }

	private int resId;

	private Uri uri;

	private String groupId;
	
	private String fileName;

	public final void setFileName(String fileName) { this.fileName = fileName; }

	public final String getGroupId() { return groupId; }
	
	public final String getFileName() { return fileName; }
}
