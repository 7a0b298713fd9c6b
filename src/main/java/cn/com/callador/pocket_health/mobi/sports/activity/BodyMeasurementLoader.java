/*
 * Loads the current user's latest height and weight and hands them to SportsGuideMainActivity
 * through its uiHandler. When the CheckDataHolder age is 0 the record comes from the local
 * DatabaseHelper by local user id; otherwise SportsService queries it by remote user id. Success
 * posts message 6 carrying the two floats under "weight" and "height". Any exception, including a
 * null record or user, posts empty message 7 instead.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.os.Bundle;
import android.os.Message;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.sports.service.SportsService;
import cn.com.callador.pocket_health.mobi.user.model.UserSyncInfo;

/**
 * 加载用户档案
 */
final class BodyMeasurementLoader implements Runnable {

    final SportsGuideMainActivity activity;

    private BodyMeasurementLoader(SportsGuideMainActivity activity) {
        this.activity = activity;
    }

    // 供同包类调用的构造方法
    BodyMeasurementLoader(SportsGuideMainActivity activity, byte unused) {
        this(activity);
    }

	@Override
	public final void run() {
        try {
            UserSyncInfo userRecord;
            // 从本地数据库加载档案
            boolean isTemp = CheckDataHolder
                    .getInstance().getAge() == 0;
            if (isTemp) {
                DatabaseHelper db = new DatabaseHelper(activity.getApplicationContext());
                // The helper is closed in finally, so the connection is released even when the
                // lookup throws.
                try {
                    userRecord = db.loadLatestUserHeightWeight(CheckDataHolder
                            .getInstance().getReport().getUser().getId());
                } finally {
                    db.close();
                }
            } else {
                // 从服务器加载用户体检档案
                userRecord = new SportsService()
                        .queryUserHeightAndWeight(CheckDataHolder.getInstance().getReport()
                                .getUser().getRemoteUserId());
            }
            //用户档案加载完毕后，返回
            Message msg = Message.obtain();
            msg.what = 6;
            Bundle bundle = new Bundle();
            // A null record makes this call throw, which ends in message 7.
            bundle.putFloat("weight", userRecord.getWeight());
            bundle.putFloat("height", userRecord.getHeight());
            msg.setData(bundle);
            activity.uiHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            activity.uiHandler.sendEmptyMessage(7);
        }
	}
}
