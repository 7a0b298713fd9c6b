/*
 * Receives the package-scoped QUERY_MODULES_RESP broadcast and passes its module string on in two
 * ways. It hands the string to the running ActiveModuleQueryThread, if there is one, and sends it
 * to MainActivity's handler as message 4.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

final class ModulesQueryReceiver extends BroadcastReceiver {
    final MainActivity activity;

    ModulesQueryReceiver(MainActivity a) {
        activity = a;
    }

    @Override
    public void onReceive(Context arg0, Intent intent) {
        if (intent.getAction().equals(activity.getPackageName() + ".QUERY_MODULES_RESP")) {
            final String modules = intent.getStringExtra("modules");

            // notify the thread
            if (activity.moduleQueryTask != null) {
                // This is how the polling thread learns the reply; that thread then sends message
                // 1 together with the module key.
                activity.moduleQueryTask.setModules(modules);
            }

            final Message m = Message.obtain();
            // Message 4 carries only the modules, not the key, and is sent even when no query
            // thread exists.
            m.what = 4;
            Bundle b = new Bundle();
            b.putString("modules", modules);
            m.setData(b);
            activity.handler.sendMessage(m);
        }
    }

}
