/*
 * Holds synced and pending list references for an owning analyzer; setters store the caller's list
 * itself, so later changes to it show through the getters, and both start null.
 */
package cn.com.callador.pocket_health.mobi.bp.calc;

import java.util.List;

public final class SyncLists {
	private List synced;
	private List pending;
	final WaveformAnalyzer owner;

    public SyncLists ( WaveformAnalyzer owner ) {
		this.owner = owner;
	}

	public final List getSynced() {
		return this.synced;
	}

	public final void setSynced( List synced ) {
		this.synced = synced;
	}

	public final List getPending() {
		return this.pending;
	}

	public final void setPending( List pending ) {
		this.pending = pending;
	}
}
