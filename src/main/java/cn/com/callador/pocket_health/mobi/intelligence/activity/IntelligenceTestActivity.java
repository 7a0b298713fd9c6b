/*
 * Runs the picture-matching test screen. When CheckDataHolder's age is 0, items come from
 * IntelligenceCache and images from encrypted bundled assets. Otherwise a DataSyncTask2 query
 * returns the item list, handleMessage builds IntelligenceItem objects from it, and
 * ImageLoaderTask downloads the images into files tracked by bitmapPaths. Each item is shown on
 * the current ViewFlipper page as a background picture with its options split into two rows.
 * OptionClickListener records the answer and animates it, then AnimationEndListener and
 * NextItemTask post message 2, which moves to the next page or, after the last item, opens the
 * report. Worker threads and the UI thread share currentIndex, loadedImageIndex, items,
 * bitmapPaths and running through this object.
 */
package cn.com.callador.pocket_health.mobi.intelligence.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.com.callador.pocket_health.mobi.intelligence.cache.IntelligenceCache;
import cn.com.callador.pocket_health.mobi.intelligence.model.IntelligenceItem;
import cn.com.callador.pocket_health.mobi.intelligence.widget.IntelligenceItemImage;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.util.BitmapLoader;
import cn.com.callador.pocket_health.mobi.util.FlipperGestureListener;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 脑力测试页面
 */
public class IntelligenceTestActivity extends BaseActivity implements Handler.Callback, TaskCallback{ 
	
	/**
	 * Shared cache whose extras map collects the chosen option for each item id; setupViews resets
	 * it to an empty map.
	 */
	IntelligenceCache testData = IntelligenceCache.getInstance();
	
	protected NetworkPrompt taskRunner;
	FlipperGestureListener pageSwitcher;
	ViewFlipper flipper;
	/**
	 * Zero-based index into items of the item on screen.
	 */
	int currentIndex;
	List items;
	float scale;
	LinearLayout flyingLayer;
	/**
	 * 15 dp in pixels. OptionClickListener adds it to the flying view's left margin and subtracts
	 * it from the travel distance.
	 */
	float marginOffset;
	/**
	 * Set by the first option tap on an item so that later taps are ignored until message 2 shows
	 * the next item.
	 */
	boolean answerLocked;
	Handler handler;
	volatile boolean running;
	/**
	 * Index of the last item whose images are all stored. It is Integer.MAX_VALUE in asset mode,
	 * so nothing waits, and Integer.MIN_VALUE after message 4.
	 */
	int loadedImageIndex;
	/**
	 * Maps "itemId/key" (key is a 1-based option number or "bg") to a downloaded file path.
	 * ImageLoaderTask fills it and NextItemTask empties it item by item.
	 */
	Map bitmapPaths;
	int fileCounter;

	@Override
	protected final int getLayoutId() {
		return R.layout.intelligence_test;
	}

	@Override
	protected final void fillReturnBundle(Bundle savedInstanceState) {
		
	}

