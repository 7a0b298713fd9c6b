/*
 * Activity base class that builds and shows the app's styled dialogs. showMessage assembles a
 * message dialog with a text, HTML or web body and up to two buttons, chosen by a bit mask, and
 * routes button clicks and cancellation to a DialogCallback. The field currentDialog is shared
 * state: every dialog passed through setDialogWidthRatio, including those from createDialog and
 * showDialog2, becomes currentDialog. While currentDialog is showing, showMessage ignores new
 * messages. The click listeners dismiss currentDialog before invoking the callback.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * Custom Alert Dialog
 */
public class CustomDialogActivity extends Activity {

    /**
     * Holds the last dialog sized by setDialogWidthRatio or built by showMessage. It is only
     * replaced, never cleared back to null.
     */
    public Dialog currentDialog = null;

    /**
     * Any exception from show or sizing is printed and null is returned, so callers must handle
     * null.
     */
    private Dialog createDialog(String title, View contentView) {
        Dialog ret = new Dialog(this, R.style.dialog);
        ret.setTitle(title);
        ret.setContentView(contentView);

        try {
            ret.show();
            this.showCentered(ret);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return ret;
    }

    /**
     * The title comes from string resource id. The dialog is shown and sized before it is
     * returned.
     */
    public final Dialog createDialogFromRes(int id, View contentView) {
        return createDialog(this.getResources().getString(id), contentView);
    }

    /**
     * Shows an already built dialog. It returns null if showing or sizing throws, and the same
     * dialog otherwise.
     */
    public final Dialog showDialog2(Dialog dialog) {

        try {
            dialog.show();
            this.showCentered(dialog);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return dialog;
    }
 
    /**
     * Resolves resId to text and uses the same options and callback rules as showMessage.
     */
    public final void showMessageRes(int resId, int options, DialogCallback callback) {
    	showMessage(this.getResources().getString(resId), options, callback);
    }
    
    /**
     * 设置显示宽度窗口宽度。
     * @param dialog 窗口
     * @param ratio 宽度
     */
    protected final void setDialogWidthRatio(Dialog dialog, float ratio) {
        // The ratio only applies in landscape. For example, a 1280 px wide landscape screen with
        // ratio 0.65 gives 832 px, and a 720 px portrait screen always gives 0.9 × 720 = 648 px.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams lps = dialog.getWindow().getAttributes();
        if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
	        lps.width = (int) ((dm.widthPixels) * ratio);
        }
        else{
	        lps.width = (int) ((dm.widthPixels) * 0.9f);
        }
        dialog.getWindow().setAttributes(lps);
        // Recording the dialog here makes showMessage refuse new messages while this dialog is
        // showing.
        currentDialog = dialog;
        
        // This replaces any cancel listener the dialog already had with one that only dismisses
        // it.
        dialog.setOnCancelListener(new DismissCancelListener());//绑定消失事件
        
    }


    /**
     * <p>Show an Alert Dialog, and handle the response result. To display simple tip message, it's
     * recommended to use the <code>showTip</code> method.</p>
     */
    public final void showMessage(String message, int options, DialogCallback callback) {

        // Dialog exist flag
        if (currentDialog != null && currentDialog.isShowing()) {
            // At most one message dialog at a time: a second call while one is showing is dropped,
            // and its callback never fires.
            return;
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        this.currentDialog = new Dialog(this, R.style.dialog);
        currentDialog.setTitle(this.getString(R.string.tip_dialog_title));

        LinearLayout contentView = new LinearLayout(this);
        contentView.setOrientation(LinearLayout.VERTICAL);
        

        
        // ======================== Tip Message =======================
        View msgView = null;
        if(message.startsWith("file://") && message.endsWith(".htm")){
        	WebView webView = new WebView(this);
        	msgView = webView;
        	// A color of 0 makes the web view transparent, so the dialog background shows through.
        	webView.setBackgroundColor(0);
        	webView.loadUrl(message);

        }
        else{
        	msgView = new TextView(this);
            ((TextView)msgView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            ((TextView)msgView).setTextColor(Color.BLACK);
            
            // Since && binds tighter than ||, HTML parsing runs when the text has both '<' and
            // '>', or has "&amp;". For example, "a < b" with no '>' stays plain text.
            if(message.indexOf('<') != -1 && message.indexOf('>') != -1 || message.indexOf("&amp;") != -1){
            	((TextView)msgView).setText(Html.fromHtml(message, ChartUtils.createHtmlImageGetter(this), null));
            }
            else{
            	((TextView)msgView).setText(message);
            }
        }
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Margins are given in dp and converted with the screen density. At density 2, for
        // example, 15 dp becomes 30 px.
        params.setMargins((int) (15 * dm.density), (int) (5 * dm.density), (int) (15 * dm.density), (int) (10 * dm.density));
        msgView.setLayoutParams(params);

        contentView.addView(msgView);
        // ======================== End Tip Message ===================

        // ====================== Bottom Buttons ====================
        LinearLayout buttons = new LinearLayout(this);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, (int) (5 * dm.density), 0, (int) (15 * dm.density));
        buttons.setLayoutParams(params);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);

        // Bits 1 and 4 both produce the left, confirming button, and 1 wins when both are set.
        // Bits 2 and 8 produce the right button, and 2 wins. For example, options 3 shows OK and
        // Cancel, 12 shows Yes and No, and 0 shows no button.
        if ((options & 1) == 1
                || (options & 4) == 4) {
            int resId = (options & 1) == 1 ? R.string.btn_ok
                    : R.string.btn_yes;
            Button btn = new Button(this);
            btn.setText(resId);
            btn.setTextColor(Color.WHITE);
            btn.setShadowLayer(4, 1, 1, Color.BLACK);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            buttons.addView(btn);
            btn.setBackgroundResource(R.drawable.btn_green);
            // The left button is 110 × 40 dp with an 8 dp gap to its right. The right button below
            // is 100 × 40 dp.
            params = new LinearLayout.LayoutParams((int) (110 * dm.density), (int) (40 * dm.density));
            params.rightMargin = (int) (8 * dm.density);
            btn.setLayoutParams(params);
            btn.setOnClickListener(new ConfirmClickListener(callback));
        }
        if ((options & 2) == 2
                || (options & 8) == 8) {
            int resId = (options & 2) == 2
                    ? R.string.btn_cancel : R.string.btn_no;
            Button btn = new Button(this);
            btn.setText(resId);
            btn.setTextColor(Color.WHITE);
            btn.setShadowLayer(4, 1, 1, Color.BLACK);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            buttons.addView(btn);
            btn.setBackgroundResource(R.drawable.btn_green);
            params = new LinearLayout.LayoutParams((int) (100 * dm.density), (int) (40 * dm.density));
            btn.setLayoutParams(params);
            btn.setOnClickListener(new CancelClickListener(callback));
        }

        contentView.addView(buttons);
        // ====================== End Bottom Buttons =================


        currentDialog.setContentView(contentView);

        currentDialog.setOnCancelListener(new CallbackCancelListener(callback));
        // While the dialog is up, the volume keys adjust the same audio stream as the activity.
        currentDialog.setVolumeControlStream(getVolumeControlStream());
        
        
        
        try {
            currentDialog.show();
            this.showCentered(currentDialog);
            // Set again because showCentered, through setDialogWidthRatio, replaces the cancel
            // listener with DismissCancelListener. Without this line, back or cancel would not
            // reach the callback.
            currentDialog.setOnCancelListener(new CallbackCancelListener(callback));
        } catch (Exception ex) {
            // If showing fails, currentDialog still refers to the unshown dialog. Since it is not
            // showing, the next showMessage call goes ahead.
            ex.printStackTrace();
        }
    }

    /**
     * Sizes the dialog to the default width ratio.
     * @param dialog target dialog
     */
    protected final void showCentered(Dialog dialog) {
        // Through setDialogWidthRatio this also makes the dialog currentDialog and resets its
        // cancel listener to dismiss only.
        this.setDialogWidthRatio(dialog, 0.65f);
    }

    /**
     * Display simple tip(normal message with a <em>OK</em> button) through message dialog.
     * @param message tip message to display
     */
    public final void showTip(String message) {
        // Option 1 gives a single OK button. The no-op callback means neither button nor cancel
        // triggers any further action.
        showMessage(message, 1, new CustomDialogCallbackNoop());
    }

    /**
     * Display simple tip(normal message with a <em>OK</em> button) through message dialog.
     * @param messageId tip message string resource id
     */
    public final void showTipRes(int messageId) {
        this.showTip(this.getResources().getString(messageId));
    }
    
    /**
     * Dismisses currentDialog before calling onConfirm, so the callback can open a new message
     * that showMessage would otherwise drop. The callback may be null.
     */
    class ConfirmClickListener implements View.OnClickListener {

        private DialogCallback callback;

        ConfirmClickListener(DialogCallback c) {
            this.callback = c;
        }

        public void onClick(View arg0) {
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }

            if (callback != null) {
                callback.onConfirm();
            }
        }
    }

    /**
     * Same order as the confirm listener, but it calls onCancel.
     */
    class CancelClickListener implements View.OnClickListener {

        private DialogCallback callback;

        CancelClickListener(DialogCallback c) {
            this.callback = c;
        }

        public void onClick(View v) {
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }

            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    /**
     * Handles cancellation, such as the back key, for showMessage dialogs. The callback runs
     * first, then the dialog is dismissed.
     */
    class CallbackCancelListener implements OnCancelListener {

        private DialogCallback callback;

        CallbackCancelListener(DialogCallback c) {
            callback = c;
        }

        public void onCancel(DialogInterface dialog) {
            if (callback != null) {
                callback.onCancel();
            }

            dialog.dismiss();
        }
    }

    /**
     * Callback used by showTip, whose methods do nothing.
     */
    class CustomDialogCallbackNoop implements DialogCallback {

        public void onConfirm() {
            // Do nothing
        }

        public void onCancel() {
        }
    }
    
    /**
     * Cancel handling installed by setDialogWidthRatio. It only dismisses and notifies no
     * callback.
     */
    class DismissCancelListener implements OnCancelListener {
    	
    	DismissCancelListener() {
            
        }
    	

        public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
        }
    }
}
