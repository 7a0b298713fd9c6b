/*
 * Blood-pressure calibration helpers built around a native calculator. They derive sbp and dbp
 * from a PTT value using a record's stored parameters, and fill those parameters from a
 * calibration reading. saveRecord builds a Measurement from its arguments and stores it locally.
 * When the held age is nonzero, it then recomputes each record the sync client reports as not
 * initialised, copies a matching row into the displayed record, and hands the results to the
 * client and to two DataSyncTask threads. With age zero it only reclassifies the displayed record.
 */
package cn.com.callador.pocket_health.mobi.bp.calc;

import android.content.Context;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.base_check.protocol.UserDataSync;
import cn.com.callador.pocket_health.mobi.bp.model.Measurement;
import cn.com.callador.pocket_health.mobi.bp.model.Reading;
import cn.com.callador.pocket_health.mobi.bp.service.BPSyncClient;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.signal.jni.NativeFloat;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BpRecordUtil {


    /**
     * Each helper creates its own NativeFloat; this class holds no fields.
     */
    public static float getCalcFactor() {
        NativeFloat calculator = new NativeFloat();
        return calculator.e();
    }

    /**
     * 由PTT计算收缩压
     */
    public static float calcSbp(Measurement record, float ptt) {
        NativeFloat calculator = new NativeFloat();
        return calculator.a(ptt, record.getSbpParam());
    }

    public static float calcDbp(Measurement record, float ptt) {
        NativeFloat calculator = new NativeFloat();
        return calculator.b(ptt, record.getDbpParam());
    }


    /**
     * 补充测量原始数据
     */
    public static void fillMissingValues(Measurement record) {

        NativeFloat calculator = new NativeFloat();

        // A parameter is filled only while still zero and when both the reading and first PTT are
        // nonzero, so existing parameters are never overwritten.
        if (record.getSbpParam() == 0 && record.getSbp() != 0 && record.getFirstPtt() != 0)         // 收缩压原始数据
            record.setSbpParam(calculator.c(record.getSbp(), record.getFirstPtt()));

        if (record.getDbpParam() == 0 && record.getDbp() != 0 && record.getFirstPtt() != 0)         // 舒张压原始数据
            record.setDbpParam(calculator.d(record.getDbp(), record.getFirstPtt()));


    }

    /**
     * 保存记录
     */
    public static void saveRecord(Context context,
                                    float ptt,
                                    float sbp,
                                    float dbp,
                                    long timestamp) {

        BpRangeConfig ranges = new BpRangeConfig(context);

        // uninited is 1 when the held age is zero, which selects the local-only branch below.
        int uninited = CheckDataHolder.getInstance().getAge() == 0 ? 1 : 0;

        Measurement measurement = new Measurement();
        measurement.setSbp(ptt);
        measurement.setDbp(sbp);
        measurement.setFirstPtt(dbp);
        measurement.setCorrectDate(new java.util.Date());
        measurement.setCorrectType(1);
        measurement.setStatus(2);
        // Parameters are filled before saving so that the stored calibration and the later calcSbp
        // and calcDbp calls use them.
        fillMissingValues(measurement); // 补充原始数据
        measurement.setUserId(CheckDataHolder.getInstance().getReport().getUser().getId());

        DatabaseHelper helper = new DatabaseHelper(context);
        helper.saveBpInit(measurement);
        helper.updateBpRecordLevels(measurement, ranges);
        helper.close();

        if (uninited == 0) {
            // From here the measurement carries id 0 and the remote user id, which the query, the
            // calibration upload and the batch all use.
            measurement.setId(0);
            measurement.setUserId(CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId());

            BPSyncClient client = new BPSyncClient();
            List results = client.queryNotInitedBPRecords(measurement.getUserId(),
                    timestamp);
            StringBuffer updateStr = new StringBuffer();

            for (Object o : results) {
                Map m = (Map) o;
                long id = Long.parseLong(m.get("id").toString());
                float ptt1 = Float.parseFloat(m.get("ptt").toString());

                float sbp1 = calcSbp(measurement, ptt1);
                float dbp1 = calcDbp(measurement, ptt1);

                Reading r1 = ranges.findRangeByValue(sbp1, 1);
                Reading r2 = ranges.findRangeByValue(dbp1, 2);
                // Level combines both sides as in showRemarks: the higher of the two, or 0 if
                // either is 0.
                int level = Math.max(r1.getConfidence(), r2.getConfidence());
                if (r1.getConfidence() == 0 || r2.getConfidence() == 0)
                    level = 0;
                // Each line is id,sbp,dbp,sbpLevel,dbpLevel,level,ptt ending in a newline; the
                // same text goes to the batch update and to the updateStr parameter.
                updateStr.append(id)
                        .append(",")
                        .append(sbp1)
                        .append(",")
                        .append(dbp1)
                        .append(",")
                        .append(r1.getConfidence())
                        .append(",")
                        .append(r2.getConfidence())
                        .append(",")
                        .append(level)
                        .append(",")
                        .append(ptt1)
                        .append("\n");

                CheckRecord report = CheckDataHolder.getInstance().getReport();
                if (report != null && report.getBpRecord() != null) {
                    // PTT values are matched at three decimals by scaling by 1000 and rounding, so
                    // 0.2514 and 0.2511 both give 251 and the displayed record takes this row's
                    // new values.
                    int bmi = Math.round(report.getBpRecord().getPtt() * 1000);
                    int xBmi = Math.round(ptt1 * 1000);
                    if (bmi == xBmi) {
                        CheckDataHolder.getInstance().getReport().getBpRecord().setSbp(sbp1); // 更新显示
                        CheckDataHolder.getInstance().getReport().getBpRecord().setDbp(dbp1);
                        CheckDataHolder.getInstance().getReport().getBpRecord().setSbpLevel(r1.getConfidence());
                        CheckDataHolder.getInstance().getReport().getBpRecord().setDbpLevel(r2.getConfidence());
                        CheckDataHolder.getInstance().getReport().getBpRecord().setLevel(level);
                    }
                }
            }

            client.saveCalibration(measurement);
            client.updateBPRecordsBatch(updateStr, measurement.getUserId());

            // 更新血压初始化数据
            Map params = new HashMap();
            params.put("remoteUserId", measurement.getUserId());
            params.put("updateStr", updateStr.toString());
            UserDataSync.addServerIp(context, params);
            String url = context.getString(R.string.ph_debug_url)
                    + "/mobiDataSync.action?method=updateBpRecordsAfterInit";
            // Both uploads run on their own threads, and saveRecord returns without waiting for
            // them.
            Thread t = new Thread(new DataSyncTask(context, params, url));
            t.start();

            // The second upload's parameters come from the sync client, read after saveCalibration
            // and the batch update have run.
            params = client.getValues();
            url = context.getResources().getString(R.string.ph_debug_url)
                    + "/mobiDataSync.action?method=saveBPInit";


            UserDataSync.addServerIp(context, params);
            t = new Thread(new DataSyncTask(context, params, url));
            t.start();
        } else {
            // This branch only reclassifies the displayed record from the passed values; if no
            // report or record is held, nothing more changes.
            CheckRecord report = CheckDataHolder.getInstance().getReport();
            if (report != null && report.getBpRecord() != null) {

                Reading r1 = ranges.findRangeByValue(ptt, 1);
                Reading r2 = ranges.findRangeByValue(sbp, 2);

                int level = Math.max(r1.getConfidence(), r2.getConfidence());

                if (r1.getConfidence() == 0 || r2.getConfidence() == 0)
                    level = 0;

                report.getBpRecord().setSbp(ptt); // 更新显示
                report.getBpRecord().setDbp(sbp);
                report.getBpRecord().setSbpLevel(r1.getConfidence());
                report.getBpRecord().setDbpLevel(r2.getConfidence());
                report.getBpRecord().setLevel(level);
            }
        }
    }
}
