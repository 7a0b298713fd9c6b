/*
 * Lets the user choose a sport and an exercise mode, then starts HaveSportsActivity with those
 * settings. setupViews loads the current plan and today's task, then fills the mode spinner and
 * the sports list. A list click and the today-task button both end in launchSports. That method
 * checks the minutes or calorie field for the mode, packs the mode, goals, plan id and serialized
 * SportsSummary into a bundle, and navigates. plan and todayRecord are inherited state, read after
 * loadPlan and loadLatestRecord run.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.sports.model.SportsItem;
import cn.com.callador.pocket_health.mobi.sports.model.SportsSummary;
import cn.com.callador.pocket_health.mobi.sports.plan.SportsPlanHelper;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.util.InputValidator;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public class SelectSportsActivity extends SportsGuideActivity {
    SportsPlanHelper sportsDataManager;

    // Starts the sports at the given list position without a plan id
    static void launchSportsFromList(SelectSportsActivity activity, boolean isForPlan, int index) {
        // List launches pass a plan id of -1, while the today-task button passes the real plan id.
        activity.launchSports(isForPlan, -1L, index);
    }

    private void launchSports(boolean isForPlan, long planId, int index) {
        ListView lst = (ListView) findViewById(R.id.lstSports);
        ExtSpinner mode = (ExtSpinner) findViewById(R.id.selSportsMode);
        TextView txtTime = (TextView) findViewById(R.id.txtSportsMinutes);
        TextView txtCalorie = (TextView) findViewById(R.id.txtSportsCalorieGoal);
        // In plan mode the minutes field is overwritten with today's planned minutes before any
        // check.
        if (mode.getSelectedValue().equals("plan")) {
            txtTime.setText("" + todayRecord.getMinutes());
        }
        // Time and oxygen modes need a valid minutes value, calorie mode needs a valid calorie
        // goal, and plan mode skips both checks.
        if ((mode.getSelectedValue().equals("time") || mode.getSelectedValue().equals("oxygen")) && !InputValidator.isNumberInRange(txtTime.getText().toString(), -1, -1)) {
            ToastUtil.showToastRes(this, R.string.msg_please_input_sports_time);
        } else if (mode.getSelectedValue().equals("calorie") && !InputValidator.isNumberInRange(txtCalorie.getText().toString(), -1, -1)) {
            ToastUtil.showToastRes(this, R.string.msg_please_input_sports_calorie);
        } else {
            Bundle data = new Bundle();
            data.putString("sportsMode", mode.getSelectedValue());
            // Minutes and calorie goal are each parsed and passed when they hold a valid number.
            if (InputValidator.isNumberInRange(txtTime.getText().toString(), -1, -1)) {
                data.putInt("sportsMinutes", Integer.parseInt(txtTime.getText().toString()));
            }
            if (InputValidator.isNumberInRange(txtCalorie.getText().toString(), -1, -1)) {
                data.putInt("sportsCalorie", Integer.parseInt(txtCalorie.getText().toString()));
            }
            data.putString("sportsModeRemark", mode.getSelectedEntry());
            data.putBoolean("isForPlan", isForPlan);
            data.putLong("planId", planId);
            // index is a position in the sports list adapter, so the item is read from that
            // adapter.
            SportsSummary sp = (SportsSummary) lst.getAdapter().getItem(index);
            try {
                data.putByteArray("sports", DataSyncTask2.serialize(sp));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            navigate(HaveSportsActivity.class, data, true);
        }


    }

    @Override
    protected final int getLayoutId() {
        return R.layout.sports_guide_select_sports;
    }

    @Override
    protected final void fillReturnBundle(Bundle extras) {
    }

    @Override
    protected final void setupViews() {
        sportsDataManager = new SportsPlanHelper(this);

        initHelpers();

        initSportsList();


        ExtSpinner mode = (ExtSpinner) findViewById(R.id.selSportsMode);
        mode.setEntriesFromResource(R.array.array_sports_mode);
        // The spinner starts on oxygen mode, and the listener is then called once by hand so its
        // setup runs before any user selection.
        mode.selectValue("oxygen");
        SportsSpinnerSelectListener modeListener = new SportsSpinnerSelectListener(this);
        mode.setOnItemSelectedListener(modeListener);
        modeListener.onItemSelected(mode, null, 0, 0);

        ListView lst = (ListView) findViewById(R.id.lstSports);
        lst.setAdapter(new SportsListAdapter(this));
        lst.setOnItemClickListener(new SportsItemClickListener(this));
    }

    public void btnTodayTask_onClick(View v) {
        // The tag holds three lines, plan id, sports id and minutes, as set in initSportsList.
        String[] ss = v.getTag().toString().split("\n");

        TextView txtTime = (TextView) findViewById(R.id.txtSportsMinutes);
        txtTime.setText(ss[2]);

        ListView lst = (ListView) findViewById(R.id.lstSports);
        for (int i = 0; i < lst.getAdapter().getCount(); ++i) {
            SportsSummary sports = (SportsSummary) lst.getAdapter().getItem(i);
            // Matching uses exact classes: a plain SportsSummary matches on its id, a SportsItem
            // on its id plus 1000, so a SportsItem with id 5 matches a task sports id of 1005.
            // Only the first match is launched.
            if (sports.getClass().equals(SportsSummary.class) && sports.getId() == Integer.parseInt(ss[1]) || sports.getClass().equals(SportsItem.class) && (sports.getId() + 1000) == Integer.parseInt(ss[1])) {
                launchSports(true, Long.parseLong(ss[0]), i);
                break;
            }
        }
    }

    /**
     * 读取当前计划与今日任务；有今日任务时显示"今日任务"按钮，其标签为"计划编号\n运动编号\n分钟数"。
     */
    private void initSportsList() {
        loadPlan(CheckDataHolder.getInstance().getSex());
        loadLatestRecord();
        View btnTodayTask = findViewById(R.id.btnTodayTask);
        // The button is shown only when both a plan and today's record exist.
        if (plan != null && todayRecord != null) {
            btnTodayTask.setTag(plan.getId() + "\n" + todayRecord.getSportsId() + "\n" + todayRecord.getMinutes());
            btnTodayTask.setVisibility(View.VISIBLE);
        } else {
            btnTodayTask.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // No messages are handled here.
        return false;
    }
}
