/*
 * Runs the color vision test one plate at a time. setupViews either shuffles the local item set
 * and shows the first plate at once (getAge() 0), or queues a remote item query. That query's
 * reply builds ColorVisionItems into the shared repository and starts an image download thread.
 * Messages with what 3 record the last ready image index and show the first plate when index 0
 * arrives. A tap on an option records its remark into result unless it is the normal one, then
 * starts a cleanup thread. A later what-2 message advances currentIndex, flips the view and
 * redraws; after the last plate it sends the joined result and testId to
 * ColorVisionReportActivity.
 */
package cn.com.callador.pocket_health.mobi.color_vision.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.com.callador.pocket_health.mobi.color_vision.data.ColorVisionRepository;
import cn.com.callador.pocket_health.mobi.color_vision.model.ColorVisionItem;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.util.BitmapLoader;
import cn.com.callador.pocket_health.mobi.util.FlipperGestureListener;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity: ColorVisionTestActivity
 * 
 */
public class ColorVisionTestActivity extends BaseActivity implements Handler.Callback, TaskCallback {

    protected NetworkPrompt requestManager;

    /**
     * Singleton repository holding the current item list. Items are read by position through
     * getItems().get(currentIndex).
     */
    ColorVisionRepository repo = ColorVisionRepository.getInstance();

    /**
     * Blocks further taps on the current plate. It is set on the first tap and cleared only when a
     * what-2 message moves to the next plate.
     */
    private boolean answered;

    private ViewFlipper viewFlipper;

    private FlipperGestureListener flipperController;

    boolean loading;

    /**
     * Distinct non-normal remarks chosen so far, joined by color_vision_result_spliter. It stays
     * empty when every answer was normal.
     */
    private String result;

    /**
     * Index of the last image reported ready by a what-3 message. Local mode sets it to
     * Integer.MAX_VALUE, so the wait check in vwItem_onClick never fires there.
     */
    int imageIndex;

    /**
     * Zero-based position of the plate on screen. It equals the item count only at the moment the
     * test finishes.
     */
    int currentIndex;

    /**
     * Raw map from itemId to downloaded Bitmap, read only in remote mode. prepareExit clears it
     * and sets it to null.
     */
    Map bitmaps;

    Handler messageHandler;

    @Override
    protected final int getLayoutId() {
        return R.layout.color_vision_test;
    }

    @Override
    public final void onResult(int status) {
        // Status 8 shows the loading view and runs the queued item query on a new thread. Other
        // statuses leave the screen as it is.
        if (status == 8) {
            this.showLoading();
            new Thread(requestManager.takeNextTask()).start();
        }
    }

    @Override
    protected final void fillReturnBundle(Bundle savedInstanceState) {
        // Nothing to do
        
    }

    @Override
    public final void runTask(Runnable task) {
        requestManager.runWhenNetworkReady(task);
    }

    @Override
    protected final void setupViews() {
        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        flipperController = new FlipperGestureListener(viewFlipper);
        // Swipes are disabled, so plates advance only through answers.
        flipperController.disableTouch();
        this.result = "";
        this.currentIndex = 0;
        this.messageHandler = new Handler(this);
        this.requestManager = new NetworkPrompt();
        this.bitmaps = new HashMap();
        if (CheckDataHolder.getInstance().getAge() == 0) {
            repo.shuffleItems();
            showCurrentItem();
            // Set after showCurrentItem, which reads bitmaps only in remote mode, so the local
            // path never waits for downloads.
            imageIndex = Integer.MAX_VALUE;
        } else {
            updateProgress();
            loading = true;
            Map<String, String> pos = new HashMap<String, String>();
            pos.put("testId", "-1");
            // The reply comes back with what 1.
            requestManager.addPendingTask(new DataSyncTask2("colorVisionMobi", "queryItemsRamdom", pos, messageHandler, 1));
            requestManager.checkNetwork(this, this, R.raw.net_conn_prompt_query);
        }
    }

    private void updateProgress() {
        View vwProgBg = findViewById(R.id.vw_pb_bg);
        View vwProgValue = findViewById(R.id.vw_pb_value);
        TextView txtStepRemark = (TextView) findViewById(R.id.txtStepRemark);

        DisplayMetrics dm = new DisplayMetrics();
        super.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The bar is the screen width less 100 dp. Example: 1080 px at density 3 gives 780 px. At
        // currentIndex 0 the filled part is (780 - 6) * 1 / 14 = 55 px, and the label reads 1/14.
        // A width of 0 or less falls back to 100 px.
        int width = (int) (dm.widthPixels - 100 * dm.density);
        if (width <= 0) {
            width = 100;
        }
        vwProgBg.getLayoutParams().width = width;
        vwProgValue.setLayoutParams(new LinearLayout.LayoutParams(
                (int) (((width - 2 * dm.density) * (currentIndex + 1) * 1.0f) / 14),
                vwProgValue.getLayoutParams().height));
        txtStepRemark.setText(Html.fromHtml("<big>" + (currentIndex + 1) + "/14"
                + "</big>"));
    }

