/*
 * Builds the app's home screen: pages of three-by-three icon grids in a horizontally scrolling
 * layout, with a dot bar tracking the current page. onCreate lays out the pages and, once settings
 * are present, starts background threads for the version check, install report and delayed data
 * sync; when the check_active_modules resource is "1" it also registers a module-query receiver
 * and starts several services. Worker threads report back through the Handler, and handleMessage
 * dispatches on the message code: 50 for an update result, 1 or 2 to open a module, 3 and 4 for
 * the loading view and icon refresh, 5 or 351 to end the process. Module access is decided by
 * matching a comma-separated module list, or the value "all", against per-item keys. Quitting goes
 * from quitApp to a confirmation dialog, and exitApp releases receivers and services before
 * handing code 5 to the Handler or a logout task.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.astigmatism.acticity.AstigmatismHelp1;
import cn.com.callador.pocket_health.mobi.base_check.activity.AllInOneCheckHelp;
import cn.com.callador.pocket_health.mobi.base_check.activity.BaseCheckHelp;
import cn.com.callador.pocket_health.mobi.base_check.activity.BodyTempHelpActivity;
import cn.com.callador.pocket_health.mobi.base_check.activity.CloudsCheckHelp;
import cn.com.callador.pocket_health.mobi.base_check.protocol.UserDataSync;
import cn.com.callador.pocket_health.mobi.bluetooth.BluetoothCommThread;
import cn.com.callador.pocket_health.mobi.bp.activity.BPHelpActivity;
import cn.com.callador.pocket_health.mobi.bp.service.BPSaveService;
import cn.com.callador.pocket_health.mobi.clouds_report.activity.CloudsReportBodyPartActivity;
import cn.com.callador.pocket_health.mobi.color_vision.activity.ColorVisionHelpActivity;
import cn.com.callador.pocket_health.mobi.ecg.activity.ECGHelpActivity;
import cn.com.callador.pocket_health.mobi.help.activity.HelpTopicsActivity;
import cn.com.callador.pocket_health.mobi.intelligence.activity.IntelligenceHelpActivity;
import cn.com.callador.pocket_health.mobi.online_message.activity.MessageViewActivity;
import cn.com.callador.pocket_health.mobi.report.activity.ReportIndexActivity;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.sports.activity.SportsGuideHelpActivity;
import cn.com.callador.pocket_health.mobi.sports.service.SportsAlarmService;
import cn.com.callador.pocket_health.mobi.system.service.ActiveModuleService;
import cn.com.callador.pocket_health.mobi.system.service.ApkDownloadService;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.system.service.InstallReportTask;
import cn.com.callador.pocket_health.mobi.system.service.PlayMusicService;
import cn.com.callador.pocket_health.mobi.system.service.RemoteDataSyncService;
import cn.com.callador.pocket_health.mobi.system.service.PocketHealthApplication;
import cn.com.callador.pocket_health.mobi.system.service.UpdateChecker;
import cn.com.callador.pocket_health.mobi.system.service.UpdateInfo;
import cn.com.callador.pocket_health.mobi.system.widget.ProgDottedBarView;
import cn.com.callador.pocket_health.mobi.temp.activity.BabyTempHelpActivity;
import cn.com.callador.pocket_health.mobi.temp.activity.EmvTempHelpActivity;
import cn.com.callador.pocket_health.mobi.temp.activity.SurfTempHelpActivity;
import cn.com.callador.pocket_health.mobi.user.activity.UserManageHelpActivity;
import cn.com.callador.pocket_health.mobi.util.InputValidator;
import cn.com.callador.pocket_health.mobi.util.ServiceStarter;
import cn.com.callador.pocket_health.mobi.widget.ScrollLayout;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能：移动终端程序主页面<br/>
 * 描述：通过手势滑动效果查看所有功能的入口,点击进入一级页面<br/>
 */
