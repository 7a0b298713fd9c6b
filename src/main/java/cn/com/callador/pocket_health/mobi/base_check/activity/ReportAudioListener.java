/*
 * On each report tab selection, updates that tab's enabled flag and queues audio for the
 * measurement the tab shows. The tab is found by matching its view tag against label strings; each
 * branch runs only when the report holds a value for it, queues clips through queue and voices
 * numbers through announce. Where a level bar or pie chart exists, its selected level picks the
 * verdict: precision 0 gives the good result, any other a colour-specific clip followed by the
 * report button prompt.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckData;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.base_check.widget.LevelbarView;
import cn.com.callador.pocket_health.mobi.base_check.widget.PieView;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.widget.ItemSelectListener;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 报告页面音频效果
 *
 */
final class ReportAudioListener implements ItemSelectListener {
	private final CheckReportActivity activity;

	ReportAudioListener(CheckReportActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onItemSelect(int index) {
		CheckData val = null;
		boolean un = false;
		// un is true only when the result view has at least one tip; a tab already stored as false
		// stays false, so a cleared tab is never enabled again.
		if (this.activity.checkResultView != null && this.activity.checkResultView.getTips() != null && this.activity.checkResultView.getTips().size() > 0) {
			un = true;
		}
		if (this.activity.tabEnabled.get(index) != null && (Boolean) this.activity.tabEnabled.get(index) == false) {
			un = false;
		}
		this.activity.tabEnabled.put(index, un);
		this.activity.observeSelectedTab();
		// Except on the first tab, the clip still playing stops before this tab's clips are queued.
		if (index > 0) this.activity.stopMusic();

		CheckRecord e = CheckDataHolder.getInstance().getReport();
		// The tab is identified by its tag text, so each tag must equal one of the label strings.
		String s = this.activity.tabPage.getChildAt(index).getTag().toString();
		// Oxygen is voiced from getRecordType as a percentage, e.g. 98 queues the oxygen and
		// percent clips and then announces "98".
		if (s.equals(this.activity.getResources().getString(R.string.lbl_report_oxygen)) && e.getRecordType()>0) {
			this.activity.queue("audios/oxygen");
			this.activity.queue("audios/audio_percent");
			this.activity.announce(e.getRecordType() + "");
			LevelbarView p = (LevelbarView)this.activity.findViewById(R.id.objOxygenChart);
			PieView j = (PieView)this.activity.findViewById(R.id.pieOxygen);
			// The level bar takes precedence over the pie chart when both are present.
			if (p !=null) val = p.getSelectedLevel();
			else if (j !=null) val = j.getSelectedLevel();
			if (val != null) {
				if (val.getPrecision()==0) {
					this.activity.queue("audios/result_good");
				} else {
					// The clip name is built from the level's colour, e.g. colour 23 plays
					// audios/result_23.
					this.activity.queue("audios/result_" + val.getColor());
					this.activity.queue("audios/clouds_report_btn");
				}
			}
		} else if (s.equals(this.activity.getResources().getString(R.string.lbl_report_heart_rate)) && e.getSequence()>0) {
			this.activity.queue("audios/audio_hr");
			this.activity.announce(e.getSequence() + "");
			this.activity.queue("audios/hr_unit");
			LevelbarView p = (LevelbarView)this.activity.findViewById(R.id.objHeartRateChart);
			PieView j = (PieView)this.activity.findViewById(R.id.pieHeartRate);
			if (p !=null) val = p.getSelectedLevel();
			else if (j !=null) val = j.getSelectedLevel();
			if (val != null) {
				if (val.getPrecision()==0) {
					this.activity.queue("audios/result_good");
				} else {
					// Heart rate verdicts group colours: 21 and 24 share result_21, 23 and 27
					// share result_23, any other plays health_level_1, and both the report and
					// sports plan prompts follow.
					if (val.getColor() == 21 || val.getColor() == 24) {
						this.activity.queue("audios/result_21");
					} else if (val.getColor() == 23 || val.getColor() == 27) {
						this.activity.queue("audios/result_23");
					} else {	
						this.activity.queue("audios/health_level_1");
					}
					this.activity.queue("audios/clouds_report_btn");
					this.activity.queue("audios/sports_plan_btn");
				}
			}
		} else if (s.equals(this.activity.getResources().getString(R.string.lbl_report_body_temperature)) && 
				e.getScore()>=36.0f && e.getScore()<=45.0f) {
			this.activity.queue("audios/body_temp");
			this.activity.announce(e.getScore() + "");
			this.activity.queue("audios/body_temp_unit");
			PieView j = (PieView)this.activity.findViewById(R.id.pieTemperature);
			CheckData val2 = null;
			if (j !=null) val2 = j.getSelectedLevel();
			if (val2 != null) {
				if (val2.getPrecision()==0) {
					this.activity.queue("audios/result_good");
				} else {
					this.activity.queue("audios/result_" + val2.getColor());
					this.activity.queue("audios/clouds_report_btn");
				}
			}
		} else if (s.equals(this.activity.getResources().getString(R.string.lbl_report_bp)) && 
				e.getBpRecord()!=null && e.getBpRecord().getSbp()>0.0f && e.getBpRecord().getDbp()>0.0f) {
			this.activity.queue("audios/sbp");
			// Pressures are rounded before announcing, e.g. 119.6 becomes "120".
			this.activity.announce(Math.round(e.getBpRecord().getSbp()) + "");
			this.activity.queue("audios/bp_unit");
			this.activity.queue("audios/dbp");
			this.activity.announce(Math.round(e.getBpRecord().getDbp()) + "");
			this.activity.queue("audios/bp_unit");
			this.activity.queue("audios/bp_range_eva");
			
			// Level 0 plays the low verdict, 1 a good result, 2 good plus the high-side note, and
			// any other level the high verdict with the report prompt.
			if (e.getBpRecord().getLevel()==0) {
				this.activity.queue("audios/bp_lvl_low");
				this.activity.queue("audios/clouds_report_btn");
			} else if (e.getBpRecord().getLevel()==1) {
				this.activity.queue("audios/result_good");
			} else if (e.getBpRecord().getLevel()==2) {
				this.activity.queue("audios/result_good");
				this.activity.queue("audios/bp_on_the_height_side");
			} else {
				this.activity.queue("audios/bp_lvl_height");
				this.activity.queue("audios/clouds_report_btn");
			}
		} else if (s.equals(this.activity.getResources().getString(R.string.lbl_report_ecg)) && e.getEcgRecord()!=null && e.getEcgRecord().getWaveData()!=null) {
			// ECG clips play only when some abnormal count is non-zero; each positive count adds
			// its clip, with fast and slow reusing the heart rate clips result_23 and result_21.
			if (e.getEcgRecord().getLeakCount()!=0 || e.getEcgRecord().getStopCount()!=0 || e.getEcgRecord().getIrregularCount()!=0 
					|| e.getEcgRecord().getFastCount()!=0 || e.getEcgRecord().getSlowCount()!=0) {
				this.activity.queue("audios/ecg_result");
				if (e.getEcgRecord().getLeakCount()>0) this.activity.queue("audios/ecg_result_leak");
				if (e.getEcgRecord().getStopCount()>0) this.activity.queue("audios/ecg_result_stop");
				if (e.getEcgRecord().getIrregularCount()>0) this.activity.queue("audios/ecg_result_irregular");
				if (e.getEcgRecord().getFastCount()>0) this.activity.queue("audios/result_23");
				if (e.getEcgRecord().getSlowCount()>0) this.activity.queue("audios/result_21");
				this.activity.queue("audios/may_be");
				this.activity.queue("audios/clouds_report_btn");
			}
		}
		
		// Every selection is accepted, even one with nothing to play.
		return true;
	}
}
