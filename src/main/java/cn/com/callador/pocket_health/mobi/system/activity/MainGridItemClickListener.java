/*
 * Handles taps on the main grid. Empty cells are ignored. While an OTA update is pending, a tap
 * starts it instead. Otherwise the tapped module key is taken from the adapter item, a tick sound
 * is queued, and the module is opened. When the resource flags allow a module check, the key goes
 * through an ActiveModuleQueryThread and a QUERY_MODULES_CMD broadcast; ModulesQueryReceiver feeds
 * the reply back to that thread.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.com.callador.pocket_health.mobi_v2_2.R;

final class MainGridItemClickListener implements AdapterView.OnItemClickListener {
    final MainActivity activity;

    MainGridItemClickListener(MainActivity a) {
        activity = a;
    }

    @Override
    public final void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
        int moduleKey;
        // When the parent is not a GridView, the grid on the currently selected dotted-bar page is
        // used.
        GridView gridView = (parentView instanceof GridView) ? ((GridView) parentView)
                : activity.gridViews[activity.dottedBar.getSelectedIndex()];
        // Null items are cells past the end of gridItems, as returned by MainGridAdapter.getItem.
        if (gridView.getAdapter().getItem(position) == null) {
            return;
        }
        // is ota update?
        if (activity.updateState == 1) {
            // ota update
            activity.otaUpdate();
            return;
        }
        try {
            // The item is the gridItems entry, and index 1 is used as the module key. The key
            // comes from the selected page's grid even when the tapped parent is a different
            // GridView.
            int[] v = (int[]) activity.gridViews[activity.dottedBar.getSelectedIndex()].getAdapter()
                    .getItem(position);
            moduleKey = v[1];
        }
        // without any item checked
        catch (Exception e) {
            return;
        }

        // play sound a tick
        final Intent notification = new Intent(activity.getPackageName() + ".AddMusicQueue");
        notification.putExtra("resId", R.raw.tick_01);
        activity.sendBroadcast(notification);

        // query activeModule

        // only query & generate real modules when supported
        if (activity.getResources().getString(R.string.clouds_data_support).equals("0")
                || !activity.getResources().getString(R.string.check_active_modules).equals("1")) {
            activity.openModule(moduleKey, "all");
            return;
        }

        // Any previous query thread is stopped first, so an older reply or timeout does not open a
        // stale module.
        if (activity.moduleQueryTask != null) {
            activity.moduleQueryTask.setStopped(true);
        }
        activity.moduleQueryTask = new ActiveModuleQueryThread(activity);
        activity.moduleQueryTask.setStopped(false);
        activity.moduleQueryTask.setKey(moduleKey);
        // The thread is started and assigned before the broadcast, so a quick QUERY_MODULES_RESP
        // already finds moduleQueryTask to deliver to.
        activity.moduleQueryTask.start();
        final Intent intent = new Intent(activity.getPackageName() + ".QUERY_MODULES_CMD");
        activity.sendBroadcast(intent);
    }
}