@SuppressWarnings("deprecation")
public class MainActivity extends CustomDialogActivity implements Handler.Callback {
	// 每项：{ 图标, 标题, 未激活时图标(可选) }
	static final int[][] gridItems = {
		{ R.drawable.main_icon_user, R.string.main_grid_item_user },
		{ R.drawable.main_icon_health, R.string.main_grid_item_health, R.drawable.main_icon_health_off },
		{ R.drawable.main_icon_body_temp, R.string.main_grid_item_body_temp, R.drawable.main_icon_body_temp_off },
		{ R.drawable.main_icon_bp, R.string.main_grid_item_bp, R.drawable.main_icon_bp_off },
		{ R.drawable.main_icon_ecg, R.string.main_grid_item_ecg, R.drawable.main_icon_ecg_off },
		{ R.drawable.main_icon_clouds, R.string.main_grid_item_clouds, R.drawable.main_icon_clouds_off },
		{ R.drawable.main_icon_all_in_one, R.string.main_grid_item_all_in_one, R.drawable.main_icon_all_in_one_off },
		{ R.drawable.main_icon_report, R.string.main_grid_item_report },
		{ R.drawable.main_icon_setting, R.string.main_grid_item_setting },
		{ R.drawable.main_icon_baby_temp, R.string.main_grid_item_baby_temp },
		{ R.drawable.main_icon_surf_temp, R.string.main_grid_item_surf_temp },
		{ R.drawable.main_icon_emv_temp, R.string.main_grid_item_emv_temp },
		{ R.drawable.main_icon_color_vision, R.string.main_grid_item_color_vision },
		{ R.drawable.main_icon_astigmatism, R.string.main_grid_item_astigmatism },
		{ R.drawable.main_icon_intelligence, R.string.main_grid_item_intelligence },
		{ R.drawable.main_icon_disease_search, R.string.main_grid_item_disease_search },
		{ R.drawable.main_icon_help, R.string.main_grid_item_help },
		{ R.drawable.main_icon_sports_guide, R.string.main_grid_item_sports_guide, R.drawable.main_icon_sports_guide_off },
		{ R.drawable.main_icon_online_message, R.string.main_grid_item_online_message },
		{ R.drawable.main_icon_online_help, R.string.main_grid_item_online_help },
	};

	/**
	 * Set to 3 in onCreate; together with pageSize it fixes how many grid items each page holds.
	 */
	private int columnCount; // 每行的列数
	private int pageSize; // 每页的数据行数
	/**
	 * One GridView per page, kept in the same index order as gridPages; refreshModuleIcons
	 * searches these by view tag.
	 */
	GridView[] gridViews; // GridView列表
	private LinearLayout[] gridPages; // 可翻页的GridView容器
	ScrollLayout scrollLayout; // 可翻页滚动布局对象
	ProgDottedBarView dottedBar; // 底部小圆点对象
	
	/**
	 * Created in onCreate only when settings exist, and replaced in handleMessage when a newer
	 * version is found; worker threads and exitApp post their message codes to it.
	 */
	Handler handler;
	/**
	 * Set to 1 or 2 in handleMessage once the version check answers; it stays 0 until then.
	 */
	int updateState; // 0: 待查询，1：必须升级，2：可跳过升级

	LinearLayout progressView; // 升级进度视图
	/**
	 * Only read in exitApp, which stops the thread when the field is non-null.
	 */
	ActiveModuleQueryThread moduleQueryTask; // 模块查询线程
	/**
	 * Registered in showUpdateDialog and unregistered in exitApp if it was ever set.
	 */
	private DownloadStatusReceiver updateReceiver; // 升级状态广播接收器
	/**
	 * Registered in onCreate only when check_active_modules is "1"; exitApp unregisters it when
	 * non-null.
	 */
	private ModulesQueryReceiver moduleReceiver; // 模块查询状态广播接收器
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
    	// 获取屏幕大小
    	DisplayMetrics metrics = new DisplayMetrics();
    	// The screen height read here scales the dot bar margins further down.
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	
        // 设置网格行列数以及页码数
    	columnCount = 3;
        // pageSize equals columnCount, so each page shows 3 x 3 = 9 items; the page count below is
        // a ceiling division: for the 20 entries in gridItems, (20 - 2) / 9 = 2 full pages plus 1
        // for the remainder of 2, giving 3 pages.
        pageSize = columnCount;

