/*
 * Builds a default sports plan from a bundled template and saves it locally or on the server. The
 * constructor reads the plan type from the parameter map. run fills that same map with user ids, a
 * name, begin and end dates, an alarm time, sports ids and four minute targets. When
 * CheckDataHolder's getAge() is 0, DatabaseHelper saves it; otherwise it is posted to the web_url
 * endpoint. Plan type 2 also saves the map's height and weight. The handler then gets 110, or 112
 * if the save step throws.
 */
package cn.com.callador.pocket_health.mobi.sports.plan;

import android.content.Context;
import android.os.Handler;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.net.ServerApi;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.sports.model.SportsDetail;
import cn.com.callador.pocket_health.mobi.sports.model.SportsSummary;
import cn.com.callador.pocket_health.mobi.sports.service.SportsService;
import cn.com.callador.pocket_health.mobi.user.model.UserSyncInfo;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DefaultPlanCreator extends ServerApi implements Runnable {
    private int planType;
    private Map planParams;
    private Context context;
    private Handler handler;

    /**
     * run fills this same map in place. A map without "planType" throws here, since toString is
     * called on null.
     */
    public DefaultPlanCreator(Context context, Map params,
            Handler handler) {
        planParams = params;
        this.context = context;
        planType = Integer.parseInt(params.get("planType").toString());
        this.handler = handler;
    }

    /**
     * All body and calorie fields start at 0, and only planType carries the given value.
     */
    public static Map createDefaultParams(int planType) {
        HashMap defaultParams = new HashMap();
        defaultParams.put("activityLevel", Integer.valueOf(0));
        defaultParams.put("currentWeight", Integer.valueOf(0));
        defaultParams.put("currentHeight", Integer.valueOf(0));
        defaultParams.put("dailyEatCalories", Integer.valueOf(0));
        defaultParams.put("dailySportsCalories", Integer.valueOf(0));
        defaultParams.put("goalWeight", Integer.valueOf(0));
        defaultParams.put("planType", Integer.valueOf(planType));
        return defaultParams;
    }

    public final void run() {
        SportsPlanHelper helper = new SportsPlanHelper(context);
        boolean localMode = CheckDataHolder.getInstance().getAge() == 0;
        String url = new StringBuilder(String.valueOf(context.getResources().getString(R.string.web_url))).append("/mobiSports.action?method=createSportsPlanDefault").toString();

        planParams.put("remoteUserId", CheckDataHolder
                .getInstance().getReport().getUser().getRemoteUserId());
        planParams.put("localUserId", CheckDataHolder
                .getInstance().getReport().getUser().getId());
        planParams.put("planType", Integer.valueOf(planType));

        // Type 3 reads the "bp" template set and every other type reads the "normal" set. Only the
        // first template is used.
        List plans = SportsXmlLoader.loadPlanTemplates(context,
                planType == 3 ? "bp" : "normal");
        SportsDetail planTemplate = (SportsDetail) plans.get(0);
        String name = planTemplate.getAvatarUrl();

        String[] types = context.getResources().getStringArray(R.array.array_plan_type);
        // Entries look like "type,name", and substring(2) drops a two-character prefix such as
        // "2,". The template name is wrapped as "name(template)" unless it already contains the
        // type name. With type 2, entry "2,Slim" and template "Basic", the plan is "Slim(Basic)".
        for (int i = 0; i < types.length; ++i) {
            if (!(types[i].startsWith(new StringBuilder(String.valueOf(planType)).append(",").toString()))) {
                continue;
            }
            String typeName = types[i].substring(2);
            if (name.indexOf(typeName) != -1) {
                continue;
            }
            name = new StringBuilder(String.valueOf(typeName)).append("(").append(name).append(")").toString();
            break;
        }

        planParams.put("planName", name);

        long beginDate = DatabaseHelper.dateToSeconds(new Date());
        // Rounded down to a multiple of 86400 seconds, the start of a day in that second count.
        beginDate -= (beginDate % 86400L);
        planParams.put("beginDate", Long.valueOf(beginDate));
        // getRank() is the length in days: rank 30 ends 2,592,000 seconds after the begin date.
        planParams.put("endDate", Long.valueOf(beginDate + planTemplate.getRank() * 86400L));

        // A day count given by the caller is kept, while endDate above always follows the rank.
        if(planParams.get("days") == null)
            planParams.put("days",planTemplate.getRank());
        planParams.put("useAlarm",Integer.valueOf(1));

        // alarm at the half hour slot at least 30 minutes from now, in minutes of the day
        Date date = new Date(System.currentTimeMillis() + 1800  * 1000);
        // At 14:50, adding 30 minutes gives 15:20, which is 920 minutes and rounds down to 900, an
        // alarm at 15:00.
        long alarmTime = date.getHours() * 60 + date.getMinutes();
        alarmTime -= (alarmTime % 30L);
        planParams.put("alarmTime",Long.valueOf(alarmTime));
        
        SportsSummary sport;
        String sportsSetting = "";
        // The template's nickname field holds a comma list of sports, each given as a name or as a
        // parenthesised number; 40 and 41 are the codes of '(' and ')'. The found ids are joined
        // by commas in the same order.
        String[] sports = planTemplate.getNickname().split(",");
        for (int j = 0; j < sports.length; ++j) {
            if (sports[j].indexOf(40) == -1) {
                sport = helper.findSportByName(sports[j]);
                sportsSetting = new StringBuilder(String.valueOf(sportsSetting)).append((j == 0) ? "" : ",").append(sport.getId())
				.toString();
                continue;
            }
            // "(n)" refers to the sport with code n + 1000
            int k = sports[j].indexOf(40);
            int m = sports[j].indexOf(41);
            sport = helper.findSportByCode(Integer.parseInt(sports[j].substring(k + 1, m)) + 1000);
            sportsSetting = new StringBuilder(String.valueOf(sportsSetting)).append((j == 0) ? "" : ",").append(sport.getId()).toString();
        }

        planParams.put("sportsSetting", sportsSetting);

        // With getBest() 20 and getStreak() 50, the thirds round to 30 and 40, so minutesSetting
        // is "20,30,40,50".
        int startMinutes = planTemplate.getBest();
        int endMinutes = planTemplate.getStreak();
        int otherMinutes1 = Math.round(startMinutes + (endMinutes - startMinutes) / 3.0F);
        int otherMinutes2 = Math.round((endMinutes - startMinutes) * 2.0F / 3.0F + startMinutes);

        planParams.put("minutesSetting",new StringBuilder(String.valueOf(startMinutes)).append(",").append(otherMinutes1).append(",").append(otherMinutes2).append(",").append(endMinutes).toString());

        planParams.put("status",Integer.valueOf(1));
        planParams.put("createdDate",Long.valueOf(DatabaseHelper.dateToSeconds(new Date())));
       
        try {
        	if (localMode) {
                DatabaseHelper db = new DatabaseHelper(context);
                try {
                db.saveSportsPlanFromMap(planParams);
                if (planType == 2) {
                    UserSyncInfo info = new UserSyncInfo();
                    info.setUserId(CheckDataHolder.getInstance().getReport().getUser().getId());
                    info.setHeight(Float.parseFloat(planParams.get("currentHeight").toString()));
                    info.setWeight(Float.parseFloat(planParams.get("currentWeight").toString()));
                    db.saveUserHeightWeight(info);
                }
                } finally {
                    db.close();
                }
            } else {
                String response = String.valueOf(post(url, planParams));

                // Only the exact string "success" counts. A null response becomes "null" through
                // String.valueOf and fails.
                if (!"success".equals(response))
                    throw new Exception("create default sports plan failed");

                if (planType == 2) {

                    SportsService service = new SportsService();

                    UserSyncInfo info = new UserSyncInfo();
                    // The remote save uses the remote user id, while the local save uses the local
                    // id.
                    info.setUserId(CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId());

                    info.setHeight(Float.parseFloat(planParams.get("currentHeight").toString()));
                    info.setWeight(Float.parseFloat(planParams.get("currentWeight").toString()));
                    service.saveUserBodyParams(info);
                }

            }
            // SportsPlanLoader.handleMessage answers 110 by loading the plan just created.
            handler.sendEmptyMessage(110);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(112);
        }
    }
}