    @Override
    public void btnBack_onClick(View view) {
        confirmCancel();
    }

    private void showCurrentItem() {
        ColorVisionItem item = (ColorVisionItem) repo.getItems().get(currentIndex);
        String itemId = item.getItemId();
        LinearLayout viewMain = (LinearLayout) viewFlipper.getChildAt(flipperController.getCurrentIndex());
        ImageView imgColorVision = (ImageView) viewMain.findViewById(R.id.imgColorVision);
        
        DisplayMetrics dm = new DisplayMetrics();
        super.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Square image two thirds of the screen width, for example 720 px on a 1080 px screen,
        // with 10 dp margins.
        LinearLayout.LayoutParams lpImg = new LinearLayout.LayoutParams(dm.widthPixels * 2 / 3, dm.widthPixels * 2 / 3);
        lpImg.setMargins((int)(10 * dm.density), (int)(10 * dm.density), (int)(10 * dm.density), (int)(10 * dm.density));
        imgColorVision.setLayoutParams(lpImg);
        
        // Local mode decodes the bundled asset named by itemId. Remote mode takes the Bitmap
        // stored under itemId, and Map.get yields null for an itemId not yet stored.
        imgColorVision.setImageBitmap(CheckDataHolder.getInstance().getAge() == 0? BitmapLoader.loadEncryptedAsset(this, "images/color_vision/" + itemId):(Bitmap) bitmaps.get(itemId));

        LinearLayout vwOptions = (LinearLayout) viewMain.findViewById(R.id.vwColorVisionOptions);
        vwOptions.removeAllViews();
        // Only non-empty options are added, so an item may show fewer than four. Each one is
        // placed in a random slot.
        if(item.getOptionA() != null && item.getOptionA().length() > 0) {
            addOption(vwOptions, item.getRemarkA(), item.getOptionA());
        }
        if(item.getOptionB() != null && item.getOptionB().length() > 0) {
            addOption(vwOptions, item.getRemarkB(), item.getOptionB());
        }
        if(item.getOptionC() != null && item.getOptionC().length() > 0) {
            addOption(vwOptions, item.getRemarkC(), item.getOptionC());
        }
        if(item.getOptionD() != null && item.getOptionD().length() > 0) {
            addOption(vwOptions, item.getRemarkD(), item.getOptionD());
        }
        // Letters are added after the random inserts, so A to D follow on-screen order rather than
        // the item's fields. With at most four options, i stays inside this array.
        String[] options = new String[] {"A. ", "B. ", "C. ", "D. "};
        for(int i = 0; i < vwOptions.getChildCount(); i++) {
            LinearLayout c1 = (LinearLayout) vwOptions.getChildAt(i);
            LinearLayout c2 = (LinearLayout) c1.getChildAt(0);
            TextView txtRemark = (TextView) c2.getChildAt(1);
            txtRemark.setText(options[i] + txtRemark.getText().toString());
            txtRemark.setTextColor(Color.WHITE);
        }

        // progress bar
        updateProgress();
        
        if(currentIndex == 0) {
            // 第一页内容加上滚动视图
            ScrollView svItemMain = (ScrollView) findViewById(R.id.vw_main_scroll_view);
            svItemMain.getViewTreeObserver().addOnGlobalLayoutListener(new ResultScrollListener(this, svItemMain));
        }
    }
    
    /**
     * Inserts at a random index from 0 to count, so the n-th option can land in any of n slots;
     * with two options present, pos is 0, 1 or 2. The remark becomes the tag of the inflated row,
     * and the option text goes into that row's second child.
     */
    private void addOption(LinearLayout vwOptions, String optionKey, String option) {
        int count = vwOptions.getChildCount();
        int pos = ((int) (65536 * Math.random())) % (count + 1);
        LinearLayout vwOption = new LinearLayout(this);
        vwOption.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        getLayoutInflater().inflate(R.layout.color_vision_item_option, vwOption);
        vwOption.getChildAt(0).setTag(optionKey);
        ((TextView)((LinearLayout)vwOption.getChildAt(0)).getChildAt(1)).setText(option);
        vwOptions.addView(vwOption, pos);
    }

