/*
 * Loads the catalog of single sports and the user's mixed sports once, at construction. Before
 * that, the mixed sports defined in XML are synced into the database. Afterwards the class answers
 * lookups against those two lists. Codes below 1000 refer to single sports by id, and codes of
 * 1000 or more refer to mixed sports by id plus 1000. Names are matched against a sport's note,
 * not its name. buildPlanText needs the context kept by the constructor for its string resources.
 */
package cn.com.callador.pocket_health.mobi.sports.plan;

import android.content.Context;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.db.SportsDatabase;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.sports.model.SportsItem;
import cn.com.callador.pocket_health.mobi.sports.model.SportsSummary;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.Iterator;
import java.util.List;

public final class SportsPlanHelper {
	public SportsPlanHelper(Context context, int status) {
		DatabaseHelper dbhelper = new DatabaseHelper(context);
		// 内置组合运动（xml/custom_sports）入库，已有的不重复
		dbhelper.syncMixedSports(SportsXmlLoader.loadSports(context));
		loadData(dbhelper, status);
		dbhelper.close();
		this.context = context;
	}

	public SportsPlanHelper(Context context) {
		DatabaseHelper dbhelper = new DatabaseHelper(context);
		dbhelper.syncMixedSports(SportsXmlLoader.loadSports(context));
		// This overload passes the current report user's id as the value given to listMixedSports.
		loadData(dbhelper, CheckDataHolder.getInstance().getReport()
				.getUser().getId());
		dbhelper.close();
		this.context = context;
	}

	/** 加载运动方案详单数据 */
	private void loadData(DatabaseHelper dbhelper, int status) {
		SportsDatabase database = new SportsDatabase();
		sports = database.querySports();
		database.close();
		// The single-sport list comes from SportsDatabase, which is closed before the mixed list
		// is read. details holds SportsItem entries.
		details = dbhelper.listMixedSports(status);
	}

	/** 通过运动方案中记录的运动CODE查找运动名称 */
	public final SportsSummary findSportByCode(int code) {
		// 小于1000的是默认运动，大于1000-1000为自定义运动
		if (code < 1000) {
			for (SportsSummary sports : (List<SportsSummary>) this.sports) {
				if (sports.getId() == code) {
					return sports;
				}
			}
		} else {
			// Example: code 1005 matches the mixed sport whose id is 5. When nothing matches, the
			// method falls through to null.
			for (SportsItem sports : (List<SportsItem>) this.details) {
				if (sports.getId() + 1000 == code) {
					return sports;
				}
			}
		}
		return null;
	}

	/** 用指定运动编码构建运动方案文本，如：游泳10分钟,休息5分钟 */
	public final String buildPlanText(SportsItem plan,int level,int totalMinutes) {
		StringBuffer buffer = new StringBuffer();
		// types and minutes are parallel comma lists, so minutes needs at least as many entries as
		// types.
		String[] types = plan.getSports().split(",");
		String[] minutes = plan.getMinutes().split(",");
		float total = 0;
		for (int i = 0; i < types.length; i++) {
			if (buffer.length() > 0) {
				buffer.append(",");
			}
			// The entry at position level is wrapped in HTML big/font tags to highlight it. A
			// level outside the list highlights nothing.
			if(level == i){
				buffer.append("<big><font color=#ffc1c5>");
			}

			// Each type is looked up by note and the result is used directly, so every type must
			// name a loaded sport.
			buffer.append(findSportByName(types[i]).getName())
					.append(ChartUtils.stripTrailingZero(minutes[i]))
					.append(context.getResources().getString(R.string.lbl_minutes));
			
			if(level == i){
				buffer.append("</font></big>");
			}
			total += Float.parseFloat(minutes[i]);
		}
		
		if(totalMinutes <=0){
			buffer.append(context.getResources().getString( R.string.sports_repeat));
		}else{
			// This is float division rounded up. Sections of 10 and 5 minutes give a total of 15,
			// so totalMinutes 40 yields 40/15 = 2.67 and a count of 3, which replaces ${N}.
			int count = (int)Math.ceil(totalMinutes/total);
			buffer.append(context.getResources().getString( R.string.sports_repeat_n).replace("${N}", count+""));;
		}
		
		return buffer.toString();
	}

	/**
	 * 通过运动CODE获取该运动的名称, 多个运动以逗号分隔
	 */
	public final String sportNamesFor(String codes) {
		String[] sportArray = codes.split(",");

		StringBuffer result = new StringBuffer();
		for (int i = 0; i < sportArray.length; i++) {
			// Each code must be a plain integer. parseInt throws otherwise, including on the
			// single empty entry that an empty codes string splits into.
			if (Integer.parseInt(sportArray[i]) < 1000) {
				for (SportsSummary summary : (List<SportsSummary>) this.sports) {
					if (summary.getId() == Integer
							.parseInt(sportArray[i])
							&& !"rest".equals(summary.getNote())) {
						// Wrapping both sides in commas makes this test match whole names only, so
						// each name appears once, and a name that is part of a longer one is still
						// added.
						if (("," + result + ",").indexOf("," + summary.getName() + ",") == -1) {
							if (result.length() != 0) {
								result.append(",");
							}
							result.append(summary.getName());
						}
						// The search stops at the first non-rest match. An id matched only by a
						// rest entry adds nothing.
						break;
					}
				}
			}else{
				for(SportsItem item : (List<SportsItem>) this.details){
					if (item.getId() +1000 == Integer.parseInt(sportArray[i])
							&&!"rest".equals(item.getNote())) {
						if (("," + result + ",").indexOf("," + item.getName() + ",") == -1) {
							if (result.length() != 0) {
								result.append(",");
							}
							result.append(item.getName());
						}
						break;

					}
				}
			}
		}
		return result.toString();
	}

	/** 获取所有运动清单 */
	public final List getSports() {
		return this.sports;
	}

	/** 通过运动名称获取运动详单 */
	public final SportsSummary findSportByName(String name) {
		for (Iterator iterator = this.sports.iterator(); iterator.hasNext();) {
			SportsSummary summary = (SportsSummary) iterator.next();
			// This compares the note, not the name, and returns the first match.
			if (summary.getNote().equals(name)) {
				return summary;
			}
		}
		return null;
	}

	public final List getDetails() {
		return this.details;
	}



	private List sports;

	private List details;
	private Context context;
}
