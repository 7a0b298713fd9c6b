/*
 * Builds the text of the report message and the parameter map for uploading a measurement. Both
 * read the current report from the CheckDataHolder singleton. buildReportText works in a fixed
 * order: tester, today's date, then each reading only when it is positive, then blood pressure and
 * ECG. Each entry is a label, a value and a "; " separator. buildUploadParams copies Measurement
 * fields under fixed keys and adds the wave text and the remote user id, both taken from that same
 * report.
 */
package cn.com.callador.pocket_health.mobi.base_check.report;

import android.content.Context;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.base_check.model.Measurement;
import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.ecg.model.EcgRecord;
import cn.com.callador.pocket_health.mobi.ecg.report.EcgRemarkBuilder;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class ReportHelper {

    /**
     * Returns the report's getTime() text, or an empty string when it is null, so "waveFormData"
     * never maps to null.
     */
    public static String getWaveFormData() {
        return CheckDataHolder.getInstance().getReport().getTime() == null
                ? ""
                : CheckDataHolder.getInstance().getReport().getTime();
    }

    /**
     * 用于报告短信的内容
     *
     * @param context android.content.Context
     */
    public static String buildReportText(Context context) {
        final StringBuffer remark = new StringBuffer();
        // The tester name is written only for a user whose id is above zero; with no user or an id
        // of 0 the text starts at the date.
        if (CheckDataHolder.getInstance().getReport() != null &&
                CheckDataHolder.getInstance().getReport().getUser() != null && CheckDataHolder.getInstance().getReport().getUser().getId() > 0) {
            remark.append(context.getResources().getString(R.string.lbl_tester));
            remark.append(CheckDataHolder.getInstance().getReport().getUser().getNickName()).append("; ");
        }

        // The pattern comes from a string resource and is applied to the current time, not to a
        // date stored on the record.
        final SimpleDateFormat timeFormatter = new SimpleDateFormat(context.getString(R.string.report_list_date_format));
        remark.append(context.getString(R.string.lbl_cycle_days));
        remark.append(timeFormatter.format(new Date())).append("; ");

        final CheckRecord record = CheckDataHolder.getInstance().getReport();

        // A reading of zero or below leaves out both its label and its value. For example,
        // getRecordType() 97 with name "normal" adds the oxygen label followed by "97%,normal; ".
        if (record.getRecordType() > 0) {
            remark.append(context.getString(R.string.lbl_oxygen2)).append(record.getRecordType()).append("%");

            if (record.getName() != null) {
                remark.append(",").append(record.getName());
            }
            remark.append("; ");
        }

        if (record.getSequence() > 0) {
            remark.append(context.getString(R.string.lbl_heart_rate2)).append(record.getSequence()).append(context.getResources().getString(R.string.heart_rate_chi_unit));

            if (record.getNote() != null) {
                remark.append(",").append(record.getNote());
            }
            remark.append("; ");
        }

        if (record.getScore() > 0f) {
            remark.append(context.getString(R.string.lbl_body_temperature2)).append(record.getScore()).append(context.getResources().getString(R.string.temp_unit));

            if (record.getRemark() != null) {
                remark.append(",").append(record.getRemark());
            }
            remark.append("; ");
        }

        final Record bpRecord = record.getBpRecord();
        if (bpRecord != null) {
            if (bpRecord.getSbp() > 0f && bpRecord.getDbp() > 0f) {
                // The <big> tags are stripped from the label resources because the message is
                // plain text. Values are rounded, so an sbp of 128.6 is written as 129mmHg.
                remark.append(context.getString(R.string.lbl_sbp).replace("<big>", "").replace("</big>", "")).append(Math.round(bpRecord.getSbp())).append("mmHg;");
                remark.append(context.getString(R.string.lbl_dbp).replace("<big>", "").replace("</big>", "")).append(Math.round(bpRecord.getDbp())).append("mmHg;");
                // The level is capped at the last entry, so any higher level reuses the last text.
                // Only the part after the first comma of an entry becomes the evaluation. An entry
                // with no comma is used whole, since indexOf gives -1 and substring(0) keeps
                // everything.
                final String[] levels = context.getResources().getStringArray(R.array.bp_ext_report_levels);
                final String bpResult = levels[Math.min(bpRecord.getLevel(), levels.length - 1)]; //血压等级
                remark.append(context.getResources().getString(R.string.bp_sms_eval)).
                        append(bpResult.substring(bpResult.indexOf(',') + 1)).append("; ");
            }
        }

        final EcgRecord ecgRecord = record.getEcgRecord();
        if (ecgRecord != null) {
            // A null or empty remark falls back to a fixed good-result text, so the ECG section
            // never ends blank. This section is appended last and has no trailing separator.
            String ecgResult = EcgRemarkBuilder.buildRemark(context, ecgRecord, 1, false);
            if (ecgResult == null || ecgResult.length() == 0) {
                ecgResult = context.getResources().getString(R.string.lbl_ecg_good_remark);
            }
            remark.append(context.getResources().getString(R.string.lbl_your_ecg)).append(ecgResult);
        }

        return remark.toString();
    }

    /**
     * Keys are the field names of the upload; checkDate is passed through
     * DatabaseHelper.dateToSeconds before it is stored.
     */
    public static Map buildUploadParams(Measurement measurement) {
        final Map params = new HashMap();
        params.put("localId", measurement.getId());
        params.put("localUserId", measurement.getUserId());
        params.put("checkDate", DatabaseHelper.dateToSeconds(measurement.getCheckDate()));
        params.put("oxygen", measurement.getOxygen());
        params.put("heartRate", measurement.getHeartRate());
        params.put("bodyTemperature", measurement.getBodyTemperature());
        params.put("bpRecordId", measurement.getBpRecordId());
        params.put("ecgRecordId", measurement.getEcgRecordId());
        params.put("healthLevel", measurement.getHealthLevel());
        params.put("oxygenRuleId", measurement.getOxygenRuleId());
        params.put("heartRateRuleId", measurement.getHeartRateRuleId());
        params.put("temperatureRuleId", measurement.getTemperatureRuleId());
        params.put("bpRuleId", measurement.getBpRuleId());
        params.put("ecgRuleId", measurement.getEcgRuleId());
        params.put("waveFormData", getWaveFormData());
        // The holder must already hold a report with a user, because this chain of calls is made
        // without checks.
        params.put("remoteUserId", CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId());
        return params;
    }
}
