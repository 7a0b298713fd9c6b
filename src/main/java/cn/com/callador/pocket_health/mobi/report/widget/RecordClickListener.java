/*
 * Turns a tap on a ReportGrid row into a Message. It reads that row's map from the adapter, copies
 * the id, remoteId, readings, waveform, date and remark into a Bundle, and sends the Message to
 * the grid's handler.
 */
package cn.com.callador.pocket_health.mobi.report.widget;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

final class RecordClickListener implements
		android.widget.AdapterView.OnItemClickListener {
	final ReportGrid grid;

	RecordClickListener(ReportGrid grid) {
		this.grid = grid;
	}

	@SuppressWarnings("unchecked")
	public final void onItemClick(AdapterView parent, View view, int position,
			long id) {
		Map data = (Map) grid.listView.getAdapter().getItem(position);
		Bundle bundle = new Bundle();
		bundle.putInt("id", (Integer) data.get("id"));
		bundle.putLong("remoteId", (Long) data.get("remoteId"));
		// A reading shown as "-" (stored when the value was 0) goes back to 0. Any other value is
		// parsed from its string form, so "98" becomes int 98.
		bundle.putInt(
				"oxygen",
				"-".equals(data.get("oxygen")) ? 0 : Integer
						.parseInt(data.get("oxygen").toString()));
		bundle.putInt(
				"heartRate",
				"-".equals(data.get("heartRate")) ? 0 : Integer
						.parseInt(data.get("heartRate").toString()));
		bundle.putFloat(
				"bodyTemperature",
				"-".equals(data.get("bodyTemperature")) ? 0f : Float
						.parseFloat(data.get("bodyTemperature").toString()));
		bundle.putString("waveFormData", data.get("waveFormData") == null ? ""
				: data.get("waveFormData").toString());
		bundle.putString("checkDate", data.get("checkDate").toString());
		bundle.putString("remark", data.get("remark").toString());
		Message message = Message.obtain();
		message.setData(bundle);
		message.what = ((int)'(');
		// With no handler set, the message is built but not sent.
		if (grid.handler != null) {
			grid.handler.sendMessage(message);
		}
	}
}
