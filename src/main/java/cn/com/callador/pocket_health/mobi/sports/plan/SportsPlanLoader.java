/*
 * Loads the user's current sports plan with today's first session and turns the plan flow's
 * handler messages into screen actions. The constructor checks whether loading is allowed and
 * stores a positive result if not. run then queries the local database or SportsService and sends
 * 105 at start, then 101 for no plan, 102 with the plan data, or 103 on an exception. The static
 * handleMessage answers 101 by offering a default plan, 110 by starting a new loader, 102 by
 * opening a sports screen and 105 by showing the loading view.
 */
package cn.com.callador.pocket_health.mobi.sports.plan;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.sports.activity.HaveSportsActivity;
import cn.com.callador.pocket_health.mobi.sports.activity.SportsGuideMainActivity;
import cn.com.callador.pocket_health.mobi.sports.model.SessionRecord;
import cn.com.callador.pocket_health.mobi.sports.model.SportsSummary;
import cn.com.callador.pocket_health.mobi.sports.model.TrainingPlan;
import cn.com.callador.pocket_health.mobi.sports.service.SportsService;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.system.activity.CustomDialogActivity;
import cn.com.callador.pocket_health.mobi.system.service.ActiveModuleService;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.Date;
import java.util.List;

public final class SportsPlanLoader implements Runnable {
    private Context context;
    private Handler handler;
    private int result;
    private int planId;

    public SportsPlanLoader(Context context, int planId,
            Handler handler) {
        this.context = context;
        this.planId = planId;
        this.handler = handler;

        CheckDataHolder checkData = CheckDataHolder.getInstance();
        // handleMessage later reads getSex() for the plan type name and for the next loader's
        // planId.
        checkData.setSex(planId);
        boolean anonymous = checkData.getReport().getUser().getId() <= 0;

        String activeModules;
        String setting;
        if (anonymous) {
            ToastUtil.showToastResWithDuration(context,
                    R.string.msg_anonymous_cant_have_sports, 0);
            // An anonymous user (id 0 or less) gets a toast and result 104, and the module checks
            // below still run.
            this.result = 104;
        }
        activeModules = ActiveModuleService.loadModules(context);
        setting = context.getResources().getString(R.string.clouds_data_support);
        // These checks apply only when clouds_data_support is not "0" and check_active_modules is
        // "1".
        if (!(setting.equals("0"))) {
            setting = context.getResources().getString(R.string.check_active_modules);
            if (setting.equals("1")) {
                // Wrapping in commas matches whole entries: "diet,sports" becomes ",diet,sports,"
                // and contains ",sports,". The value "all" also counts as active.
                boolean notActive = new String(new StringBuilder(",").append(activeModules)
                        .append(",").toString()).indexOf(",sports,") == -1;
                if ((notActive) && (!("all".equals(activeModules)))) {
                    // Only a CustomDialogActivity sets result 103 and so stops the load. Other
                    // contexts only get a toast.
                    if (!(context instanceof CustomDialogActivity)) {
                        ToastUtil.showToastResWithDuration(
                                context,
                                R.string.msg_modules_not_active, 0);
                    } else {
                        String template = context.getResources().getString(R.string.msg_modules_not_active);
                        String tip = template.replace("${MODULE_NAME}", context
                                .getResources()
                                .getString(R.string.main_grid_item_sports_guide));
                        ((CustomDialogActivity) context)
                                .showTip(tip);
                        if (context instanceof BaseActivity) {
                            ((BaseActivity) context).showContent();
                        }
                        this.result = 103;
                    }
                }
            }
        }
    }

