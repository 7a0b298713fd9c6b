/*
 * Supplies the four fixed rows of the About System list from two parallel arrays indexed by
 * position: ITEM_IDS holds the ids and ITEM_NAMES the labels. getView builds a new row on every
 * call and picks its content by id. The app version row reads the package info directly. The
 * device rows show a reading message until setSummary has supplied a CheckSummary and the
 * activity's loading flag is false.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckSummary;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.system.widget.BatteryInfoView;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.SimpleDateFormat;

/**
 * 关于系统的信息列表：设备电量、硬件版本、固件版本（点击检查固件升级）、软件版本（点击检查软件升级）。
 * 设备的数据来自最近一次的汇总数据包：lowCount 电量，abnormalCount 硬件版本，unknownCount 固件版本。
 */
final class SystemInfoAdapter extends BaseAdapter {
	// 行号即 itemId，AboutSystemItemClickListener 按 10（固件）、12（软件）处理点击
	private static final long[] ITEM_IDS = { 1, 11, 10, 12 };
	/**
	 * Must keep the same length and order as ITEM_IDS, since getCount, getItem and getView all
	 * index both arrays by the same position.
	 */
	private static final int[] ITEM_NAMES = { R.string.lbl_about_battery, R.string.lbl_about_hardware_version,
			R.string.lbl_about_firmware_version, R.string.lbl_about_app_version };

	private final AboutSystemActivity activity;
	private CheckSummary summary;

	SystemInfoAdapter(AboutSystemActivity activity) {
		this.activity = activity;
	}

	final void setSummary(CheckSummary summary) {
		this.summary = summary;
	}

	@Override
	public final int getCount() {
		return ITEM_IDS.length;
	}

	@Override
	public final Object getItem(int position) {
		return activity.getString(ITEM_NAMES[position]);
	}

	@Override
	public final long getItemId(int position) {
		return ITEM_IDS[position];
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so a row is built and inflated afresh each time the list asks
		// for one.
		LinearLayout row = new LinearLayout(activity);
		activity.getLayoutInflater().inflate(R.layout.about_system_item, row);
		((TextView) row.findViewById(R.id.txtSystemInfoName)).setText(ITEM_NAMES[position]);
		TextView txtValue = (TextView) row.findViewById(R.id.txtSystemInfoValue);
		BatteryInfoView battery = (BatteryInfoView) row.findViewById(R.id.vw_battery_info);
		// Hidden first because only the battery row, id 1, turns it back on.
		battery.setVisibility(View.GONE);

		long id = ITEM_IDS[position];
		// Checked before the summary test, so the app version shows even while device data is
		// still loading.
		if (id == 12) {
			String versionName = "";
			try {
				versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
			} catch (Exception e) {
				e.printStackTrace();
			}
			txtValue.setText(versionName);
		} else if (summary == null || activity.loading) {
			txtValue.setText(R.string.msg_about_system_reading);
		} else if (id == 1) {
			txtValue.setText("");
			battery.setLevel(summary.getLowCount());
			battery.setVisibility(View.VISIBLE);
		} else if (id == 11) {
			txtValue.setText(String.valueOf(summary.getAbnormalCount()));
		} else {
			// 固件版本为自 2012-01-01 起的天数，同升级对话框一样显示为日期
			txtValue.setText(new SimpleDateFormat("yyyyMMdd").format(DatabaseHelper.secondsToDate(summary.getUnknownCount() * 24L * 60 * 60)));
		}
		return row;
	}
}