        // 计算总页数
        int nPageCount = (gridItems.length - gridItems.length % (columnCount * pageSize)) / (columnCount * pageSize) 
        		+ (gridItems.length % (columnCount * pageSize) == 0 ? 0 : 1);

        // 初始化所有页面
        gridPages = new LinearLayout[nPageCount];
        gridViews = new GridView[nPageCount];

        String[] tags = new String[nPageCount];
         
        // 设置网格布局
        for (int i = 0; i < nPageCount; i++) {
        	// Each page is a new LinearLayout with main_grid inflated into it, so every page gets
        	// its own grdMain GridView.
        	gridPages[i] = new LinearLayout(this);
        	
        	getLayoutInflater().inflate(R.layout.main_grid, gridPages[i]);
        	gridViews[i] = (GridView) gridPages[i].findViewById(R.id.grdMain);
            tags[i] = "grid " + i;
            // The adapter receives the page index and the per-page count of 9.
            gridViews[i].setAdapter(new MainGridAdapter(this, i, columnCount * pageSize));
        }

        // 获取滚动页面布局对象
        scrollLayout = (ScrollLayout) findViewById(R.id.vw_scroll_pages);

        // Pages are added in index order, so scroll page i, gridViews[i] and dot i all refer to
        // the same page.
        for (int i = 0; i < gridPages.length; i++) {
        	scrollLayout.addView(gridPages[i]);
        }