    /**
     * Codes come from run, DefaultPlanCreator and SportsPlanCallback. Any code other than 101,
     * 102, 105 and 110, such as 103 or 112, returns without action.
     */
    public static void handleMessage(Message message,
            BaseActivity activity,
            Handler handler) {
        String typeName;
        String[] planTypes;
        if (message.what == 101) {

            String str = activity.getResources().getString(R.string.msg_no_sports_plan);
            planTypes = activity.getResources().getStringArray(R.array.array_plan_type);

            for (int i = 0; i < planTypes.length; ++i) {
                if (!(planTypes[i].startsWith(new StringBuilder(String.valueOf(CheckDataHolder.getInstance().getSex())).append(",").toString())))
                    continue;
                // 44 is the code of ',', so the text after the first comma of the matching
                // "type,name" entry fills ${SPORTS_TYPE}.
                typeName = planTypes[i].substring(planTypes[i].indexOf(44) + 1);
                str = str.replace("${SPORTS_TYPE}", typeName);
            }

            // Confirming runs SportsPlanCallback, which creates a default plan, and its success
            // code 110 comes back here to reload.
            activity.showMessage(str, 12, new SportsPlanCallback(
                    handler, activity));
        } else {

            if (message.what == 110) {
                activity.showLoading();
                // The new loader uses the same getSex() value as its planId to read the plan
                // again.
                new Thread(new SportsPlanLoader(activity, CheckDataHolder.getInstance().getSex(), handler)).start();
                
            } else {
                SportsPlanHelper helper = null;
                Bundle bundle = null;

                if (message.what == 102) {
                    activity.showContent();
                    // Only a signed-in user (id above 0) is sent on to a sports screen.
                    if (CheckDataHolder.getInstance().getReport().getUser().getId() > 0) {
                        helper = new SportsPlanHelper(activity);


                        bundle = new Bundle();

                        bundle.putString("sportsMode", "plan");
                        // Without a session for today these keys are absent, and Bundle's getters
                        // give 0 for minutes, sportsId and detailId.
                        bundle.putInt("sportsMinutes", message
                                .getData().getInt("minutes"));
                        int j = Math
                                .round(message.getData().getFloat(
                                        "dailySportsCalories"));
                        bundle.putInt("sportsCalorie", j);
                        bundle.putString("sportsModeRemark",
                                message.getData().getString("planName"));
                        bundle.putBoolean("isForPlan", true);
                        bundle.putLong("planId", message.getData()
                                .getLong("planId"));
                        bundle.putBoolean("blinkTodayTaskFlag", true);

                        SportsSummary sport = helper
                                .findSportByCode(message.getData().getInt(
                                        "sportsId"));
                        // A rest day, or no session at all (detailId 0), opens the general guide.
                        // Otherwise HaveSportsActivity gets the serialised sport.
                        if (((sport != null)
                                && (sport.getNote() != null) && (sport
                                .getNote().equals("rest")))
                                || (message.getData().getLong("detailId") == 0L)) {
                            activity.navigate(
                                    SportsGuideMainActivity.class,
                                    bundle);
                        } else {
                            // If serialising fails, the error is printed and HaveSportsActivity
                            // still opens, without the "sports" entry.
                            try {
                                bundle.putByteArray(
                                        "sports",
                                        DataSyncTask2
                                                .serialize(sport));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            activity.navigate(HaveSportsActivity.class,
                                    bundle);
                        }
                    }
                } else {

                    if (message.what != 105)
                        return;

                    // 105 comes from run and from SportsPlanCallback, and each time the loading
                    // text is reset to the common message.
                    TextView loadingText = (TextView) activity
                            .findViewById(R.id.txtLoading);
                    loadingText
                            .setText(R.string.common_loading);
                    activity.showLoading();
                }
            }
        }
        return;
    }

    public final void run() {
        // A positive result from the constructor (104 or 103) stops the load before any message is
        // sent.
        if (this.result > 0)
            return;
        this.handler.sendEmptyMessage(105);
        SessionRecord detail = null;
        try {
            Date today = new Date();
            // Clears hour, minute and second so today's sessions are asked for from local
            // midnight.
            today.setHours(0);
            today.setMinutes(0);
            today.setSeconds(0);

            TrainingPlan plan = null;
            // When getAge() is 0 the plan comes from the local database by local user id;
            // otherwise it comes from SportsService by remote user id.
            if (CheckDataHolder.getInstance().getAge() == 0) {
                @SuppressWarnings("resource")
                DatabaseHelper membersClientImpl = new DatabaseHelper(
                        this.context);

                try {
                    plan = membersClientImpl.findLatestSportsPlan(CheckDataHolder.getInstance().getReport().getUser()
                            .getId(),planId);

                    if (plan != null) {
                        List details = membersClientImpl.listSportsPlanDetails(
                                today, plan.getId());
                        // Only the first of today's sessions is used, and a null or empty list
                        // leaves detail null.
                        if ((details != null) && (details.size() >= 1)) {
                            detail = (SessionRecord) details
                                    .get(0);
                        }
                    }
                } finally {
                    // The database is closed even when a query throws, and that exception then
                    // reaches the outer catch and sends 103.
                    membersClientImpl.close();
                }
            } else {

                    SportsService service = new SportsService();

                plan = service
                    .queryCurrentSportsPlan(CheckDataHolder.getInstance().getReport()
                                    .getUser().getRemoteUserId(),
                            planId);
                if (plan != null) {
                	List details = service.querySportsDetails(today, plan.getId(),
                            "");
                    if ((details != null) && (details.size() >= 1)) {
                        detail = (SessionRecord) details
                                .get(0);
                    }
                }
            }
            
            // No plan is not an error: 101 makes handleMessage offer a default plan.
            if (plan == null) {
            	this.handler.sendEmptyMessage(101);
            } else {
                Message message = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putLong("planId", plan.getId());
                bundle.putString("planName",
                        plan.getPlanName());
                // Session fields are added only when today has a session, and handleMessage reads
                // a missing detailId as 0.
                if (detail != null) {
                    bundle.putLong("detailId", detail.getId());
                    bundle
                            .putInt("minutes", detail.getMinutes());
                    bundle.putInt("sportsId", detail.getSportsId());
                }
                bundle.putFloat("dailySportsCalories",plan.getDailySportsCalories());
                message.setData(bundle);
                message.what = 102;
                this.handler.sendMessage(message);
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            // handleMessage takes no action on 103.
            this.handler.sendEmptyMessage(103);
        }
    }
}
