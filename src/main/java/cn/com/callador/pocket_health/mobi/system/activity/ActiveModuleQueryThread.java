/*
 * Waits in the background for a module list from a broadcast reply and reports the outcome to
 * MainActivity's handler. ModulesQueryReceiver fills the list through setModules while this thread
 * polls it. A reply is sent as message 1, and an early "still waiting" signal is sent as message
 * 3. If no reply comes in time, a list loaded locally by ActiveModuleService is sent as message 2.
 * The module key given through setKey is attached to both messages 1 and 2.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.os.Bundle;
import android.os.Message;

import cn.com.callador.pocket_health.mobi.system.service.ActiveModuleService;

final class ActiveModuleQueryThread extends Thread {
    /**
     * Set from another thread, through setStopped, to end polling without sending any result.
     */
    private boolean stopped;
    private String modules;
    private int key;
    final MainActivity activity;

    ActiveModuleQueryThread(MainActivity a) {
        activity = a;
    }

    public final void setKey(int m) {
        key = m;
    }

    public final void setModules(String module) {
        modules = module;
    }

    public final void setStopped(boolean flag) {
        stopped = flag;
    }

    @Override
    public final void run() {
        int i = 0;
        // The loop runs at most 120 passes of 125 ms each, which is about 15 seconds.
        for (; (stopped == false) && (i < 120); i++) {
            // response arrived: pass it on
            if ((modules != null) && (modules.length() > 0)) {
                final Message m = Message.obtain();
                m.what = 1;
                Bundle b = new Bundle();
                b.putString("modules", modules);
                b.putInt("key", key);
                m.setData(b);
                activity.handler.sendMessage(m);
                break;
            }
            try {
                Thread.sleep(125);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This fires once, after the fifth sleep (about 625 ms), and only if no reply has come
            // yet.
            if (i == 4) {
                activity.handler.sendEmptyMessage(3);
            }
        }
        // i stays below 120 both when a reply was sent and when the thread was stopped, so both
        // cases skip the local fallback.
        if (i != 120) {
            return;
        }
        // timed out: send the locally loaded modules
        modules = ActiveModuleService.loadModules(activity.getApplicationContext());
        final Message m = Message.obtain();
        m.what = 2;
        Bundle b = new Bundle();
        b.putString("modules", modules);
        b.putInt("key", key);
        m.setData(b);
        activity.handler.sendMessage(m);
    }
}
