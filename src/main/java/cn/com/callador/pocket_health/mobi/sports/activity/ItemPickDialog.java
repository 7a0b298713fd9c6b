package cn.com.callador.pocket_health.mobi.sports.activity;

import android.app.Dialog;
import android.content.Context;

import cn.com.callador.pocket_health.mobi.util.OptionDialog;

final class ItemPickDialog extends OptionDialog {
    ItemPickDialog(SportsGuideMainActivity mainActivity, Context context, String labels[], String values[])
    {
    	super(context, labels, values);
        activity = mainActivity;
    }

    /**
     * The dialog is dismissed first. Then the selected value, not its index, goes to onMenuItemSelected.
     */
    @Override
    public final void onOptionSelected(Dialog dialog, String value, int index)
    {
        dialog.dismiss();
        activity.onMenuItemSelected(value);
    }

    final SportsGuideMainActivity activity;
}
