/*
 * Dialog callback that, once the user confirms, runs the color vision activity's home-button
 * handler, passing null for its view.
 */
package cn.com.callador.pocket_health.mobi.color_vision.activity;

import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;

final class HomeButtonListener implements DialogCallback
{
    HomeButtonListener(ColorVisionTestActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onConfirm()
    {
        activity.btnHome_onClick(null);
    }

    /**
     * Cancelling leaves the activity as it is.
     */
    @Override
    public final void onCancel()
    {
    }
    
    final ColorVisionTestActivity activity;
}
