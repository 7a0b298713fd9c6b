/*
 * Holds the record, pending and failed list references handed in for an owning analyzer; each
 * setter stores the caller's list itself, not a copy, and records stays null until set.
 */
package cn.com.callador.pocket_health.mobi.bp.calc;

import java.util.List;

public final class ResultLists {
	private List records;
	private List pending;
	private List failed;
	final WaveformAnalyzer owner;
    public ResultLists ( WaveformAnalyzer owner ) {
		this.owner = owner;
	}
	
	public final List getRecords() {
		return records;
	}
	public final void setRecords( List records ) {
		this.records = records;
	}
    public final void setPending( List pending ) {
		this.pending = pending;
	}
	public final void setFailed( List failed ) {
		this.failed = failed;
	}
}
