/*
 * Handles the network settings dialog buttons by reaching into NetworkPrompt's shared fields. The
 * cancel branch is what stops ConnectionWaitTask, which polls promptDialog.
 */
package cn.com.callador.pocket_health.mobi.util;

import android.view.View;

import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 网络设置对话框的按钮：确定 = 打开移动数据并显示等待页；取消 = 关闭对话框，放弃等待中的任务；
 * 无法打开 = 显示手动设置说明页(消息2)。
 */
final class SettingsClickListener implements View.OnClickListener {
    final NetworkPrompt owner;

    SettingsClickListener(NetworkPrompt owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        if (v.getId() == R.id.btnOK) {
            owner.settingsLayout.findViewById(R.id.vw_net_setting1).setVisibility(View.GONE);
            owner.settingsLayout.findViewById(R.id.vw_net_setting2).setVisibility(View.VISIBLE);
            owner.enableMobileData(owner.context);
        } else if (v.getId() == R.id.btnCancel) {
            if (owner.promptDialog != null) {
                owner.promptDialog.dismiss();
            }
            // Set to null after dismissing, so a running ConnectionWaitTask stops at its next
            // check without sending message 2. Pending work is dropped before the callback hears
            // DATA_MODE.
            owner.promptDialog = null;
            owner.pendingCount = 0;
            owner.pendingTasks.clear();
            owner.callback.onResult(NetworkPrompt.DATA_MODE);
        } else {
            owner.handler.sendEmptyMessage(2);
        }
    }
}
