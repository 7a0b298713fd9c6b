/*
 * Fetches the user's latest height and weight into CreateBMIPlanFastActivity.userRecord. The
 * record comes from the local database when the CheckDataHolder age is 0, or from SportsService by
 * remote user id otherwise. messageHandler gets 1 after the field is set and 2 on any exception,
 * and the DatabaseHelper is closed afterwards.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.sports.service.SportsService;

/**
 * 加载计划内容
 */
final class CreateBMIPlanFastLoader implements Runnable {

    final CreateBMIPlanFastActivity activity;

    CreateBMIPlanFastLoader(CreateBMIPlanFastActivity activity) {
        this.activity = activity;
    }

    // 供同包类调用的构造方法
    CreateBMIPlanFastLoader(CreateBMIPlanFastActivity activity, byte unused) {
        this(activity);
    }

	@Override
	public final void run() {
		boolean isTemp = CheckDataHolder.getInstance().getAge() == 0;
        // 打开数据库连接
		DatabaseHelper db = new DatabaseHelper(activity.getApplicationContext());
        SportsService sportsService = new SportsService();

        try {
			if (isTemp) {
                // 加载用户最后提交的体检数据
				activity.userRecord = db.loadLatestUserHeightWeight(CheckDataHolder
                        .getInstance().getReport().getUser().getId());
			} else {
				// 加载服务器保存的用户体检档案
                activity.userRecord = sportsService
                        .queryUserHeightAndWeight(CheckDataHolder
                                    .getInstance().getReport().getUser().getRemoteUserId());
			}
			// userRecord is assigned before this message is sent, so the handler can read it.
			activity.messageHandler.sendEmptyMessage(1);
		} catch (Exception e) {
			e.printStackTrace();
			activity.messageHandler.sendEmptyMessage(2);
		}
        // 关闭数据库连接
        db.close();
	}

}
