/*
 * Compound view holding the list from temp_grid_view, which shows temperature records as numbered
 * rows with date, Fahrenheit and Celsius texts. setRecords converts TempRecord objects into string
 * maps and installs a new TempGridAdapter. exportToExcel reads the header captions and each
 * adapter row back out of their TextViews and writes them as cells of a JExcel workbook. Export
 * needs setRecords to have run first, since it casts the list's adapter to TempGridAdapter.
 */
package cn.com.callador.pocket_health.mobi.temp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.temp.model.TempRecord;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class TempGridView extends LinearLayout {
	private List records;

	/**
	 * Sheet row 0 holds the header captions and sheet row i+1 the texts of list row i, with column
	 * j taken from child j. On any failure after the workbook is created, it is closed and its
	 * file deleted, then the original throwable is rethrown unchecked.
	 */
	public final void exportToExcel(final String fileName) {
		WritableWorkbook workbook = null;
		try {
			final WorkbookSettings workbookSettings = new WorkbookSettings();
			workbookSettings.setEncoding("Cp1251");
			workbookSettings.setExcelDisplayLanguage("RU");
			workbookSettings.setExcelRegionalSettings("RU");
			workbookSettings.setLocale(new Locale("ru", "RU"));
			workbook = Workbook.createWorkbook(new File(fileName), workbookSettings);

			final WritableSheet sheet = workbook.createSheet(this
					.getResources().getString(
							R.string.main_grid_item_report), 0);

			final WritableCellFormat fmtCellHeader = new WritableCellFormat();
			fmtCellHeader.setBorder(Border.ALL,
					BorderLineStyle.THIN);
			fmtCellHeader.setBackground(Colour.LIGHT_TURQUOISE);
			final WritableCellFormat fmtCell = new WritableCellFormat();
			fmtCell.setBorder(Border.ALL, BorderLineStyle.THIN);

			// Header children must all be TextViews; sheet column i takes the caption of child i.
			final LinearLayout headerLayout = (LinearLayout) this
					.findViewById(R.id.vw_grid_header);
			for (int i = 0; i < headerLayout.getChildCount(); i++) {
				final TextView txtCaption = (TextView) headerLayout.getChildAt(i);
				final Label cpHeader = new Label(i, 0,
						txtCaption.getText().toString());
				cpHeader.setCellFormat(fmtCellHeader);
				sheet.addCell(cpHeader);
			}

			final TempGridAdapter listAdapter = (TempGridAdapter) this.listView
					.getAdapter();

			for (int i = 0; i < listAdapter.getCount(); i++) {
				// Each row is built fresh with a null convertView and parent, so rows scrolled off
				// screen are exported too.
				View listItem = listAdapter.getView(i, null, null);
				if (listItem == null)
					throw new Exception("Export Error");
				LinearLayout itemLayout = (LinearLayout) listItem;
				for (int j = 0; j < itemLayout.getChildCount(); j++) {
					final TextView txtItem = (TextView) itemLayout
							.getChildAt(j);
					final Label cpItem = new Label(j, i + 1, txtItem
							.getText().toString());
					cpItem.setCellFormat(fmtCell);
					sheet.addCell(cpItem);
				}
			}

			workbook.write();
			// The local is cleared before close so that, if close throws, the catch block neither
			// closes again nor deletes the file already written.
			final WritableWorkbook written = workbook;
			workbook = null;
			written.close();
		} catch (final Throwable thrown) {
			if (workbook != null) {
				try {
					workbook.close();
				} catch (final Throwable ignored) {
				}
				new File(fileName).delete();
			}
			// sneakyThrow never returns; the throw keyword only tells the compiler this branch
			// ends.
			throw TempGridView.<RuntimeException>sneakyThrow(thrown);
		}
	}

	/**
	 * Keeps the given list and shows it with index labels 1., 2., ... and dates formatted by
	 * report_list_date_format; every element must be a TempRecord.
	 */
	public final void setRecords(final List records) {
		this.records = records;
		final List records1 = new ArrayList();
		final SimpleDateFormat sdf = new SimpleDateFormat(this
				.getResources().getString(R.string.report_list_date_format));
		for (int i = 0; i < this.records.size(); i++) {
			final Map map = new HashMap();
			final TempRecord temp = (TempRecord) this.records.get(i);
			map.put("index", new StringBuilder(String.valueOf(i + 1))
					.append(".").toString());
			map.put("testDate", sdf.format(temp.getTestDate()));
			// Celsius is rounded to one decimal: 36.66 gives round(366.6)/10 = 36.7.
			map.put("temperatureC", ""
					+ ChartUtils.floatToString((float) (Math.round(temp
							.getTemperature() * 10) / 10.0f)));
			// Fahrenheit is converted from the unrounded Celsius and rounded once: 36.66 gives
			// round((65.988 + 32) * 10)/10 = round(979.88)/10 = 98.0.
			final float temperatureF = (float) Math.round((temp.getTemperature() * 1.8d + 32)
					* 10) / 10f;
			map.put("temperatureF", ""
					+ ChartUtils.floatToString(temperatureF));
			records1.add(map);
		}
		// Each key binds to the TextView id at the same array position in the row layout.
		final TempGridAdapter aptData = new TempGridAdapter(this, this
				.getContext(), records1, new String[] { "index", "testDate",
				"temperatureF", "temperatureC" }, new int[] {
				R.id.txtRowIndex, R.id.txtTestDate, R.id.txtTemperatureF,
				R.id.txtTemperatureC });

		final ListView lstTemperature = this.listView;
		lstTemperature.setAdapter(aptData);
	}

	// Rethrows any throwable, checked ones included, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}

	private Bitmap placeholderBitmap = null;
	private ListView listView = null;

	/**
	 * Inflates temp_grid_view into an inner LinearLayout, keeps its lstTemperature list for
	 * setRecords and exportToExcel, and adds the inner layout to this view.
	 */
	public TempGridView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		final LayoutInflater inflater = LayoutInflater.from(context);
		final LinearLayout linlay = new LinearLayout(context);
		inflater.inflate(R.layout.temp_grid_view, linlay);
		this.listView = (ListView) linlay.findViewById(R.id.lstTemperature);
		this.addView(linlay);
	}
}
