/*
 * Runnable task that saves the activity's sportsRecord. When CheckDataHolder's age is 0 it writes
 * to the local database and then calls SportsService.setRecordValues; otherwise it saves through
 * SportsService. On success it sets the activity result to -1 and sends message 11 with
 * showResultDialog in its bundle. Any exception sends message 12 instead.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.os.Bundle;
import android.os.Message;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;

final class SaveSportsRecordTask implements Runnable
{
    private boolean showResultDialog;

	public SaveSportsRecordTask(HaveSportsActivity ac, boolean showResultDialog)
    {
        activity = ac;
        this.showResultDialog = showResultDialog;
    }

    public final void run()
    {
        // The mode is read before the try, so it stays fixed for the whole save.
        boolean localMode = CheckDataHolder.getInstance().getAge() == 0;

        try
        {
            // A helper is opened only for a local save and is always closed.
            if(localMode) {
                DatabaseHelper dbHelper = new DatabaseHelper(activity.getApplicationContext());
                try {
                    dbHelper.saveSportsRecord(activity.sportsRecord);
                } finally {
                    dbHelper.close();
                }
                // A local save keeps the upload values too; they are synced once the result shows.
                activity.sportsService.setRecordValues(activity.sportsRecord);
            } else
                activity.sportsService.saveSportsRecord(activity.sportsRecord);

            // -1 equals Activity.RESULT_OK, which tells the calling activity that the record was
            // saved.
            activity.setResult(-1);
            Bundle bundle = new Bundle();
            bundle.putBoolean("showResultDialog", showResultDialog);
            // Message.obtain takes a message from the shared pool instead of allocating a new one.
            Message message = Message.obtain();
            message.setData(bundle);
            message.what = 11;
            activity.handler.sendMessage(message);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            activity.handler.sendEmptyMessage(12);
        }
    }

    final HaveSportsActivity activity;
}
