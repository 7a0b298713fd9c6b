/*
 * Routes taps on the about-system list by item id: id 10 starts an update check on the owning
 * activity, id 12 requests an OTA update, and any other id does nothing.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.view.View;
import android.widget.AdapterView;

final class AboutSystemItemClickListener implements AdapterView.OnItemClickListener {
    final AboutSystemActivity activity;

    AboutSystemItemClickListener(AboutSystemActivity a) {
        activity = a;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The branch uses the row id rather than the position, so it depends on the adapter giving
        // those rows ids 10 and 12.
        if (id == 10) {
            activity.checkForUpdate();
        } else if (id == 12) {
            activity.requestOtaUpdate();
        }
    }
}
