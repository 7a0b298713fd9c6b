/*
 * Runnable that stores one calibration reading in the background and reports the outcome to the
 * init activity's handler. It sends message 1 after a successful save, and message 2 when any
 * value is zero or saving throws.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import cn.com.callador.pocket_health.mobi.bp.calc.BpRecordUtil;

final class SaveRecordTask implements Runnable {

    final BPTrendInitActivity activity;

    private float ptt;
    private float sbp;
    private float dbp;
    private long time;

    public SaveRecordTask(BPTrendInitActivity activity, float ptt, float sbp, float dbp, long time) {
        this.activity = activity;
        this.ptt = ptt;
        this.sbp = sbp;
        this.dbp = dbp;
        this.time = time;
    }

    @Override
    public void run() {
        try {
            // An exact zero in any value is rejected here so that the catch block reports failure.
            if (dbp == 0 || ptt == 0 || sbp == 0)
                throw new Exception("ptt,sbp,dbp must not be zero");
            new BpRecordUtil().saveRecord(activity.getApplicationContext(), ptt, sbp, dbp, time);
            activity.handler.sendEmptyMessage(1);
        } catch (Exception e) {
            e.printStackTrace();
            activity.handler.sendEmptyMessage(2);
        }
    }
}
