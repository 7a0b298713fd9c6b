/*
 * Listener that, each time a finger lifts, asks TipSwitcher to show a random tip for its fixed
 * item name in its switcher.
 */
package cn.com.callador.pocket_health.mobi.base_check.report;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextSwitcher;

final class TipTouchListener implements View.OnTouchListener {

    private final TextSwitcher swtTip;

    private final String checkItem;

    final TipSwitcher tipSwitcher;

    TipTouchListener(TipSwitcher tipSwitcher, final TextSwitcher swtTip, final String checkItem) {
        this.tipSwitcher = tipSwitcher;
        this.swtTip = swtTip;
        this.checkItem = checkItem;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            tipSwitcher.showTip(swtTip, checkItem, false);
        }

        // Returns true for every event, so each touch is consumed here, including the ones that
        // are not ACTION_UP.
        return true;
    }
}
