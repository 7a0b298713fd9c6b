/*
 * Callback contract with one method that is handed a ReportRecord.
 */
package cn.com.callador.pocket_health.mobi.report.widget;

public interface RecordListener {

	public abstract void onRecordSelected(ReportRecord record);
}