	@Override
	protected final void setupViews() {
		flipper = ((ViewFlipper) findViewById(R.id.viewFlipper));
		pageSwitcher = new FlipperGestureListener(flipper);
		// Touch paging is off, so pages change only through forceNext in handleMessage.
		pageSwitcher.disableTouch();
		currentIndex = 0;
		bitmapPaths = new HashMap();
		FrameLayout mainView = (FrameLayout) findViewById(R.id.vw_main_frame);
		flyingLayer = new LinearLayout(this);
		// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height. The layer sits in the main
		// frame so flying option images can be placed over the page.
		LayoutParams layerParams = new LayoutParams(-1, -2);
		flyingLayer.setLayoutParams(layerParams);
		mainView.addView(flyingLayer);
		handler = new Handler(this);
		taskRunner = new NetworkPrompt();
		testData.setExtras(new HashMap());
		// Items are already cached here, so the first item shows at once and MAX_VALUE makes every
		// image count as loaded.
		if(CheckDataHolder.getInstance().getAge() == 0){
			this.items = testData.getItems();
			showCurrentItem();
			loadedImageIndex = Integer.MAX_VALUE;
		} else{
			File f = new File(CheckDataHolder.getInstance().getTitle() + "/intelligence/");
			f.mkdirs();
			getFileStreamPath("intelligence").mkdirs();
			fileCounter = 0;
			items = new ArrayList();
			// items is still empty at this point, so updateProgress shows a total of 60.
			updateProgress();
			// 查询任务列表
			this.running = true;
			Map params = new HashMap();
			// The query is sent with testId -1, and its reply arrives as message 1 on handler.
			params.put("testId", -1 + "");
			taskRunner.addPendingTask(new DataSyncTask2( "intelligenceMobi",
					"queryImtelligenceItems", params, handler, 1));
			// The query task waits in taskRunner until the network check reports back through
			// onResult.
			taskRunner.checkNetwork(this, this, R.raw.net_conn_prompt_query);
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

	}
	
	/**
	 * Fills one option row with options start to end (0-based, inclusive). Each view's tag holds
	 * the 1-based option number, which serves both as its image key and as the answer compared
	 * with refKey.
	 */
	private void addOptionViews(LinearLayout optionGroup, int start, int end){
		optionGroup.removeAllViews();
		Bitmap optionImage;
		for (int i = start; i <= end; i++) {
			ImageView optionView = new ImageView(this);
			optionView.setTag(i + 1);
			if(CheckDataHolder.getInstance().getAge() == 0)
				optionImage = BitmapLoader.loadEncryptedAsset(this,
						"intelligence/" + (currentIndex + 1) + "/" + (i + 1));
			else{
				IntelligenceItem itm = (IntelligenceItem) items.get(currentIndex);
				optionImage = BitmapLoader.loadFile((String) bitmapPaths.get(itm.getId() + "/" + (i + 1)));
			}
			// Options use the same scale as the background, so showCurrentItem must compute scale
			// before calling this.
			LayoutParams params = new LayoutParams(
					(int) (optionImage.getWidth() * scale),
					(int) (optionImage.getHeight() * scale));
			params.weight = 1;
			optionView.setLayoutParams(params);
			optionView.setImageBitmap(optionImage);
			optionGroup.addView(optionView);
			optionView.setOnClickListener(new OptionClickListener(this));
		}
	}
	
	/**
	 * Asks, by broadcast, for the sound resource to be queued for playback.
	 */
	void playSound(int soundResId){
		Intent intent = new Intent(getPackageName() + ".AddMusicQueue");
		intent.putExtra("resId", soundResId);
		sendBroadcast(intent);
	}
	
	private void updateProgress(){
		View progressBorder = findViewById(R.id.vw_pb_bg);
		View progressBar = findViewById(R.id.vw_pb_value);
		TextView remarkLabel = (TextView) findViewById(R.id.txtStepRemark);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Bar width is the screen width minus 100 dp, falling back to 100 px when that is not
		// positive.
		int progressFullWidth = (int) (dm.widthPixels - dm.density * 100);
		if(progressFullWidth <= 0) progressFullWidth = 100;
		progressBorder.getLayoutParams().width = progressFullWidth;
		int total = items.size();
		if(total == 0) total = 60;
		// For example, with a full width of 600 px, item 3 of 60 gives 600 * 3 / 60 = 30 px.
		progressBar.setLayoutParams(new LayoutParams(
				(int) (progressFullWidth * (currentIndex + 1) * 1.0f / total),progressBar.getLayoutParams().height));
		remarkLabel.setText(Html.fromHtml(getResources().getString(R.string.lbl_testing_progress) + "<big>" + (currentIndex + 1) + "/" + total + "</big>"));
	}
	
	private void showCurrentItem(){
		
		// The previous answer's flying image is hidden and removed before the new item is drawn.
		if(flyingLayer.getChildCount() > 0){
			ImageView flyingBmp = (ImageView) flyingLayer.getChildAt(0);
			flyingBmp.setAlpha(0);
		}
		flyingLayer.removeAllViews();
		IntelligenceItem currentItem = (IntelligenceItem) items.get(currentIndex);
		LinearLayout currentLayout = (LinearLayout) flipper.getChildAt(pageSwitcher.getCurrentIndex());
		IntelligenceItemImage item = (IntelligenceItemImage) currentLayout
				.findViewById(R.id.imgIntelligenceItem);
		Bitmap itemBitmap;
		if(CheckDataHolder.getInstance().getAge() == 0)
			itemBitmap = BitmapLoader.loadEncryptedAsset(this,
					"intelligence/" + (currentIndex + 1) + "/bg");
		else
			itemBitmap = BitmapLoader.loadFile((String) bitmapPaths.get(currentItem.getId() + "/bg"));
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The background is drawn at 75% of the screen width. For example, a 1080 px screen and a
		// 460 px wide image give 810 / 460, about 1.76.
		scale = dm.widthPixels  * 0.75F/ itemBitmap.getWidth();
		marginOffset = 15 * dm.density;
		
		// Height keeps a fixed 290:460 ratio to the drawn width, so 810 px wide gives about 510 px
		// high.
		item.setLayoutParams(new LayoutParams((int) (dm.widthPixels  * 0.75F),
				(int) (dm.widthPixels  * 0.75F * 290/460)));
		item.setImageBitmap(itemBitmap);
		LinearLayout optionGroup1 = (LinearLayout) currentLayout
				.findViewById(R.id.vw_intelligence_options1);
		LinearLayout optionGroup2 = (LinearLayout) currentLayout
				.findViewById(R.id.vw_intelligence_options2);
		// Options are split in half. With 6 options, row 1 gets 0 to 2 and row 2 gets 3 to 5; with
		// 5 options, row 1 gets 0 to 1 and row 2 gets 2 to 4.
		addOptionViews(optionGroup1, 0, currentItem.getOptionCount() / 2 - 1);
		addOptionViews(optionGroup2, currentItem.getOptionCount() / 2,
				currentItem.getOptionCount() - 1);
		
		// The layout listener is registered only when the first item is shown.
		if (currentIndex == 0) {
			ScrollView scrollView = (ScrollView) findViewById(R.id.vw_main_scroll_view);
			scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new TestLayoutListener(this,
					scrollView));
		}
		updateProgress();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Message 2 comes from NextItemTask. It advances the page and the item, or after the last
		// item opens the report with the first item's testId.
		if(msg.what == 2){
			// 切换到下一个测试项
			showContent();
			if (currentIndex < items.size() - 1) {
				currentIndex++;
				pageSwitcher.forceNext();
				showCurrentItem();
				answerLocked = false;
			} else {
				// 已经是最后一项
				Bundle bundle = new Bundle();
				bundle.putInt("testId", ((IntelligenceItem)items.get(0)).getTestId());
				navigate(
						IntelligenceReportActivity.class,
						bundle, true);
			}
		} else if(msg.what == 1){
			Object result = DataSyncTask2.fromMessage(msg);
			// Any result that is not a list is handled as a network failure through message 351.
			if(!(result instanceof List)){
				handler.sendEmptyMessage(351);
				return false;
			}
			List datas = (List) result;
			// 构造数据列表
			this.items = new ArrayList();
			// Each entry is a map whose values are parsed as integers; a missing key or a
			// non-numeric value throws here.
			for (Object data : datas) {
				Map item = (Map) data;
				IntelligenceItem testItem = new IntelligenceItem();
				testItem.setId(Integer.parseInt(item.get("id").toString()));
				testItem.setItemId(Integer.parseInt(item.get("itemId").toString()));
				testItem.setOptionCount(Integer.parseInt(item.get("optionCount").toString()));
				testItem.setRefKey(Integer.parseInt(item.get("refKey").toString()));
				testItem.setKeyPosX(Integer.parseInt(item.get("keyPosX").toString()));
				testItem.setKeyPosY(Integer.parseInt(item.get("keyPosY").toString()));
				testItem.setTestId(Integer.parseInt(item.get("testId").toString()));
				this.items.add(testItem);
			}
			// The download starts only once items is filled; the first item is shown when message
			// 3 reports index 0.
			new Thread(new ImageLoaderTask(this)).start();

		} else if(msg.what == 3){
			this.loadedImageIndex = msg.getData().getInt("imageIndex");
			// Only index 0 triggers display; later indices just raise loadedImageIndex for
			// NextItemTask's wait.
			if (loadedImageIndex == 0) {
				showContent();
				showCurrentItem();
			}
		} else if(msg.what == 4){
			// 图片加载错误
			ToastUtil.showToastRes(this, R.string.intelligence_image_download_error);
			// MIN_VALUE - 1 wraps to MAX_VALUE in NextItemTask's wait test, so that wait ends at
			// once.
			this.loadedImageIndex = Integer.MIN_VALUE;
			showContent();
			
		} else if(msg.what == 351){
			ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
			showContent();
		} else if(msg.what == 5){
			showContent();
			showTipRes(R.string.intelligence_sdcard_error);
		}
		return false;
	}	
	
	private void confirmCancel(){
		showMessageRes(R.string.msg_cancel_testing, 3,
				new CancelDialogListener(this));
	}
	
	public void btnBack_onClick(View view) {
		confirmCancel();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			confirmCancel();
			// Back opens the cancel prompt, and super is not called, so the default back handling
			// does not run.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected final void prepareExit() {
		// ImageLoaderTask stops its loop at its next check of running, and the path map is
		// dropped.
		this.running = false;
		bitmapPaths.clear();
		bitmapPaths = null;
	}

	@Override
	public final void onResult(int scenario) {
		// Scenario 8 shows loading and runs the queued query task on a new thread.
		if(scenario == 8){
			showLoading();
			new Thread(taskRunner.takeNextTask()).start();
		} 
	}

	@Override
	public final void runTask(Runnable task) {
		taskRunner.runWhenNetworkReady(task);
	}

}
