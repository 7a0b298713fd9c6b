/*
 * Worker thread that shifts the current plan's schedule from the record's execute date by the
 * given days and unit. It works through the local database when CheckDataHolder's age is zero and
 * through sportsService otherwise. Success sends message 2 carrying the day count under "days";
 * any exception sends message 4.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.os.Bundle;
import android.os.Message;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.sports.model.SessionRecord;

final class SaveRecordThread extends Thread
{
	
    public SaveRecordThread(SportsCalendarActivity activity, SessionRecord sessionRecord, int days, int unit)
    {
    	this.activity = activity;
        record = sessionRecord;
        this.days = days;
        this.unit = unit;
    }

    @Override
    public final void run()
    {
        try
        {
            boolean isLocal = CheckDataHolder.getInstance().getAge() == 0;
            if(isLocal)
            {
                // The inner finally closes the helper even when shiftSportsPlan throws, before the
                // outer catch reports the failure.
                DatabaseHelper dbHelper = new DatabaseHelper(activity);
                try {
                    dbHelper.shiftSportsPlan(activity.plan.getId(), record.getExecuteDate(), days, unit);
                } finally {
                    dbHelper.close();
                }
            } else
            {
                activity.sportsService.alterSportsPlanDetailDays(activity.plan.getId(), record.getExecuteDate(), days, unit);
            }
            Message msg = Message.obtain();
            Bundle data = new Bundle();
            // Only the days value goes into the Bundle; unit is not reported back.
            data.putInt("days", days);
            msg.setData(data);
            msg.what = 2;
            activity.handler.sendMessage(msg);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            activity.handler.sendEmptyMessage(4);
        }
    }

    private SessionRecord record;
    private int days;
    private int unit;
    final SportsCalendarActivity activity;
}
