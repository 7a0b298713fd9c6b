/*
 * Lets the user pick foods with gram amounts, shows their summed calories against a target passed
 * in as the float extra max_calories, and saves, loads or auto-generates named food plans. All
 * data work follows one pattern: a Runnable is queued on the NetworkPrompt, checkNetwork is
 * called, and onResult with id 8 starts the next queued task on a new thread. handleMessage then
 * reacts by message number, reading results from dataMap. The chosen foods live in selectedFoods
 * as maps with id, foodName, calories, gram, selected_gram and total_calories. Dialog ids 1, 2 and
 * 3 cover add/edit, save and select-plan, and each dialog's root view field exists only after
 * showDialog has created it.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.clouds_report.widget.LetterIndexView;
import cn.com.callador.pocket_health.mobi.db.FoodDatabase;
import cn.com.callador.pocket_health.mobi.sports.model.BodyMeasure;
import cn.com.callador.pocket_health.mobi.sports.model.ExerciseCounters;
import cn.com.callador.pocket_health.mobi.sports.model.NamedIndex;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi.util.JsonMapper;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.CommonTabPage;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Acts as its own Handler.Callback for the numbered messages below and as the TaskCallback passed
 * to every checkNetwork call.
 */
public class FoodCalorieActivity extends BaseActivity implements
		Handler.Callback, TaskCallback {

	// -----------------------------------------------------------
	// 全局变量
	LinearLayout addFoodDialog; // 添加食物对话框
	private LinearLayout savePlanDialog; // 保存饮食方案对话框
	private LinearLayout selectPlanDialog; // 选择饮食方案对话框
	/**
	 * Created in setupViews with this activity as callback, so its messages reach handleMessage;
	 * the activity also posts message 1 through it itself.
	 */
	Handler handler ; // 处理线程消息
	/**
	 * Name of the plan last loaded or saved; it prefills the save dialog and is reset to null by
	 * auto-generation and by message 6.
	 */
	String planName; // 饮食方案名称
	Dialog foodPlanDialog; // 欢迎对话框
	
	/**
	 * The spinner most recently passed to initPlanSpinner, either the welcome dialog's or the
	 * select-plan dialog's; updatePlanList fills whichever one it is.
	 */
	private ExtSpinner planSpinner; // 方案
	NetworkPrompt taskRunner; // 等待、提示工具类
	/**
	 * Backs the selected-food adapter directly, so it is only ever changed in place (clear, add,
	 * remove) and never reassigned; a new list would leave the screen showing the old data.
	 */
	private List selectedFoods = new ArrayList(); // 存放手动选择的食物
	/**
	 * Created in setupViews before the first task is queued; handleMessage reads food_types, foods
	 * and food_plans from it, and generateFoodPlan reads food_temps.
	 */
	Map dataMap; // 各个子线程加载到的数据
	
	// -----------------------------------------------------------
	// 用户自己添加的饮食方案
	// -----------------------------------------------------------
	private void initPlanSpinner(ExtSpinner planSpinner) {
		// The spinner is stored first because the plans arrive later, through message 5 and
		// updatePlanList.
		this.planSpinner = planSpinner;

		// The task is queued before checkNetwork, which leads to onResult, where the queue
		// is drained.
		taskRunner.addPendingTask(new LoadFoodPlansTask(this));
		taskRunner.checkNetwork(this, this, R.raw.net_conn_prompt_query);
	}

	// -----------------------------------------------------------
	// 点击字母后定位到首字母不小于该字母的第一个食物
	// -----------------------------------------------------------
	static void scrollToLetter(FoodCalorieActivity activity, int letterIndex) {
		// Walks the current food list in adapter order and selects the first row whose letters
		// value starts, ignoring case, at or after the chosen letter. Index 2 means 'C', so with
		// rows apple, banana, cherry, row 2 is selected. When no row qualifies, the selection is
		// left as it is.
		ListView foodList = (ListView) activity.findViewById(R.id.lstFood);
		SimpleAdapter adapter = (SimpleAdapter) foodList.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((Map) adapter.getItem(i)).get("letters").toString()
					.toUpperCase().charAt(0) >= letterIndex + 'A') {
				foodList.setSelection(i);
				break;
			}
		}
	}

	// -----------------------------------------------------------
	// 通过字母或搜索相应食物分类后食物列表
	// -----------------------------------------------------------
	private void showFoodList(List foods) {
		// 加载到列表
		List foodsList = new ArrayList();
		// Each BodyMeasure serves as a food: level is the id, label the name and unit the index
		// letters.
		for (BodyMeasure f : (List<BodyMeasure>) foods) {
			Map m = new HashMap();
			m.put("id", f.getLevel());
			m.put("foodName", f.getLabel());
			// Calories in the reference weight stored under "gram".
			m.put("calories", f.getWeight());
			m.put("gram", f.getHeight());
			m.put("letters", f.getUnit());
			// weight / height * 1000, rounded and divided by 10, gives calories per 100 g to one
			// decimal: 30 calories in 70 g is 428.57, rounded to 429, shown as 42.9.
			m.put("remark", ChartUtils.floatToString(
					Math.round(f.getWeight() / f.getHeight() * 1000) / 10f)
					+ getResources().getString(R.string.lbl_calorie_per_100));
			foodsList.add(m);
		}
		ListView foodList = (ListView) findViewById(R.id.lstFood);
		// A new adapter is set on every call, but the block below runs only while no click
		// listener is set, so the welcome dialog is built only on the first load.
		foodList.setAdapter(new FoodLetterAdapter(this, this,
				foodsList, new String[] { "foodName", "remark" }, new int[] {
						R.id.txtFoodName, R.id.txtFoodCalories }));
		// 食物选择
		if (foodList.getOnItemClickListener() == null) {
			// 每个条目点击弹出填写克数窗口
			foodList.setOnItemClickListener(new FoodCalorieItemSelectListener(this));

			// 欢迎对话框中载入饮食方案
			LinearLayout welcomeDialog = (LinearLayout) getLayoutInflater()
					.inflate(R.layout.food_calorie_welcome_dialog, null);
			// Kept as selectPlanDialog so updatePlanList can set this dialog's radio buttons once
			// plans arrive; opening dialog 3 later replaces this reference.
			this.selectPlanDialog = welcomeDialog;

			foodPlanDialog = createDialogFromRes(R.string.title_food_welcome_dialog, welcomeDialog);

			ExtSpinner spnPlan = (ExtSpinner) welcomeDialog
					.findViewById(R.id.selFoodPlan);
			// Starts loading the saved plans; they fill this spinner via message 5.
			initPlanSpinner(spnPlan);

			// 单选按钮监听
			RadioButton radio1 = (RadioButton) welcomeDialog
					.findViewById(R.id.radio1);
			RadioButton radio2 = (RadioButton) welcomeDialog
					.findViewById(R.id.radio2);
			RadioGroup rdoMode = (RadioGroup) radio1.getParent();
			// The listener is attached before radio1 is checked, so it also receives the default
			// choice.
			rdoMode.setOnCheckedChangeListener(new FoodPlanRadioListener(this,welcomeDialog));
			// 默认选择
			radio1.setChecked(true);

			// 按钮事件
			welcomeDialog.findViewById(R.id.btnOK).setOnClickListener(
					new FoodPlanConfirmListener(this,welcomeDialog));
			welcomeDialog.findViewById(R.id.btnCancel).setOnClickListener(
					new FoodPlanDialogDismissListener(this));
		}
	}

	// -----------------------------------------------------------
	// 根据多餐计划自动随机生成饮食方案
	// -----------------------------------------------------------
	private void generateFoodPlan(boolean auto) {
		// 选择方案中的食物
		FoodDatabase fdb = new FoodDatabase();

		// 按组从临时饮食计划中随机取出食物
		List tempPlan = (List) dataMap.get("food_temps");
		List foodByGroup = new ArrayList(); // 当前组的食物
		List foodForGen = new ArrayList(); // 自动生成饮食方案

		int currentDegree = 0;
		StringBuffer sb = new StringBuffer();
		// Entries are grouped by runs of equal getCalories(); when the value changes, the group
		// collected so far is sampled and cleared, and the current entry starts the next group.
		// With 21, 21, 22, 22, 22: i = 0 samples nothing, i = 2 picks 1 of the first two, and the
		// last entry picks 2 of the last three.
		for (int i = 0; i < tempPlan.size(); i++) {
			ExerciseCounters item = (ExerciseCounters) tempPlan.get(i);
			if (currentDegree != item.getCalories() || i == tempPlan.size() - 1) {
				// 生成随机餐
				if (i == tempPlan.size() - 1){
					// The last entry joins the group before sampling, because the loop ends before
					// it could open a group of its own.
					foodByGroup.add(item); // 最后一个那个
				}
				// The number of picks is the last digit of the previous entry's getCalories(): 21
				// gives 1, 22 gives 2. It is 0 when i is 0 or 1.
				int sameItems = i > 1 ? (((ExerciseCounters)tempPlan.get(i-1)).getCalories() % 10) : 0;
				int j = 0;
				// A pick whose getSteps() equals one of the last sameItems picks is retried
				// without counting, so each group yields distinct foods. The index is a random int
				// below 65536 taken modulo the group size.
				while (j < sameItems) {
					// 产生组内随机食物
					ExerciseCounters randomItem = ( ExerciseCounters ) foodByGroup.get((int)(1024*64*Math.random())%foodByGroup.size());
					// 之前已经存在则忽略
					boolean exist = false;
					for(int k = 0 ; k < sameItems ; k ++){
						// 已经存在，忽略下次循环
						if( foodForGen.size() - k - 1 >= 0 && randomItem.getSteps() == ((ExerciseCounters)foodForGen.get(foodForGen.size() - k - 1)).getSteps()){
							exist = true;
							break;
						}
					}
					if(exist){
						continue;
					}else{
						j++;
						foodForGen.add(randomItem);
					}

					if (sb.length() > 0)
						sb.append(",");
					// getDuration() is the food id; the comma list feeds the single database query
					// below.
					sb.append(randomItem.getDuration());
				}
				currentDegree = item.getCalories();
				foodByGroup.clear();
			}
				
			foodByGroup.add(item);
		}

		// 目标热量
		float calories = getIntent().getFloatExtra("max_calories", 0);
		List foodItems = fdb.queryFoodsByIds(sb.toString());

		float totalCalories = 0;
		// getGoal() is each pick's planned grams; matched to its food by id, each pick's calories
		// are added to the plan total.
		for (ExerciseCounters foodIndex : (List<ExerciseCounters>) foodForGen) {
			for (BodyMeasure food : (List<BodyMeasure>) foodItems) {
				if (food.getLevel() == foodIndex.getDuration()) {
					// getWeight() is the calories in getHeight() grams, so goal grams times
					// weight / height gives this food's calories.
					totalCalories += foodIndex.getGoal()
							* food.getWeight() / food.getHeight();
				}
			}
		}
		// A missing or zero target falls back to the plan's own total, which makes the scale
		// factor below exactly 1.
		if (calories == 0) {
			calories = totalCalories;
		}

		// 自动为用户选择食物
		selectedFoods.clear();
		// Same id matching as above, filling the selection in place with one map per pick in the
		// key layout btnDlgOK_onClick also uses.
		for (ExerciseCounters foodIndex : (List<ExerciseCounters>) foodForGen) {
			for (BodyMeasure food : (List<BodyMeasure>) foodItems) {
				if (food.getLevel() == foodIndex.getDuration()) {
					Map m = new HashMap();
					m.put("id", food.getLevel());
					m.put("foodName", food.getLabel());
					m.put("calories", food.getWeight());
					m.put("gram", food.getHeight());
					// 换算分量
					int value = (int) (foodIndex.getGoal() * calories / totalCalories);
					// Grams are scaled by target / total and truncated: 200 g with a target of
					// 1800 and a plan total of 1200 becomes 300 g, which at 52 calories per 100 g
					// gives total_calories 156.
					m.put("selected_gram", value);
					m.put("total_calories", ChartUtils.floatToString(Math
							.round(value * food.getWeight()
									/ food.getHeight() * 100) / 100f));
					selectedFoods.add(m);
				}
			}
		}
		fdb.close();
		refreshSelectedList();
		updateTotalCalories();
		((CommonTabPage) findViewById(R.id.vw_tab_page)).selectTab(1);
		// 提示
		if (auto){
			showTipRes(R.string.msg_food_plan_auto_generated);
		}
	}

	// -----------------------------------------------------------
	// 弹出添加食物对话框
	// -----------------------------------------------------------
	static void showAddFoodDialog(FoodCalorieActivity activity, int position) {
		Map foodInfo = (Map) ((ListView) activity.findViewById(R.id.lstFood))
				.getAdapter().getItem(position);
		String foodName = foodInfo.get("foodName").toString();
		// showDialog must come first: on the first call it runs onCreateDialog, which sets
		// addFoodDialog.
		activity.showDialog(1);
		((TextView) activity.addFoodDialog.findViewById(R.id.txtFoodName))
				.setText(foodName);
		// Only Add is shown, so btnDlgOK_onClick adds the typed grams to any amount already
		// selected for this food.
		activity.addFoodDialog.findViewById(R.id.btnFoodAdd).setVisibility(View.VISIBLE);
		activity.addFoodDialog.findViewById(R.id.btnFoodEdit).setVisibility(View.GONE);
		activity.addFoodDialog.findViewById(R.id.btnFoodDelete).setVisibility(View.GONE);
		// The tag carries the row map to btnDlgOK_onClick and btnDlgDelete_onClick.
		activity.addFoodDialog.setTag(foodInfo);
	}

	// -----------------------------------------------------------
	// 更新饮食方案列表
	// -----------------------------------------------------------
	private void updatePlanList(List plans) {
		String[] planNames = new String[plans.size()];
		String[] foods = new String[plans.size()];
		for (int i = 0; i < planNames.length; i++) {
			planNames[i] = ((Map) plans.get(i)).get("planName").toString();
			foods[i] = ((Map) plans.get(i)).get("foodsMap").toString();
		}
		// Values are each plan's foodsMap text, which btnDlgSelectPlan_onClick later parses as
		// JSON; entries are the plan names.
		planSpinner.setEntries(foods, planNames);
		if (planNames.length > 0) {
			planSpinner.setSelection(0);
		}

		// 如果已经打开手动选择的，选择适当的默认项
		if (selectPlanDialog != null) {
			RadioButton radio1 = (RadioButton) selectPlanDialog
					.findViewById(R.id.radio1);
			RadioButton radio2 = (RadioButton) selectPlanDialog
					.findViewById(R.id.radio2);
			// With no plans the first radio button is checked, otherwise the second; a missing
			// radio1 also leads to the second.
			if (radio1 != null
					&& planSpinner.getAdapter().getCount() == 0) {
				radio1.setChecked(true);
			} else {
				if (radio2 != null) {
					radio2.setChecked(true);
				}
			}
		}
	}

	// -----------------------------------------------------------
	// 弹出修改已选食物对话框
	// -----------------------------------------------------------
	static void showEditFoodDialog(FoodCalorieActivity activity, int position) {
		Map foodInfo = (Map) ((ListView) activity.findViewById(R.id.lstSelectedFood))
				.getAdapter().getItem(position);
		String foodName = foodInfo.get("foodName").toString();
		activity.showDialog(1);
		((TextView) activity.addFoodDialog.findViewById(R.id.txtFoodName))
				.setText(foodName);
		((TextView) activity.addFoodDialog.findViewById(R.id.txtFoodGram))
				.setText(foodInfo.get("selected_gram").toString());
		// Edit and Delete replace Add, so btnDlgOK_onClick overwrites the amount instead of adding
		// to it; the field is prefilled with the current grams.
		activity.addFoodDialog.findViewById(R.id.btnFoodAdd).setVisibility(View.GONE);
		activity.addFoodDialog.findViewById(R.id.btnFoodEdit).setVisibility(View.VISIBLE);
		activity.addFoodDialog.findViewById(R.id.btnFoodDelete).setVisibility(View.VISIBLE);
		activity.addFoodDialog.setTag(foodInfo);
	}

	// -----------------------------------------------------------
	// 更新已选择饮食列表
	// -----------------------------------------------------------
	private void refreshSelectedList() {
		ListView lstSelected = (ListView) findViewById(R.id.lstSelectedFood);
		// The adapter is built once over selectedFoods itself, so later changes only need
		// notifyDataSetChanged.
		if (lstSelected.getAdapter() == null) {
			lstSelected.setAdapter(new SimpleAdapter(this, selectedFoods,
					R.layout.food_calorie_selected_item, new String[] {
							"foodName", "selected_gram", "total_calories" },
					new int[] { R.id.txtFoodName, R.id.txtFoodGram,
							R.id.txtFoodCalories }));
			lstSelected
					.setOnItemClickListener( new FoodCalorieRecordClickListener(this));
		} else {
			((SimpleAdapter) lstSelected.getAdapter()).notifyDataSetChanged();
		}
	}

	// -----------------------------------------------------------
	// 加载所选分类的食物
	// -----------------------------------------------------------
	static void loadFoodsOfSelectedType(FoodCalorieActivity activity) {
		// The spinner values are the type indexes stored as strings for message 2, so parseInt
		// recovers the index.
		int foodType = Integer.parseInt(((ExtSpinner) activity
				.findViewById(R.id.selFoodType)).getSelectedValue());
		activity.taskRunner.addPendingTask(new LoadFoodsTask(activity, foodType));
		activity.taskRunner.checkNetwork(activity, activity, R.raw.net_conn_prompt_query);
	}

	// -----------------------------------------------------------
	// 更新列表下方的饮食摄取总数
	// -----------------------------------------------------------
	private void updateTotalCalories() {
		float totalCalories = 0;
		// Sums the total_calories strings of every selected food; the display rounds the sum to a
		// whole number.
		for (Map m : (List<Map>) selectedFoods) {
			totalCalories += Float
					.parseFloat(m.get("total_calories").toString());
		}
		TextView txtTotal = (TextView) findViewById(R.id.txtTotalCalories);
		txtTotal.setText(Html.fromHtml("<big>"
				+ ChartUtils.floatToString((float) Math.round(totalCalories))
				+ "</big>"));

		// 是否有相应的颜色提示
		float expectation = getIntent().getExtras().getFloat("max_calories");
		// Green only within 5% of a positive target: for 2000, totals from 1900 to 2100. With no
		// target the color is left unchanged.
		if (expectation > 0) {
			if (totalCalories >= expectation * 0.95f
					&& totalCalories <= expectation * 1.05f) {
				txtTotal.setTextColor(getResources()
						.getColor(R.color.good_color));
			} else {
				txtTotal.setTextColor(getResources()
						.getColor(R.color.red_color));
			}
		}
	}

	// 自动生成饮食方案并提示
	static void autoGenerateFoodPlan(FoodCalorieActivity activity) {
		// Static, package-visible entry to the private generateFoodPlan, with the tip shown.
		activity.generateFoodPlan(true);
	}

	// 提示没有饮食方案
	static void showNoFoodPlanMessage(FoodCalorieActivity activity) {
		ToastUtil.showToastRes(activity, R.string.msg_no_food_plan);
	}

	// -----------------------------------------------------------
	// 初始化方法
	// -----------------------------------------------------------
	@Override
	protected final void fillReturnBundle(Bundle bundle) {
		// nothing
	}

	@Override
	protected final void prepareExit() {
		// nothing
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.food_calorie;
	}

	@Override
	protected final void setupViews() {
		// The handler and task runner are created first, since the code below and every later task
		// use them.
		handler = new Handler(this); // 处理线程消息
		taskRunner = new NetworkPrompt(); // 等待、提示工具类

		// 标签页
		CommonTabPage tabPage = (CommonTabPage) findViewById(R.id.vw_tab_page);
		FrameLayout tabFrame = (FrameLayout) findViewById(R.id.vw_food_calorie_frame);
		tabPage.setTabs(new String[] {
				getResources().getString(R.string.tab_food_all),
				getResources().getString(R.string.tab_food_selected) },
				new float[] { 0.48f, 0.48f }, tabFrame);
		tabPage.selectTab(0);

		// 建议摄取量
		TextView expectation = (TextView) findViewById(R.id.txtSuggestedCalories);
		float caloriesExpected = getIntent().getExtras().getFloat("max_calories");
		// A zero or missing target hides the whole suggestion row, two levels above the text view.
		if (caloriesExpected == 0) {
			((View) expectation.getParent().getParent())
					.setVisibility(View.GONE);
		} else {
			expectation.setText(ChartUtils
					.floatToString(Math.round(caloriesExpected * 100) / 100f));
		}

		// 点击字母定位食物
		((LetterIndexView) findViewById(R.id.vw_letter_index)).setIndexListener((new FoodCalorieCallback(this))) ;

		dataMap = new HashMap();

		// 加载食物分类等数据
		taskRunner.addPendingTask(new FoodDataLoader(this));
		taskRunner.checkNetwork(this, this, R.raw.net_conn_prompt_query);
	}

	// -----------------------------------------------------------
	// handler
	// -----------------------------------------------------------
	@Override
	public boolean handleMessage(Message msg) {
		// Branches by message number: 2 fills the type spinner, 3 the food list, 4 confirms a
		// save, 5 refreshes plans, 6 clears the selection and 1 shows the network error. Missing
		// data for 2 or 3 becomes message 1.
		if (msg.what == 2) {
			// 食物分类
			Object foodTypes = dataMap.get("food_types");
			if (foodTypes != null) {
				showContent();
				List<NamedIndex> types = (List) foodTypes;
				String[] entries = new String[types.size()];
				String[] values = new String[types.size()];
				for (int i = 0; i < entries.length; i++) {
					entries[i] = types.get(i).getName();
					values[i] = "" + types.get(i).getIndex();
				}

				ExtSpinner selType = (ExtSpinner) findViewById(R.id.selFoodType);
				selType.setEntries(values, entries);
				selType.setSelection(0);

				// 监听列表选择
				selType.setOnItemSelectedListener(new FoodCalorieSpinnerListener(this));
			} else {
				// 加载网络失败
				handler.sendEmptyMessage(1);
			}
			return false;
		}

		if (msg.what == 3) {
			// 食物列表
			Object foodList = dataMap.get("foods");
			if (foodList != null) {
				showContent();
				showFoodList((List) foodList);
			} else {
				// 加载网络失败
				handler.sendEmptyMessage(1);
			}
			return false;
		}

		if (msg.what == 4) {
			// 保存成功
			showContent();
			// Without a sports_plan_id extra (default -1) the screen closes after the toast; with
			// one it stays open.
			if (getIntent().getLongExtra("sports_plan_id", -1) == -1) {
				ToastUtil.showToastRes(this,
						R.string.msg_food_plan_saved);
				finish(); // 保存后直接返回上一页，并提示
			} else {
				ToastUtil.showToastRes(this, R.string.msg_food_plan_saved);
			}
			return false;
		}

		if (msg.what == 5) {
			// 更新饮食方案
			List foodPlans = (List) dataMap.get("food_plans");
			updatePlanList(foodPlans);
			showContent();
			return false;
		}

		if (msg.what == 6) {
			// 删除成功
			showContent();
			planName = null;
			selectedFoods.clear();
			refreshSelectedList();
			updateTotalCalories();
			return false;
		}

		if (msg.what == 1) {
			// 提示网络错误
			showContent();
			ToastUtil.showToastRes(this,
					R.string.clouds_sync_net_error);
			return false;
		}
		return false;
	}

	// ----------------------------------------------------------------------
	@Override
	protected Dialog onCreateDialog(int id) {
		// Android calls this only the first time each id is shown, so each dialog view field is
		// set once and then reused. Code that reads addFoodDialog, savePlanDialog or
		// selectPlanDialog must call showDialog first.
		if (id == 1) {
			// 添加饮食的对话框
			Dialog dialog = new Dialog(this, R.style.dialog);
			dialog.setTitle(R.string.dlg_title_add_food);
			addFoodDialog = (LinearLayout) getLayoutInflater().inflate(
					R.layout.food_calorie_add_dialog, null);
			dialog.setContentView(addFoodDialog);
			showCentered(dialog);
			return dialog;
		}

		if (id == 2) {
			// 保存饮食方案
			Dialog dialog = new Dialog(this, R.style.dialog);
			dialog.setTitle(R.string.dlg_title_add_food);
			LayoutInflater inflater = getLayoutInflater();
			savePlanDialog = (LinearLayout) inflater.inflate(
					R.layout.food_calorie_save_plan, null);
			dialog.setContentView(savePlanDialog);
			showCentered(dialog);
			return dialog;
		}

		if (id == 3) {
			// 加载饮食方案
			Dialog dialog = new Dialog(this, R.style.dialog);
			dialog.setTitle(R.string.menu_load_food_plan);
			LayoutInflater inflater = getLayoutInflater();
			// Replaces the welcome dialog's view, so plan loading and radio updates target this
			// dialog from here on.
			selectPlanDialog = (LinearLayout) inflater.inflate(
					R.layout.food_calorie_select_plan, null);
			dialog.setContentView(selectPlanDialog);
			showCentered(dialog);
			return dialog;
		}

		return super.onCreateDialog(id);
	}

	// 保存所有饮食记录
	public void btnSaveFood_onClick(View v) {
		// showDialog runs first so savePlanDialog exists before the name field is prefilled with
		// the current plan name.
		showDialog(2);
		if (planName != null) {
			((TextView) savePlanDialog.findViewById(R.id.txtFoodPlanName))
					.setText(planName);
		}
	}

	// 载入饮食方案
	public void btnDlgSelectPlan_onClick(View v) {
		ExtSpinner planList = (ExtSpinner) selectPlanDialog
				.findViewById(R.id.selFoodPlan);
		// A negative position means nothing is selected, as with an empty plan list.
		if (planList.getSelectedItemPosition() < 0) {
			ToastUtil.showToastRes(this,
					R.string.msg_no_food_plan);
			return;
		}
		String foodContent = planList.getSelectedValue();
		Log.i("FOOD", foodContent);
		try {
			// The plan's stored JSON becomes the new selection; its maps are copied into
			// selectedFoods, so clearing newList afterwards leaves the selection intact.
			List newList = (List) JsonMapper.fromJson(foodContent);
			selectedFoods.clear();
			selectedFoods.addAll(newList);
			newList.clear();
			refreshSelectedList();
			((CommonTabPage) findViewById(R.id.vw_tab_page)).selectTab(1);
			updateTotalCalories();
			// The plan name is kept so a later save prefills it. If parsing throws, the dialog
			// stays open.
			planName = planList.getSelectedEntry();
			dismissDialog(3);
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 保存饮食方案
	public void btnDlgSaveFood_onClick(View v) {
		TextView txt = (TextView) savePlanDialog
				.findViewById(R.id.txtFoodPlanName);
		// An empty name is rejected before anything is serialized.
		if (txt.getText().length() == 0) {
			ToastUtil.showToastRes(this,
					R.string.msg_food_save_plan_name_err);
			return;
		}

		String foodList = "";
		try {
			foodList = JsonMapper.toJson(selectedFoods);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		planName = txt.getText().toString();

		// 执行保存
		this
				.dismissDialog(2);

		Log.i("FOOD", "save map" + foodList);
		// Queues the save with the name and the selection as JSON, following the same
		// queue-then-checkNetwork pattern.
		taskRunner.addPendingTask(new SaveFoodItemTask(this,this.planName, foodList));
		taskRunner.checkNetwork(this, this, R.raw.net_conn_prompt_query);
	}

	// 添加食物对话框
	public void btnDlgOK_onClick(View v) {
		TextView txtFoodGram = (TextView) addFoodDialog
				.findViewById(R.id.txtFoodGram);
		if (txtFoodGram.getText() == null
				|| txtFoodGram.getText().toString().length() == 0) {
			ToastUtil.showToastRes(this,
					R.string.msg_food_gram_input_error);
			return;
		}

		// 用户输入的
		int gram = Integer.parseInt(txtFoodGram.getText().toString());
		// One handler serves both Add and Edit: Add adds the typed grams to the current amount,
		// Edit replaces it. With 150 g selected, adding 100 gives 250 g, while editing to 100
		// gives 100 g.
		boolean addSub = v.getId() == R.id.btnFoodAdd;
		// 不重复添加
		Map foodInfo = (Map) addFoodDialog.getTag();
		Map targetFood = null;
		for (Map m : (List<Map>) selectedFoods) {
			// Foods are matched by id, so a food appears only once however often it is added.
			if (m.get("id").equals(foodInfo.get("id"))) {
				targetFood = m;
				break;
			}
		}
		if (targetFood == null) {
			targetFood = new HashMap();
			targetFood.put("id", foodInfo.get("id"));
			targetFood.put("foodName", foodInfo.get("foodName"));
			targetFood.put("calories", foodInfo.get("calories"));
			targetFood.put("gram", foodInfo.get("gram"));
			// A new entry starts at 0 g, so the addition below yields just the typed amount.
			targetFood.put("selected_gram", 0);
			// 加载此数据
			selectedFoods.add(targetFood);
		}
		// 添加逻辑
		int original = Integer.parseInt(targetFood.get("selected_gram")
				.toString());
		if (addSub) {
			gram = original + gram;
		}
		targetFood.put("selected_gram", gram);
		// Calories are grams times calories per reference gram, rounded to two decimals: 250 g at
		// 52 per 100 g gives 130.
		targetFood.put("total_calories", ChartUtils.floatToString(Math.round(gram
				* Float.parseFloat(targetFood.get("calories").toString())
				/ Float.parseFloat(targetFood.get("gram").toString()) * 100) / 100f));
		// 刷新列表
		refreshSelectedList();
		updateTotalCalories();
		((CommonTabPage) findViewById(R.id.vw_tab_page)).selectTab(1);
		dismissDialog(1);
	}

	public void btnDlgCancel3_onClick(View v) {
		dismissDialog(3);
	}

	public void btnDlgCancel_onClick(View v) {
		dismissDialog(1);
	}

	// 取消
	public void btnDlgCancel2_onClick(View v) {
		dismissDialog(2);
	}

	// 克数
	public void btnDlgPlus_onClick(View v) {
		TextView txtFoodGram = (TextView) addFoodDialog
				.findViewById(R.id.txtFoodGram);
		if (txtFoodGram.getText() == null
				|| txtFoodGram.getText().toString().length() == 0) {
			return;
		}
		// Steps the field up by 50 g; an empty field is left alone.
		int newGram = Integer.parseInt(txtFoodGram.getText().toString()) + 50;
		txtFoodGram.setText("" + newGram);
	}

	// 删除已选食物
	public void btnDlgDelete_onClick(View v) {
		Map foodInfo = (Map) addFoodDialog.getTag();
		// Removes the first entry with the tagged id. The adapter is already set, because Delete
		// is shown only in the edit dialog opened from the selected list.
		for (int i = 0; i < selectedFoods.size(); i++) {
			Map m = (Map) selectedFoods.get(i);
			if (m.get("id").equals(foodInfo.get("id"))) {
				selectedFoods.remove(i);
				break;
			}
		}

		ListView lstSelected = (ListView) findViewById(R.id.lstSelectedFood);
		((SimpleAdapter) lstSelected.getAdapter()).notifyDataSetChanged();

		dismissDialog(1);
		updateTotalCalories();
	}

	public void btnDlgMinus_onClick(View v) {
		TextView txtFoodGram = (TextView) addFoodDialog
				.findViewById(R.id.txtFoodGram);
		if (txtFoodGram.getText() == null
				|| txtFoodGram.getText().toString().length() == 0) {
			return;
		}
		int newGram = Integer.parseInt(txtFoodGram.getText().toString()) - 50;
		// Clamped at 0, so 30 minus 50 shows 0.
		if (newGram < 0) {
			newGram = 0;
		}
		txtFoodGram.setText("" + newGram);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_food_calorie, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem i) {
		// The select-plan dialog must be shown before its spinner is looked up, since
		// onCreateDialog creates its view.
		if (i.getItemId() == R.id.menu_load_food_plan) {
			// 选择之前的方案
			showDialog(3);
			initPlanSpinner((ExtSpinner) selectPlanDialog
					.findViewById(R.id.selFoodPlan));
		} else if (i.getItemId() == R.id.menu_auto_food_plan) {
			// Clears the plan name first, so the generated selection is no longer tied to a loaded
			// or saved name.
			planName = null;
			// 随机生成饮食方案
			generateFoodPlan(false);
		} else if (i.getItemId() == R.id.menu_delete_food_plan) {
			// Uses the save prompt rather than the query prompt used elsewhere.
			taskRunner.addPendingTask(new SaveFoodPlanTask(this, (byte) 0));
			taskRunner.checkNetwork(this, this, R.raw.net_conn_prompt_save);
		}

		return false;
	}

	@Override
	public void onResult(int taskId) {
		// Id 8 shows the loading view and starts the next queued task on a new thread; any other
		// id just shows the content again and leaves the queue as is.
		if (taskId == 8) {
			showLoading();
			new Thread(taskRunner.takeNextTask()).start();
		} else {
			showContent();
		}
	}

	@Override
	public void runTask(Runnable runnable) {
		// Hands the runnable to the task runner's runWhenNetworkReady.
		taskRunner.runWhenNetworkReady(runnable);
	}
}
