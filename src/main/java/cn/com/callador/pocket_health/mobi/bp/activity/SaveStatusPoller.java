/*
 * Background thread that repeatedly asks by broadcast whether the current blood-pressure record
 * has been saved, until the activity's reportStep leaves 0. It stops silently on forced exit or
 * when no record is held. It sends 11 when local chart data is missing or reportStep ends at 1,
 * and 12 otherwise, including after a timeout.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.content.Intent;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;

final class SaveStatusPoller extends Thread {

    final BPTrendReportActivity activity;

    SaveStatusPoller(BPTrendReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        int times = 0;
        // At most 240 rounds with 125 ms sleeps caps the wait at about 30 seconds.
        while (activity.reportStep == 0 && times < 240) {

            if (activity.forceExit) // 强制退出
                return;

            if (CheckDataHolder.getInstance().getReport() == null
                    || CheckDataHolder.getInstance().getReport().getBpRecord() == null)
                return;

            ChartQueryTask task = new ChartQueryTask(activity, activity.chartType, activity.period, activity.days, activity.beginDate, activity.endDate);
            if (!task.isLocalDataAvailable()) {
                activity.uiHandler.sendEmptyMessage(11);
                return;
            }

            Intent intent = new Intent(activity.getPackageName() + ".QuerySaveStatus");
            intent.putExtra("hashCode", CheckDataHolder.getInstance().getReport().getBpRecord().hashCode());
            activity.sendBroadcast(intent);

            times++;

            try {
                Thread.sleep(125);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (activity.reportStep == 1)
            activity.uiHandler.sendEmptyMessage(11);
        else
            activity.uiHandler.sendEmptyMessage(12);
    }
}
