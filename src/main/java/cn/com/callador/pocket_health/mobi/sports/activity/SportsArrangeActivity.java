/*
 * Lets the user choose one sport for each week day and returns the choice to the caller. Each
 * row's txtSportsArrange holds the sport name as text and its id as tag. Mixed sports are stored
 * as their id plus 1000, so a single integer tells the two lists apart. setupViews builds the rows
 * from the comma-separated "sports" extra. btnSelectSports_onClick records the tapped row and
 * opens a selection dialog, and applySelectedSport writes the choice back into that row.
 * btnOK_onClick returns the ids and a list of distinct non-rest names.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.sports.model.SportsItem;
import cn.com.callador.pocket_health.mobi.sports.model.SportsSummary;
import cn.com.callador.pocket_health.mobi.sports.plan.SportsPlanHelper;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.List;

public class SportsArrangeActivity extends BaseActivity {

	/**
	 * Mixed sports, addressed by id plus 1000.
	 */
	List<SportsItem> mixedSports;

	SportsPlanHelper sportsRepository;

	/**
	 * Plain sports, addressed by their own id and also searched by note code.
	 */
	List<SportsSummary> simpleSports;

	/**
	 * Id chosen for the open dialog: 0 means none, and above 1000 means a mixed sport.
	 */
	int selectedSportId;

	/**
	 * Index of the week-day row that opened the dialog.
	 */
	private int selectedRow;

	/**
	 * Linear search that matches the note field, not the name, against codes such as "walk" and
	 * "rest"; returns null when none matches.
	 */
	private SportsSummary findSportByCode(String code) {
		SportsSummary mSport1 = null;
		for (SportsSummary mSport : (List<SportsSummary>) simpleSports) {
			if (mSport.getNote().equals(code)) {
				mSport1 = mSport;
				break;
			}
		}
		return mSport1;
	}

	/**
	 * Writes the name and tag for an id; when no sport matches, the row keeps its inflated text
	 * and no tag.
	 */
	private void showSportInView(TextView txtSports, String strSportsId) {
		int sportId = Integer.parseInt(strSportsId);
		// mixed sports ids are offset by 1000
		if (sportId > 1000) {
			for (SportsItem item : (List<SportsItem>) mixedSports) {
				if (item.getId() + 1000 == sportId) {
					txtSports.setText(item.getName());
					txtSports.setTag(item.getId() + 1000);
					break;
				}
			}
		} else {
			for (SportsSummary item : (List<SportsSummary>) simpleSports) {
				if (item.getId() == sportId) {
					txtSports.setText(item.getName());
					txtSports.setTag(item.getId());
					break;
				}
			}
		}

	}

	@Override
	protected final int getLayoutId() {
		return R.layout.sports_guide_week_arrange;
	}

	@Override
	protected final void fillReturnBundle(Bundle extras) {
	}

	@Override
	protected final void prepareExit() {
	}

	@Override
	protected final void setupViews() {

		LinearLayout layout = (LinearLayout) this
				.findViewById(R.id.vw_week_sports_arrange);
		String[] weekDays = this.getResources().getStringArray(
				R.array.week_days);
		// Either empty, one id used for every day, or one id per day separated by commas.
		String strWeekSports = getIntent().getExtras().getString("sports");
		sportsRepository = new SportsPlanHelper(this);

		simpleSports = sportsRepository.getSports();
		mixedSports = sportsRepository.getDetails();

		for (int i = 0; i < weekDays.length; i++) {
			LinearLayout layoutItem = (LinearLayout) getLayoutInflater()
					.inflate(
							R.layout.sports_guide_week_arrange_item,
							null);
			// Each row is 48 dp tall, e.g. 96 px at density 2.
			float density = this.getResources().getDisplayMetrics().density;
			layoutItem.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, (int) (48 * density)));
			((TextView) layoutItem.findViewById(R.id.txtWeekDay))
					.setText(weekDays[i]);

			TextView txtSports = ((TextView) layoutItem
					.findViewById(R.id.txtSportsArrange));

			// With no saved arrangement, every day defaults to the sport whose note is walk.
			if (strWeekSports == null || strWeekSports.length() <= 0) {
				SportsSummary walk = this.findSportByCode("walk");
				txtSports.setText(walk.getName());
				txtSports.setTag(walk.getId());
			} else if (strWeekSports.indexOf(",") == -1) {
				showSportInView(txtSports, strWeekSports);
			} else {
				// The comma list is indexed by day, so it needs at least as many entries as there
				// are week days.
				showSportInView(txtSports, strWeekSports.split(",")[i]);
			}
			layout.addView(layoutItem);
		}
	}

	public void btnOK_onClick(View v) {

		LinearLayout layout = (LinearLayout) this
				.findViewById(R.id.vw_week_sports_arrange);

		String sportsRemarks = "";
		// Rows showing the rest sport's name are left out of the remarks.
		SportsSummary restSport = findSportByCode("rest");
		String sportsIds = "";
		for (int i = 0; i < layout.getChildCount(); i++) {
			LinearLayout child = (LinearLayout) layout.getChildAt(i);
			TextView txtSports = (TextView) child
					.findViewById(R.id.txtSportsArrange);
			// Every row adds its tag, e.g. tags 1, 1001 and 3 give "1,1001,3".
			sportsIds += (sportsIds.length() == 0 ? "" : ",")
					+ txtSports.getTag();
			// Each name is added once: wrapping both sides in commas makes a name match only a
			// whole entry, so Walk, Walk, Swim gives "Walk,Swim".
			if (!txtSports.getText().toString().equals(restSport.getName())
					&& ("," + sportsRemarks + ",").indexOf("," + txtSports.getText() + ",") == -1) {
				sportsRemarks += (sportsRemarks.length() == 0 ? "" : ",")
						+ txtSports.getText();
			}
		}

		Intent intent = new Intent();
		intent.putExtra("sportsIds", sportsIds);
		intent.putExtra("sportsRemarks", sportsRemarks);
		// Result code 1 carries sportsIds and sportsRemarks back to the caller.
		setResult(1, intent);
		finish();
	}

	public void btnSelectSports_onClick(View v) {
		selectedSportId = 0;
		LinearLayout layout = (LinearLayout) this
				.findViewById(R.id.vw_week_sports_arrange);
		for (int i = 0; i < layout.getChildCount(); i++) {

			// Finds the row that is the button's grandparent; View keeps Object's hashCode, so
			// this compares identity.
			if (((View) ((View) v.getParent()).getParent()).hashCode() == layout
					.getChildAt(i).hashCode()) {
				selectedRow = i;
				TextView txtSports1 = (TextView) ((View) ((View) v.getParent())
						.getParent()).findViewById(R.id.txtSportsArrange);
				// A row without a tag leaves selectedSportId at 0.
				if (txtSports1.getTag() != null) {
					selectedSportId = Integer.parseInt(txtSports1.getTag()
							.toString());
				}
				break;
			}
		}

		LinearLayout layoutSelect = (LinearLayout) getLayoutInflater().inflate(
				R.layout.sports_guide_select_sports_dialog, null);
		createDialogFromRes(R.string.title_dlg_select_sports,
				layoutSelect);
		// Shows the row's current sport name in the dialog when it had one.
		if (selectedSportId > 0) {
			((TextView) layoutSelect.findViewById(R.id.txtSportsName))
					.setText(sportsRepository
							.findSportByCode(selectedSportId).getName());
		}

		ArrangePlanAdapter adapter = new ArrangePlanAdapter(this, (byte) 0);
		ListView lstSimpleSports = (ListView) layoutSelect
				.findViewById(R.id.lstSimpleSports);

		ListView lstMixedSports = (ListView) layoutSelect
				.findViewById(R.id.lstMixedSports);

		lstSimpleSports.setAdapter(adapter);

		lstSimpleSports.setOnItemClickListener(new NormalSportsClickListener(this, lstSimpleSports, lstMixedSports, layoutSelect));

		lstMixedSports.setAdapter(new ArrangeRecordAdapter(this, (byte) 0));
		lstMixedSports.setOnItemClickListener(new MixedSportsClickListener(this, lstSimpleSports, lstMixedSports, layoutSelect));

		RadioGroup rdoSportsType = (RadioGroup) layoutSelect
				.findViewById(R.id.rdoSportsType);

		rdoSportsType.setOnCheckedChangeListener(new SportsTypeCheckedListener(this, layoutSelect));
		// Mixed ids check the second radio button, so the dialog opens on that type.
		if (selectedSportId > 1000) {
			((RadioButton) rdoSportsType.getChildAt(1)).setChecked(true);
		}

		layoutSelect.findViewById(R.id.btnOK).setOnClickListener(new DialogConfirmClickListener(this));
		layoutSelect.findViewById(R.id.btnCancel).setOnClickListener(new DialogDismissClickListener(this));

	}

	/**
	 * Returns false and shows a toast when nothing is selected; otherwise updates the remembered
	 * row and returns true.
	 */
	public final boolean applySelectedSport() {
		if (selectedSportId == 0) {
			ToastUtil.showToastRes(this, R.string.msg_please_select_sports);
			return false;
		}
		LinearLayout layout = (LinearLayout) this
				.findViewById(R.id.vw_week_sports_arrange);

		LinearLayout lnlSel = (LinearLayout) layout.getChildAt(selectedRow);

		TextView txtSports1 = (TextView) lnlSel
				.findViewById(R.id.txtSportsArrange);

		// Ids below 1000 are searched among plain sports by id; others among mixed sports,
		// comparing item id plus 1000.
		if (selectedSportId < 1000) {
			for (SportsSummary temp : (List<SportsSummary>) simpleSports) {
				if (temp.getId() == selectedSportId) {
					txtSports1.setText(temp.getName());
					break;
				}
			}
		} else {
			for (SportsItem item : (List<SportsItem>) mixedSports) {
				if (item.getId() + 1000 == selectedSportId) {
					txtSports1.setText(item.getName());
					break;
				}
			}
		}
		// The tag is set even if no name matched, so btnOK_onClick returns the selected id.
		txtSports1.setTag(selectedSportId);
		return true;
	}

}
