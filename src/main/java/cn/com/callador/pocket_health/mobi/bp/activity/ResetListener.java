/*
 * On confirm, replays a range selection starting at index 0 through whatever listener the tab view
 * holds; cancel does nothing.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class ResetListener implements DialogCallback {

    final BPTrendReportActivity activity;

    ResetListener(BPTrendReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        activity.tabView.getSelectListener().onRangeSelected(0, -1);
    }

    @Override
    public void onCancel() {

    }
}