        // 获取底部小圆点对象
        dottedBar = (ProgDottedBarView) findViewById(R.id.vwDottedBar);
        // Margins are scaled from a reference height of 854 pixels; on a 1280-pixel screen the top
        // margin is 146 * 1280 / 854 = 218 and the bottom 15 * 1280 / 854 = 22 after truncation.
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT);
        // 默认按照854高度计算
        lParams.setMargins(0, (int) ((146F * metrics.heightPixels / 854F)), 0, (int) ((15F * metrics.heightPixels / 854F)));

        // Screens under 800 pixels get a smaller top margin and no bottom margin; at 480 pixels
        // the top is 110 * 480 / 854 = 61.
        if (metrics.heightPixels < 800) {
        	lParams.setMargins(0, (int) ((110F * metrics.heightPixels / 854F)), 0,
        			(int) ((0F * metrics.heightPixels / 854F) + 0));
        }

        dottedBar.setLayoutParams(lParams);
        dottedBar.setInactiveImage();
        dottedBar.setActiveImage();
        dottedBar.setListener(new MainPageChangeListener(this));
        // The dot count must equal the page count so every scroll page has its own dot.
        dottedBar.setCount(nPageCount);
        dottedBar.setSelectedIndex(0);
      
        // 设置页面滑动监听器
        scrollLayout.setPageListener(new MainIndicatorListener(this));
        
        // 设置按钮兼听器
        MainGridItemClickListener listener = new MainGridItemClickListener(this);

        for (int i = 0; i < nPageCount; i++) {
        	// A single click listener instance serves the grids on all pages.
        	gridViews[i].setOnItemClickListener(listener);
        }
        
        // 刷新模块状态
        refreshModuleIcons(ActiveModuleService.loadModules(getApplicationContext()));

        // Without settings the activity finishes right after laying out; none of the threads,
        // dialogs, receivers or services below are started, and handler stays null.
        if (CheckDataHolder.getInstance().getSettings() == null) {
			finish();
		} else {
	        // The Handler is created on the UI thread before the workers that receive it, so their
	        // messages are handled on that thread by handleMessage.
	        handler = new Handler(this);
	        
	        // 检查是否有新版本
	        new Thread(new UpdateChecker(this, handler)).start();
	        
	        // 启动安装报告任务
	        new Thread(new InstallReportTask(this)).start();
	        
	        // 判断是否需要弹出询问框
	        if (this.getIntent().getExtras() != null && this.getIntent().getExtras().getInt("") == 1) {
				// The OTA prompt dialog is built from a layout; one listener serves both its yes
				// and no buttons.
				LinearLayout llayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dlg_ask_continue_ota, null);
				MainOtaPromptClickListener listener1 = new MainOtaPromptClickListener(this, llayout);
				
				llayout.findViewById(R.id.btnYes).setOnClickListener(listener1);
				llayout.findViewById(R.id.btnNo).setOnClickListener(listener1);
				
				createDialogFromRes(R.string.tip_dialog_title, llayout);
			}
	        
	        // The same resource flag also gates icon refresh in refreshModuleIcons and the module
	        // query broadcast in onResume.
	        if (getResources().getString(R.string.check_active_modules).equals("1")) {
				// 读取模块配置信息
				IntentFilter broadcastFilter = new IntentFilter();
				// The action name is the package name plus a suffix, matching the pattern of the
				// other broadcasts this class sends and receives.
				broadcastFilter.addAction(getPackageName().concat(".QUERY_MODULES_RESP"));
		        moduleReceiver = new ModulesQueryReceiver(this);
		        registerReceiver(moduleReceiver, broadcastFilter);
		        
		        // 启动查询
				ServiceStarter.startServices(this, new Class[] { ActiveModuleService.class, PlayMusicService.class,
						BPSaveService.class, RemoteDataSyncService.class, SportsAlarmService.class });
			}

	        // 延迟同步数据
	        new Thread(new DataSyncDelayRunnable(this)).start();
		}
    }

	// 显示升级进度框并启动下载
	void showUpdateDialog(UpdateInfo updateInfo) {
		// progressView is kept in a field so other code can reach the download progress views.
		progressView = (LinearLayout) getLayoutInflater().inflate(R.layout.dlg_download_progress, null);
		createDialogFromRes(R.string.msg_auto_update, progressView);
		// A forced update makes the dialog non-cancelable; an optional one can be cancelled and
		// also shows the hide button handled by btnHideUpdateProg_onClick.
		currentDialog.setCancelable(!updateInfo.isForceUpdate());

        ((TextView) progressView.findViewById(R.id.txtVersionRemark)).setText(Html.fromHtml(
        		getResources().getString(R.string.force_update_tip)
        		.replace("${VERSION_NAME}", updateInfo.getVersionName())
        		.replace("${VERSION_REMARK}", updateInfo.getVersionRemark())));
        
        if (!updateInfo.isForceUpdate()) {
			progressView.findViewById(R.id.vw_hide_update_dialog).setVisibility(View.VISIBLE);
		}
        
        // Keeping the receiver in a field lets exitApp unregister it.
        updateReceiver = new DownloadStatusReceiver(this);

        // 实例化IntentFilter对象
        IntentFilter iFilter = new IntentFilter();
        // Five download status actions are listened for, all prefixed with the package name.
        iFilter.addAction(getPackageName().concat(".apk.DownloadAction"));
        iFilter.addAction(getPackageName().concat(".apk.DownloadFailed"));
        iFilter.addAction(getPackageName().concat(".apk.DownloadSuccess"));
        iFilter.addAction(getPackageName().concat(".apk.DownloadChecking"));
        iFilter.addAction(getPackageName().concat(".apk.PatchingSuccess"));
        // 注册广播接收者
        registerReceiver(updateReceiver, iFilter);

        // 启动升级服务
        ApkDownloadService.startApkDownload(this, updateInfo);
	}

	// 必须升级时点击菜单：重新检查版本，弹出升级进度框
	final void otaUpdate() {
		// Each call starts a fresh checker thread on the current handler; its result arrives as
		// code 50, which opens the progress dialog directly for a forced update.
		new Thread(new UpdateChecker(this, handler)).start();
	}

	// 依据模块状态变换图标
	private void refreshModuleIcons(String forceModules) {
		if (forceModules != null && "all".equals("modules")) { // 强制全部有权限

		} else {
			// Icons only change when module checking is switched on by the resource flag.
			if (getResources().getString(R.string.check_active_modules).equals("1")) {
				// mKeys and gridResIds are parallel arrays: mKeys[j] is the module key tested for
				// the grid item titled gridResIds[j].
				String[] mKeys = new String[] { "", "bodyTemperature", "", "", "cloudsCheck", "sports",
						"cloudsCheck" };
				int[] gridResIds = new int[] { R.string.main_grid_item_health, R.string.main_grid_item_body_temp,
						R.string.main_grid_item_bp, R.string.main_grid_item_ecg, R.string.main_grid_item_clouds,
						R.string.main_grid_item_sports_guide, R.string.main_grid_item_all_in_one };
				
				// For each module item, every page is searched for the ImageView tagged "img_"
				// plus the title resource id; the search stops at the first page that has it.
				for (int j = 0; j < gridResIds.length; j++) {
					for (int k = 0; k < gridViews.length; k++) {
						ImageView imgView = (ImageView) gridViews[k].findViewWithTag("img_" + gridResIds[j]);
						
						if (imgView != null) {
							// Both the list and the key are wrapped in commas so only whole
							// entries match: ",sports,cloudsCheck," contains ",sports," but not
							// ",spo,". A null list becomes ",null,".
							boolean moduleOn = (new String("," + forceModules + ",").indexOf("," + mKeys[j] + ",") != -1);
							
							// An enabled module, or a list equal to "all", gets its normal icon
							// from column 0 of gridItems; otherwise the off icon in column 2 is
							// used, and items with no third column keep their current icon.
							if (moduleOn || (forceModules != null && forceModules.equals("all"))) {
								for (int n = 0; n < gridItems.length; n++) {
									if (gridItems[n][1] == gridResIds[j]) {
										imgView.setImageResource(gridItems[n][0]);
										break;
									}
								}
							} else {
								for (int n = 0; n < gridItems.length; n++) {
									if (gridItems[n][1] == gridResIds[j]) {
										if (gridItems[n].length == 3) {
											imgView.setImageResource(gridItems[n][2]);
										}
										break;
									}
								}
							}
							
							break;
						}
					}
				}
			}
		}
	}

	// 退出确认
	private void showQuitDialog(int code) { // 0：正常退出，1：更新退出
		// Code 1 picks the message warning about an update in progress; quitApp passes 1 while the
		// download state is 1.
		showMessageRes(code == 0 ? R.string.msg_quit_confirm : R.string.msg_update_quit_confirm,
				12, new MainActivityCallbackAdapter(this));
	}
	
	// 打开相应模块的帮助页面
	void openModule(int resId, String forceModules) {
		// Hides the loading view that message code 3 shows.
		findViewById(R.id.vw_loading).setVisibility(View.GONE);
		
		// Stays null for any resId not listed below, in which case nothing is started.
		Class<?> nextActivity = null;
		boolean moduleDisabled = false;
		
		Bundle bundle = new Bundle();
		
		if (resId == R.string.main_grid_item_user) { // 个人信息，用户管理
			nextActivity = UserManageHelpActivity.class;
		} else if (resId == R.string.main_grid_item_health) { // 健康评估、状态评估
			if ("all".equalsIgnoreCase(forceModules) 
					|| ("," + forceModules + ",").indexOf("") != -1) {
				nextActivity = BaseCheckHelp.class;
				bundle.putInt("title_res_id", R.string.main_grid_item_health);
			} else {
				moduleDisabled = true;
			}
		} else if (resId == R.string.main_grid_item_body_temp) { // 体温测量
			// "all" matches in any letter case; otherwise the comma-wrapped list must contain the
			// whole key.
			if ("all".equalsIgnoreCase(forceModules) 
					|| ("," + forceModules + ",").indexOf(",bodyTemperature,") != -1) {
				nextActivity = BodyTempHelpActivity.class;
				bundle.putInt("title_res_id", R.string.main_grid_item_body_temp);
			} else {
				moduleDisabled = true;
			}
		} else if (resId == R.string.main_grid_item_clouds) { // 体测电子报告
			if ("all".equalsIgnoreCase(forceModules) 
					|| ("," + forceModules + ",").indexOf(",cloudsCheck,") != -1) {
				nextActivity = CloudsCheckHelp.class;
				bundle.putInt("title_res_id", R.string.main_grid_item_clouds);
			} else {
				moduleDisabled = true;
			}
		} else if (resId == R.string.main_grid_item_all_in_one) { // 全导仪项
			// The all-in-one item is gated by the same cloudsCheck key as the clouds report item.
			if ("all".equalsIgnoreCase(forceModules) 
					|| ("," + forceModules + ",").indexOf(",cloudsCheck,") != -1) {
				nextActivity = AllInOneCheckHelp.class;
				bundle.putInt("title_res_id", R.string.main_grid_item_all_in_one);
			} else {
				moduleDisabled = true;
			}
		} else if (resId == R.string.main_grid_item_report) { // 报告
			nextActivity = ReportIndexActivity.class;
			// Opening reports resets the step in CheckDataHolder to 0 first.
			CheckDataHolder.getInstance().setStep(0);
		} else if (resId == R.string.main_grid_item_setting) { // 系统设置
			nextActivity = SystemSettingActivity.class;
		} else if (resId == R.string.main_grid_item_baby_temp) { // 婴儿体温
			nextActivity = BabyTempHelpActivity.class;
		} else if (resId == R.string.main_grid_item_surf_temp) { // 表面体温
			nextActivity = SurfTempHelpActivity.class;
		} else if (resId == R.string.main_grid_item_emv_temp) { // 耳温枪
			nextActivity = EmvTempHelpActivity.class;
		} else if (resId == R.string.main_grid_item_color_vision) { // 色盲测试
			nextActivity = ColorVisionHelpActivity.class;
		} else if (resId == R.string.main_grid_item_astigmatism) { // 散光测试
			nextActivity = AstigmatismHelp1.class;
		} else if (resId == R.string.main_grid_item_intelligence) { // 智能机器人
			nextActivity = IntelligenceHelpActivity.class;
		} else if (resId == R.string.main_grid_item_disease_search) { // 疾病库
			nextActivity = CloudsReportBodyPartActivity.class;
		} else if (resId == R.string.main_grid_item_help) { // 关于系统
			nextActivity = AboutSystemActivity.class;
		} else if (resId == R.string.main_grid_item_sports_guide) { // 运动指导
			if ("all".equalsIgnoreCase(forceModules) 
					|| ("," + forceModules + ",").indexOf(",sports,") != -1) {
				nextActivity = SportsGuideHelpActivity.class;
			} else {
				moduleDisabled = true;
			}
		} else if (resId == R.string.main_grid_item_bp) { // 血压
			if ("all".equalsIgnoreCase(forceModules) 
					|| ("," + forceModules + ",").indexOf("") != -1) {
				nextActivity = BPHelpActivity.class;
			} else {
				moduleDisabled = true;
			}
		} else if (resId == R.string.main_grid_item_ecg) { // 心电
			if ("all".equalsIgnoreCase(forceModules) 
					|| ("," + forceModules + ",").indexOf("") != -1) {
				nextActivity = ECGHelpActivity.class;
			} else {
				moduleDisabled = true;
			}
		} else if (resId == R.string.main_grid_item_online_message) { // 消息公告
			nextActivity = MessageViewActivity.class;
		} else if (resId == R.string.main_grid_item_online_help) { // 在线帮助
			nextActivity = HelpTopicsActivity.class;
		}
		
		// A disabled module only shows a tip with the item's title put in place of ${MODULE_NAME};
		// no activity is started.
		if (moduleDisabled) {
			showTip(getResources().getString(R.string.msg_modules_not_active).replace("${MODULE_NAME}",
					getResources().getString(resId)));
		} else if (nextActivity != null) {
			Intent intent = new Intent(this, nextActivity);
			// Every launched activity gets this class name under returnClassName, along with any
			// title_res_id set above.
			bundle.putString("returnClassName", MainActivity.class.getName());
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * Only dismisses the update dialog when it is showing; the receiver and the download service
	 * started in showUpdateDialog are left as they are.
	 */
	public void btnHideUpdateProg_onClick(View view) {
		if (currentDialog != null && currentDialog.isShowing()) {
			currentDialog.dismiss();
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Code 50 carries the version check result, parsed back into an UpdateInfo.
		if (msg.what == 50) { // 版本检查结果，有新版本时询问是否升级
			UpdateInfo updateInfo = ApkDownloadService.parseUpdateInfo(msg);
			int versionCode = 0;
			
			try {
				// If the package lookup fails versionCode stays 0, so any positive remote version
				// counts as newer.
				versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
	
			// For example installed 12 and remote 13 leads to the update prompt; equal or older
			// versions set updateState to 2.
			if (versionCode < updateInfo.getVersionCode()) {
				updateState = updateInfo.isForceUpdate() ? 1 : 2;
				// The handler is replaced by a new one on this activity; later messages, such as
				// those from exitApp, go to it.
				handler = new Handler(this);
				
				ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				// Only the WiFi network's state is checked, not mobile data.
				NetworkInfo networkInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				String tipMsg = getResources().getString(R.string.msg_new_version_found)
						 .replace("${VERSION_NAME}", updateInfo.getVersionName())
						 .replace("${VERSION_REMARK}", updateInfo.getVersionRemark());
	
				// 如果是强制升级，检查到新版本后直接弹出升级进度框
				if (updateInfo.isForceUpdate()) {
					// A forced update skips the question and starts the download dialog at once.
					showUpdateDialog(updateInfo);
				} else if (!networkInfo.isAvailable() || !networkInfo.isConnected()) {
					// Without a connected WiFi network a red warning is appended and ${APK_SIZE}
					// is filled with the formatted size, or emptied when the size is zero or less.
					tipMsg += "<br><br><font color=#ff0000>" + getResources().getString(
							R.string.tip_update_wifi_not_available) + "</font>";
					showMessage(tipMsg.replace("${APK_SIZE}", updateInfo.getFileSize() <= 0 ? "" 
							: InputValidator.formatFileSize(updateInfo.getFileSize())),
							12, new MainDeviceCallback(this, updateInfo));
				} else {
					showMessage(tipMsg, 12, new MainDeviceCallback(this, updateInfo));
				}
			} else {
				updateState = 2;
			}
		} else if (msg.what == 1 || msg.what == 2) { // 消息中会设置是哪个模块
			// 打开相应模块的帮助页面
			openModule(msg.getData().getInt("key"), msg.getData().getString("modules"));
		} else if (msg.what == 3) {
			// Code 3 shows the loading view; openModule hides it again.
			findViewById(R.id.vw_loading).setVisibility(View.VISIBLE);
		} else if (msg.what == 4) {
			// 刷新图标
			refreshModuleIcons(msg.getData().getString("modules"));
		} else if (msg.what == 5 || msg.what == 351) {
			// Codes 5 and 351 end the whole process: the package restart request, the process kill
			// and System.exit follow in that order.
			findViewById(R.id.vw_loading).setVisibility(View.GONE);
			// 结束进程
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			am.restartPackage(getPackageName());
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
		
		// Every code, including unknown ones, is reported as handled.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rstResult = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	        // With quit_on_back_button "1" the back key asks to quit; otherwise Bluetooth is
	        // closed and the home screen is launched, leaving this activity in the background.
	        if ("1".equals(this.getResources().getString(R.string.quit_on_back_button))) {
	        	this.quitApp();
	        } else {
	        	BluetoothCommThread.getInstance().close();
	        	
	        	// 回到桌面
	        	Intent intent = new Intent("android.intent.action.MAIN"); 
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        intent.addCategory("android.intent.category.HOME"); 
		        startActivity(intent);
	        }
	        
    		// The back key is always consumed; other keys go to the superclass.
    		rstResult = true;
		} else {
			rstResult = super.onKeyDown(keyCode, event);
		}
        
		return rstResult;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the exit item acts, but every menu item is reported as handled.
		if (item.getItemId() == R.id.menu_main_exit) {
			this.quitApp();
		}

		return true;
	}

	// 询问是否退出程序
	private void quitApp() {
		// Download state 1 selects the update-quit message in showQuitDialog.
		if (ApkDownloadService.getDownloadState() == 1) {
			this.showQuitDialog(1);
		} else {
			this.showQuitDialog(0);
		}
	}

	// 退出程序
	final void exitApp() {
		// 删除升级广播接收器
		if (updateReceiver != null) {
			// Each receiver is unregistered only if it was registered.
			unregisterReceiver(updateReceiver);
		}
		
		// 删除模块广播接收器
		if (moduleReceiver != null) {
			unregisterReceiver(moduleReceiver);
		}
		
		// 停止模块查询线程
		if (moduleQueryTask != null) {
			moduleQueryTask.setStopped(true);
		}
		
		// 关闭蓝牙听线程
		BluetoothCommThread.getInstance().close();
		
		// Some of the services started in onCreate are stopped here.
		stopService(new Intent(this, PlayMusicService.class));
		stopService(new Intent(this, BPSaveService.class));
		
		// 停止模块验证服务
		stopService(new Intent(this, ActiveModuleService.class));
		
		// 关闭升级检测线程
		((PocketHealthApplication) getApplication()).stopUpdateCheck();
		
		// A logout is sent to the server only when clouds_data_support is not "0" and
		// login_every_once is "1"; the loading view shows the quitting text meanwhile.
		if (!"0".equals(this.getResources().getString(R.string.clouds_data_support))
				&& "1".equals(this.getResources().getString(R.string.login_every_once))) {
			// 注销用户，显示等待信息
			findViewById(R.id.vw_loading).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.txtLoading)).setText(R.string.tip_quiting);
			
			// 发命令到服务器
			Map<String, Object> paramMap = new HashMap<String, Object>();
	
			// With no guest user the owner id sent is 0L.
			paramMap.put("ownerUserId", CheckDataHolder.getInstance().getGuestUser() == null ? 0L
					: CheckDataHolder.getInstance().getGuestUser().getId());
			// The task receives the handler and code 5, the code handleMessage uses to end the
			// process.
			new Thread(new DataSyncTask2("doMobiLogout", paramMap, handler, 5)).start();
		} else {
			// Without a server logout, code 5 is posted at once and handleMessage ends the
			// process.
			handler.sendEmptyMessage(5);
		}
	}
	
	@Override
	protected void onResume() {
		// With owner_login "1", a missing guest user together with a nonzero age in
		// CheckDataHolder leads straight to exitApp.
		if ("1".equalsIgnoreCase(getResources().getString(R.string.owner_login))
				&& CheckDataHolder.getInstance().getGuestUser() == null && CheckDataHolder.getInstance().getAge() != 0) {
			exitApp();
		}
		
		// Music is asked to stop each time the main screen resumes.
		sendBroadcast(new Intent(this.getPackageName().concat(".StopMusic")));
		
		if (getResources().getString(R.string.check_active_modules).equals("1")) {
			// The module query is repeated on each resume so the icons can follow the current
			// module list.
			sendBroadcast(new Intent(getPackageName().concat(".QUERY_MODULES_CMD")));
		}
		
		String nextClass = getIntent().getStringExtra("nextClassName");
		
		// A request in the launching intent to open the message view is acted on once.
		if (MessageViewActivity.class.getName().equals(nextClass)) {
			// 只打开一次，从消息界面返回时留在主菜单
			getIntent().removeExtra("nextClassName");
			// "all" is passed so the module check never blocks this item.
			openModule(R.string.main_grid_item_online_message, "all");
		}
		
		// 同步当前用户数据
		UserDataSync.sync(this.getApplicationContext(), CheckDataHolder.getInstance().getGuestUser());
		
		// The superclass onResume runs after the steps above.
		super.onResume();
	}
}
