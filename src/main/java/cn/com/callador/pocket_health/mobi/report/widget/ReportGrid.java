/*
 * Shows a list of Measurement records inflated from report_grid_view, and can render the same rows
 * as plain text or as an Excel sheet. setRecords turns each record into a string-keyed map, with
 * colors and a remark resolved from CheckDataHolder. It then installs a RecordAdapter and a
 * RecordClickListener that reports taps through the handler, so it must run before getReportText
 * or exportToExcel. Both of those rebuild every row view from the adapter and pair its TextViews
 * with the vw_grid_header children by index.
 */
package cn.com.callador.pocket_health.mobi.report.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckResult;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckData;
import cn.com.callador.pocket_health.mobi.base_check.model.Measurement;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ReportGrid extends LinearLayout {
	Handler handler;
	ListView listView = null;

	private String title;
	private List records;
	/**
	 * Both caches are static, so every ReportGrid shares them, and this class never clears them; a
	 * type cached once keeps its value even if CheckDataHolder later changes.
	 */
	private static Map remarkCache = new HashMap();
	private static Map colorCache = new HashMap();

	public ReportGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.report_grid_view, this);
		listView = (ListView) findViewById(R.id.lstHealthRecord);
	}

	/**
	 * Returns the unit of the last CheckResult whose type equals the given value, or an empty
	 * string when none matches; the result is cached by type even when it is empty.
	 */
	private static String resolveRemark(int type) {
		Object value = remarkCache.get(type);
		if (value == null) {
			String remark = "";
			for (int i = 0; i < CheckDataHolder.getInstance().getResults()
					.size(); i++) {
				remark = ((CheckResult) CheckDataHolder.getInstance().getResults().get(i))
						.getType() == type ? ((CheckResult) CheckDataHolder.getInstance()
						.getResults().get(i)).getUnit() : remark;
			}
			remarkCache.put(type, remark);
			return remark;
		} else {
			return (String) value;
		}
	}

	/**
	 * Starts from the good_color resource and replaces it with the sort order value of the last
	 * rule whose kind matches, so with no match the good color is cached and returned.
	 */
	private int resolveColor(int type) {
		Object value = colorCache.get(type);
		if (value == null) {
			int color = getResources().getColor(R.color.good_color);
			for (int i = 0; i < CheckDataHolder.getInstance().getRules().size(); i++) {
				color = ((CheckData) CheckDataHolder.getInstance().getRules().get(i))
						.getKind() == type ? ((CheckData) CheckDataHolder.getInstance()
						.getRules().get(i)).getSortOrder() : color;
			}
			colorCache.put(type, color);
			return color;
		} else {
			return (Integer) value;
		}
	}

	public final List getRecords() {
		return records;
	}

	public final void setHandler(Handler handler) {
		this.handler = handler;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	@SuppressWarnings("unchecked")
	public final void setRecords(List records) {
		this.records = records;
		List data = new ArrayList();
		SimpleDateFormat format = new SimpleDateFormat(getResources().getString(
				R.string.report_list_date_format));
		for (int i = 0; i < this.records.size(); i++) {
			Map item = new HashMap();
			Measurement record = (Measurement) this.records.get(i);
			item.put("index", (i + 1) + ".");
			item.put("id", record.getId());
			// The remoteId entry is filled from getCreatedAt; RecordClickListener reads it back as
			// a Long.
			item.put("remoteId", record.getCreatedAt());
			item.put("checkDate", format.format(record.getCheckDate()));
			// A reading of 0 is stored as "-"; RecordAdapter displays it, RecordClickListener
			// turns it back into 0, and getReportText skips it.
			item.put("oxygen", record.getOxygen() == 0 ? "-" : record.getOxygen()
					+ "");
			item.put("oxygenColor", resolveColor(record.getOxygenRuleId()));
			item.put("heartRate",
					record.getHeartRate() == 0 ? "-" : record.getHeartRate());
			item.put("heartRateColor", resolveColor(record.getHeartRateRuleId()));
			item.put("bodyTemperature",
					record.getBodyTemperature() == 0 ? "-" : record.getBodyTemperature());
			item.put("bodyTemperatureColor",
					resolveColor(record.getTemperatureRuleId()));
			item.put("remark", resolveRemark(record.getHealthLevel()));
			item.put("healthLevel", record.getHealthLevel());
			item.put("waveFormData", record.getWaveFormData());
			data.add(item);
		}
		RecordAdapter adapater = new RecordAdapter(this, getContext(), data,
				new String[] { "index", "checkDate", "oxygen", "heartRate",
						"bodyTemperature", "remark" }, new int[] {
						R.id.txtRowIndex, R.id.txtCheckDate, R.id.txtOxygen,
						R.id.txtHeartRate, R.id.txtBodyTemperature,
						R.id.txtRemark });
		// The first visible position is read before the adapter swap so the list keeps its scroll
		// place. It is then clamped into range, so 7 with 5 rows becomes 4, and an empty list
		// yields -1.
		int index = listView.getFirstVisiblePosition();
		listView.setAdapter(adapater);
		index = index < 0 ? 0 : index;
		index = index >= listView.getAdapter().getCount() ? listView
				.getAdapter().getCount() - 1 : index;
		listView.setSelection(index);
		// A new click listener is attached on every call, replacing the previous one.
		listView.setOnItemClickListener(new RecordClickListener(this));

	}

	public final String getReportText() {
		StringBuffer sb = new StringBuffer();
		sb.append(
				CheckDataHolder.getInstance().getExtras()
						.getString("selection_remark")).append("\n");

		LinearLayout headerLayout = (LinearLayout) findViewById(R.id.vw_grid_header);
		RecordAdapter adapter = (RecordAdapter) listView.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			sb.append("\n");
			// A fresh view is built for each row with no parent rather than read from the
			// on-screen list, so rows scrolled out of view are included.
			View convertView = adapter.getView(i, null, null);
			if (convertView == null) {
				return null;
			}
			LinearLayout layout = (LinearLayout) convertView;

			boolean isFirstItem = true;
			// Starting at 1 skips the index column. Cells showing "-" are skipped too, and the
			// rest are joined as header:value pairs separated by commas, with no comma before the
			// first pair.
			for (int j = 1; j < layout.getChildCount(); j++) {
				TextView headerItem = (TextView) headerLayout.getChildAt(j);
				TextView cellItem = (TextView) layout.getChildAt(j);
				if (!cellItem.getText().equals("-")) {
					if (!isFirstItem) {
						sb.append(",");
					}
					sb.append(headerItem.getText()).append(":")
							.append(cellItem.getText());
					isFirstItem = false;
				}
			}
		}
		String reportText = sb.toString();
		return reportText;
	}

	public final void exportToExcel(String filePath) {
		jxl.write.WritableWorkbook workbook = null;
		try {
			jxl.WorkbookSettings wbSetting = new jxl.WorkbookSettings();
			// The workbook is written with the Cp1251 encoding and with Russian display, regional
			// and locale settings.
			wbSetting.setEncoding("Cp1251");
			wbSetting.setExcelDisplayLanguage("RU");
			wbSetting.setExcelRegionalSettings("RU");
			wbSetting.setLocale(new Locale("ru", "RU"));
			workbook = jxl.Workbook.createWorkbook(new File(filePath),
					wbSetting);
			jxl.write.WritableSheet sheet = workbook.createSheet(getResources().getString(
					R.string.item_report_health_title), 0);
			jxl.write.WritableCellFormat labelFont = new jxl.write.WritableCellFormat();
			labelFont.setAlignment(jxl.format.Alignment.CENTRE);
			jxl.write.WritableCellFormat headerFont = new jxl.write.WritableCellFormat();
			headerFont.setBorder(jxl.format.Border.ALL, jxl.format.BorderLineStyle.THIN);
			headerFont.setBackground(jxl.format.Colour.LIGHT_TURQUOISE);
			jxl.write.WritableCellFormat cellFont = new jxl.write.WritableCellFormat();
			cellFont.setBorder(jxl.format.Border.ALL, jxl.format.BorderLineStyle.THIN);

			jxl.write.Label cell;
			String label = CheckDataHolder.getInstance().getExtras()
					.getString("selection_remark");
			// Sheet row 0 holds the remark and row 1 the headers; record i goes to row i+2, so the
			// first record lands on row 2.
			cell = new jxl.write.Label(0, 0, label);
			cell.setCellFormat(labelFont);
			sheet.addCell(cell);

			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.vw_grid_header);
			for (int i = 0; i < headerLayout.getChildCount(); i++) {
				TextView headerItem = (TextView) headerLayout.getChildAt(i);
				cell = new jxl.write.Label(i, 1, headerItem.getText().toString());
				cell.setCellFormat(headerFont);
				sheet.addCell(cell);
			}
			sheet.addColumnPageBreak(headerLayout.getChildCount() - 1);

			RecordAdapter adapter = (RecordAdapter) listView.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				View convertView = adapter.getView(i, null, null);
				if (convertView == null) {
					throw new Exception("Export Error");
				}

				LinearLayout layout = (LinearLayout) convertView;
				for (int j = 0; j < layout.getChildCount(); j++) {
					TextView cellItem = (TextView) layout.getChildAt(j);
					cell = new jxl.write.Label(j, i + 2, cellItem.getText()
							.toString());
					cell.setCellFormat(cellFont);
					sheet.addCell(cell);
				}
			}

			workbook.write();
			workbook.close();
		} catch (Throwable e) {
			if (workbook != null) {
				try {
					workbook.close();
				} catch (Throwable ignored) {
				}
			}
			throw ReportGrid.<RuntimeException>rethrowUnchecked(e);
		}
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original throwable, checked or not,
		// propagates as is; the RuntimeException return type only lets callers write throw in
		// front of the call.
		throw (T) thrown;
	}
}