    public void vwItem_onClick(View view) {
        if (!answered) {
            answered = true;
            LinearLayout vwOption = (LinearLayout) view;
            ImageView imgOption = (ImageView) vwOption.getChildAt(0);
            imgOption.setImageResource(R.drawable.btn_check_on2);
            ((TextView) vwOption.getChildAt(1)).setTextColor(getResources().getColor(R.color.color_vision_option_selected));
            // The tag is the option's remark, and the normal remark is never recorded. The
            // duplicate check is a substring search, so a remark already contained in result is
            // not appended again. Example: picking X then Y gives X + spliter + Y.
            String hey = view.getTag().toString();
            if (!hey.equals(getResources().getString(R.string.color_vision_normal_remark))) {
                if (result.indexOf(hey) == -1) {
                    if (result.length() > 0) {
                        result += getResources().getString(R.string.color_vision_result_spliter);
                    }
                    result += hey;
                }
            }
            // Remote mode only. If the next plate's image has not been reported yet (imageIndex <=
            // currentIndex) and this is not the last plate, loading is shown. Example: with images
            // 0 to 3 ready, answering plate 3 of 14 shows loading.
            if (imageIndex <= currentIndex && currentIndex < repo.getItems().size() - 1 && CheckDataHolder.getInstance().getAge() != 0) {
                // next image not downloaded yet
                this.showLoading();
            }
            // This handler does not advance the test; currentIndex changes only in the what-2
            // branch of handleMessage.
            new Thread(new ImageCleanupTask(this, (byte) 0)).start();
        }
    }

    private void confirmCancel() {
        // Shared by the on-screen back button and the hardware Back key.
        this.showMessageRes(R.string.msg_cancel_testing, 3, new HomeButtonListener(this));
    }

    @Override
    protected final void prepareExit() {
        // Drops the downloaded bitmaps held by the map and leaves bitmaps null.
        loading = false;
        this.bitmaps.clear();
        this.bitmaps = null;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            // 获取项目列表
            Object result = DataSyncTask2.fromMessage(msg);
            if (result instanceof List<?>) { // 没有出错，下载图片
                @SuppressWarnings("unchecked")
                List<Map> itemsData = (List<Map>) result;
                List<ColorVisionItem> items = new ArrayList<ColorVisionItem>();
                for (Map itemData : itemsData) {
                    ColorVisionItem item = new ColorVisionItem();
                    item.setId(Integer.parseInt(itemData.get("id").toString()));
                    item.setTestId(Integer.parseInt(itemData.get("testId").toString()));
                    item.setItemId((String) itemData.get("itemId"));
                    item.setOptionA((String) itemData.get("optionA"));
                    item.setRemarkA((String) itemData.get("remarkA"));
                    item.setOptionB((String) itemData.get("optionB"));
                    item.setRemarkB((String) itemData.get("remarkB"));
                    item.setOptionC((String) itemData.get("optionC"));
                    item.setRemarkC((String) itemData.get("remarkC"));
                    item.setOptionD((String) itemData.get("optionD"));
                    item.setRemarkD((String) itemData.get("remarkD"));
                    items.add(item);
                }
                repo.setItems(items);
                // Returns early so the error send below is skipped. The download runs off the UI
                // thread.
                new Thread(new ImageDownloadTask(this, (byte) 0)).start();
                return false;
            }
            // 报错
            messageHandler.sendEmptyMessage(351);
        } else if (msg.what == 3) {
            // 图片已下载
            Bundle data = msg.getData();
            imageIndex = data.getInt("imageIndex");
            Log.i("COLOR_VISION", "image " + imageIndex + " downloaded");
            // Only index 0 shows the content and the first plate. Later indexes only move
            // imageIndex forward for the wait check.
            if (imageIndex == 0) {
                showContent();
                showCurrentItem();
            }
        } else if (msg.what == 4) {
            // 下载图片失败
            ToastUtil.showToastRes(this, R.string.color_vision_image_download_error);
            // A download failure shows a toast and hides loading, but does not advance or retry.
            showContent();
        } else if (msg.what == 351) {
            ToastUtil.showToastRes(this, R.string.clouds_sync_net_error);
            showContent();
        } else if (msg.what == 2) {
            showContent();
            // Stops currentIndex from going past the item count if another what-2 arrives. With 14
            // items, the what-2 after plate 13 makes currentIndex 14 and opens the report.
            if (currentIndex != repo.getItems().size()) {
                currentIndex++;
                if (currentIndex == repo.getItems().size()) {
                    // 打开结果
                    Bundle bundle = new Bundle();
                    bundle.putString("result", result);
                    // testId is taken from the first item in the repository.
                    bundle.putInt("testId", ((ColorVisionItem) repo.getItems().get(0)).getTestId());
                    navigate(ColorVisionReportActivity.class, bundle, true);
                } else {
                    flipperController.forceNext();
                    showCurrentItem();
                    // Taps are accepted again only after the next plate is drawn.
                    answered = false;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back opens the cancel prompt instead of the default handling, and super.onKeyDown is
        // skipped for this key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 取消退出
            confirmCancel();
            result = false;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

}
