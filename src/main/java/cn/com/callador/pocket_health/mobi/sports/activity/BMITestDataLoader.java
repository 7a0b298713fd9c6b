/*
 * Loads the current user's latest height and weight into the BMITestActivity's userInfo field,
 * then reports the outcome through that activity's handler. Message 1 follows a completed load and
 * message 2 follows any exception. An age of 0 in CheckDataHolder selects the local database,
 * keyed by the local user id. Any other age queries SportsService by the remote user id.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.sports.service.SportsService;

final class BMITestDataLoader implements Runnable {
    final BMITestActivity activity;

    BMITestDataLoader(BMITestActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            boolean isAnonymous = CheckDataHolder.getInstance().getAge() == 0;
            // anonymous users are read from the local database, others from the service
            if (isAnonymous) {
                DatabaseHelper dbHelper = new DatabaseHelper(activity.getApplicationContext());
                int status = CheckDataHolder.getInstance().getReport()
                        .getUser().getId();
                // Closing in finally releases the database even when the load throws; that
                // exception still reaches the outer catch and produces message 2.
                try {
                    activity.userInfo = dbHelper.loadLatestUserHeightWeight(status);
                } finally {
                    dbHelper.close();
                }
            } else {
                SportsService ss = new SportsService();
                activity.userInfo = ss.queryUserHeightAndWeight(CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId());
            }
            activity.handler.sendEmptyMessage(1);
        } catch (Exception e) {
            e.printStackTrace();
            activity.handler.sendEmptyMessage(2);
        }
    }
}
