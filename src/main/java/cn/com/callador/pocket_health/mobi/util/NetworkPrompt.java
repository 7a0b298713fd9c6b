/*
 * Gates network work behind connectivity checks and dialogs. checkNetwork saves the context,
 * callback and message, then reports WIFI_MODE, reports a stored mode, hands pending tasks to the
 * callback when no network is up, or shows a Wi-Fi or mobile choice dialog whose listeners set the
 * static modes and report back. runWhenNetworkReady counts held requests and, on the first,
 * registers a ConnectivityReceiver and shows a settings dialog. A message 1 later closes that
 * dialog, repeats checkNetwork once per held request and unregisters the receiver.
 */
package cn.com.callador.pocket_health.mobi.util;

import android.app.Dialog;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.CustomDialogActivity;
import cn.com.callador.pocket_health.mobi.system.activity.DialogCallback;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class NetworkPrompt implements Handler.Callback {
    /** 对话框的模式 */
    static int DIALOG_MODE = NetworkPrompt.WIFI_MODE;

    /**
     * WIFI_MODE, DATA_MODE, ASK_MODE and REMEMBER_MODE are distinct single bits, so a dialog mode
     * plus a selection mode packs both into one stored int.
     */
    static final int WIFI_MODE = 8;

    static final int DATA_MODE = 16;

    static int SELECTION_MODE = NetworkPrompt.ASK_MODE;
    static final int ASK_MODE = 2;
    static final int REMEMBER_MODE = 4; // The user's selection is remembered and the prompt is skipped

    private ConnectivityReceiver connectivityReceiver;

    LinearLayout settingsLayout;

    Dialog promptDialog;
    Context context;
    TaskCallback callback;
    /**
     * Holds the message argument of the last checkNetwork call, which handleMessage and
     * PromptCallback pass back in when they repeat the check.
     */
    int errorCode;

    Handler handler;
    private Runnable currentTask;

    List pendingTasks; // Hold the requests while network is not ready
    int pendingCount; // Hold the pending count while network is not ready
    /**
     * It is cleared after a choice dialog opens unless disableRemind was called, and it matters
     * only while DIALOG_MODE is WIFI_MODE.
     */
    boolean autoPrompt = true;
    private boolean remindEnabled = true;
    private boolean checksDisabled = false;

    private static void setDialogWidth(Context context, Dialog dialog) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                dm.widthPixels > 800) {
            // For example, a 1280-pixel landscape screen gives 896 pixels, while a 720-pixel
            // portrait screen gives 648.
            params.width = (int) (dm.widthPixels * 0.7);
        } else {
            params.width = (int) (dm.widthPixels * 0.9);
        }

        dialog.getWindow().setAttributes(params);
    }

    public NetworkPrompt() {
        pendingTasks = new ArrayList();
        pendingCount = 0;

        // Built with this as its callback, so handleMessage runs on the looper of the thread that
        // constructed the object.
        handler = new Handler(this);
    }

    /**
     * Decodes the stored mode into the two static modes. A stored 0 becomes 3, which gives
     * DATA_MODE and ASK_MODE. 12 gives WIFI_MODE and REMEMBER_MODE. Any value without bit 0x08
     * counts as DATA_MODE.
     */
    public static void loadPreferences() {
        int mode = CheckDataHolder.getInstance().getSettings().getNetConnectionPrompt();

        // If there is no mode stored yet
        if (mode == 0) {
            mode = 3;
        }

        if ((mode & WIFI_MODE) == WIFI_MODE) {
            DIALOG_MODE = WIFI_MODE;
        } else {
            DIALOG_MODE = DATA_MODE;
        }

        if ((mode & ASK_MODE) == ASK_MODE) {
            SELECTION_MODE = ASK_MODE;
        } else {
            SELECTION_MODE = REMEMBER_MODE;
        }
    }

    // Switch mobile data on through the hidden setMobileDataEnabled method, then start ConnectionWaitTask
    void enableMobileData(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Method[] methods = conMgr.getClass().getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals("setMobileDataEnabled")) {
                try {
                    methods[i].invoke(conMgr, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Stops at the first method with that name. The wait thread below starts even if
                // no such method exists or the call throws.
                break;
            }
        }
        new Thread(new ConnectionWaitTask(this)).start();
    }

    public final void showErrorPrompt(int message) {
        // Without a handler, cancelling the message does nothing, while confirming still re-queues
        // the current task and repeats checkNetwork.
        showErrorPromptWithHandler(message, null, -1);
    }

    public final void showErrorPromptWithHandler(int message, Handler handler, int errorCode) {
        // Default message
        if (message == -1) {
            message = R.string.clouds_sync_net_error_retry;
        }

        // Uses the context saved by the last checkNetwork, and any other kind of context shows
        // nothing.
        if (context instanceof CustomDialogActivity) {
            DialogCallback callback = new PromptCallback(this, handler, errorCode);
            ((CustomDialogActivity) context).showMessageRes(message, 3, callback);
        }
    }

    public final void checkNetwork(final Context context, final TaskCallback callback, final int message) {
        this.context = context;
        this.callback = callback;
        this.errorCode = message;

        ConnectivityManager conMgr = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobNet = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // An age of 0 counts as create mode, which skips both the no-network branch and the prompt
        // branch and falls through to reporting WIFI_MODE.
        boolean createMode = CheckDataHolder.getInstance().getAge() == 0;

        // With neither network connected, each pending task is handed to callback.runTask, but
        // none is removed from the list.
        if (!createMode && !wifi.isConnected() && (mobNet == null || !mobNet.isConnected())) {
            Runnable runnableTask;
            Iterator pendingTasks = this.pendingTasks.iterator();
            while (pendingTasks.hasNext()) {
                runnableTask = (Runnable) pendingTasks.next();
                this.callback.runTask(runnableTask);
            }

            return;
        }

        // Getting here with Wi-Fi down and not in create mode means mobile data is connected. A
        // dialog already on screen makes the call do nothing.
        if (!wifi.isConnected() && !createMode && !checksDisabled) {
            if (promptDialog == null) {
                boolean showDialog = SELECTION_MODE != REMEMBER_MODE;
                // DATA_MODE always asks, while WIFI_MODE asks only when the choice isn't
                // remembered and autoPrompt is set. For example, WIFI_MODE with REMEMBER_MODE
                // skips the dialog and reports 8.
                showDialog = DIALOG_MODE == DATA_MODE ? true : showDialog && autoPrompt;

                if (!showDialog) {
                    // Use the stored choice without asking
                    this.callback.onResult(DIALOG_MODE);
                } else {
                    promptDialog = new Dialog(context, R.style.dialog);
                    promptDialog.setTitle(R.string.tip_dialog_title);
                    LayoutInflater factory = LayoutInflater.from(context);
                    final LinearLayout netConnectLayout = (LinearLayout) factory.inflate(R.layout.dlg_net_connection_prompt, null);//打开对话框布局
                    TextView txtNetConnectPrompt = (TextView) netConnectLayout.findViewById(R.id.txtNetConnectPrompt);
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    // Tighter line spacing on small screens
                    if (dm.heightPixels <= 480) {
                        txtNetConnectPrompt.setLineSpacing(0, 1f);
                    }
                    // The body text is HTML built by AssetReader from the message argument.
                    txtNetConnectPrompt.setText(Html.fromHtml(AssetReader.getPromptHtml(context,message)));
                    Button buttonYes = (Button) netConnectLayout.findViewById(R.id.btnYes);
                    final CheckBox chkRemeberMySelection = (CheckBox) netConnectLayout.findViewById(R.id.chkRemeberMySelection);
                    final CheckBox chkHidePrompt = (CheckBox) netConnectLayout.findViewById(R.id.chkHidePrompt);
                    buttonYes.setOnClickListener(new ButtonYesListener(this, chkRemeberMySelection, chkHidePrompt));

                    Button buttonNo = (Button) netConnectLayout.findViewById(R.id.btnNo);
                    buttonNo.setOnClickListener(new ButtonNoListener(this, chkRemeberMySelection, chkHidePrompt));
                    promptDialog.setContentView(netConnectLayout);
                    promptDialog.show();
                    setDialogWidth(context, promptDialog);

                    // Cancelling receives the No button, so it resolves to DATA_MODE like a No
                    // click.
                    promptDialog.setOnCancelListener(new CancelListener(this, buttonNo, chkRemeberMySelection, chkHidePrompt));
                    // Stops later WIFI_MODE checks from reopening the dialog until a DATA_MODE
                    // choice sets autoPrompt again, and disableRemind keeps it on.
                    if (remindEnabled) {
                        autoPrompt = false;
                    }
                }
            }
        } else {
            // Connected Wi-Fi, create mode or disabled checks all report WIFI_MODE at once.
            this.callback.onResult(WIFI_MODE);
        }
    }

    public final void addPendingTask(Runnable task) {
        pendingTasks.add(task);
    }

    public final Runnable getCurrentTask() {
        return currentTask;
    }

    public final void runWhenNetworkReady(Runnable runnable) {
        // With checks off, the task runs at once on its own thread and is never counted or queued.
        if (checksDisabled) {
            (new Thread(runnable)).start();

            return;
        }

        // Hold the task for future execution
        pendingCount++;

        // Only the first held request builds the dialog and the receiver. Later ones just raise
        // the count, so that handleMessage repeats checkNetwork for each of them.
        if (pendingCount > 1) {
            return;
        }

        if (promptDialog != null) {
            // Prevent repeatedly showing the same dialog
            return;
        }

        // Attach to network stats receiver if not done yet
        if (connectivityReceiver == null) {
            // Registered once and kept until message 1 arrives. It uses the context saved by
            // checkNetwork, so that call must come first.
            connectivityReceiver = new ConnectivityReceiver(this);

            IntentFilter theFilter = new IntentFilter();
            theFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

            context.registerReceiver(connectivityReceiver, theFilter);
        }

        // Show a dialog to prompt user to create network connection
        promptDialog = new Dialog(context, R.style.dialog);
        promptDialog.setTitle(R.string.tip_dialog_title);
        LayoutInflater factory = LayoutInflater.from(context);
        final LinearLayout netSettingLayout = (LinearLayout) factory.inflate(R.layout.net_setting_dialog, null);

        Button button;

        button = (Button) netSettingLayout.findViewById(R.id.btnOK);
        Button btnNetOpenErr = (Button)netSettingLayout.findViewById(R.id.btnNetOpenErr);
        Button buttonCancel;

        buttonCancel = (Button) netSettingLayout.findViewById(R.id.btnCancel);

        // One listener instance is shared by the OK, Cancel and error buttons.
        SettingsClickListener onClickListener = new SettingsClickListener(this);
        button.setOnClickListener(onClickListener);
        buttonCancel.setOnClickListener(onClickListener);
        btnNetOpenErr.setOnClickListener(onClickListener);

        // Kept so that message 2 can swap the instruction views inside this layout.
        settingsLayout = netSettingLayout;

        promptDialog.setContentView(netSettingLayout);
        promptDialog.show();
        NetworkPrompt.setDialogWidth(context, promptDialog);
    }

    public final Runnable takeNextTask() {
        if (pendingTasks.size() > 0) {
            // The oldest task leaves first and is remembered, so that PromptCallback can put it
            // back on retry.
            currentTask = (Runnable) pendingTasks.remove(0);

            return currentTask;
        } else {
            // An empty queue yields a fresh no-op task, never null, and currentTask keeps the
            // previously taken task.
            return new NoOpTask(this);
        }
    }

    public final void disableRemind() {
        remindEnabled = false;
    }

    public final void disableChecks() {
        // Nothing in this class resets the flag, so the instance stays unchecked from then on.
        checksDisabled = true;
    }

    @Override
    public final boolean handleMessage(Message message) {
        // Message 1 ends a wait. The dialog goes, each held request reruns checkNetwork with the
        // saved arguments, and the receiver is released.
        if (message.what == 1) {
            // Close the prompt and re-run the held checks
            if (promptDialog != null && promptDialog.isShowing()) {
                promptDialog.dismiss();
            }

            promptDialog = null;

            NetworkPrompt networkPrompt;
            // Repeat prompt with the stored message code for pending tasks
            for (int i = 0; i < pendingCount; i++) {
                networkPrompt = this;
                networkPrompt.checkNetwork(networkPrompt.context, networkPrompt.callback, networkPrompt.errorCode);
            }
            pendingCount = 0;

            // Release connectivity receiver
            if (connectivityReceiver != null) {
                context.unregisterReceiver(connectivityReceiver);
            }
            connectivityReceiver = null;

            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        } else if (message.what == 2) {
            // Set instruction
            View page = settingsLayout.findViewById(R.id.vw_net_setting1);
            View setting2 = settingsLayout.findViewById(R.id.vw_net_setting2);
            View setting3 = settingsLayout.findViewById(R.id.vw_net_setting3);

            page.setVisibility(View.GONE);
            setting2.setVisibility(View.GONE);
            setting3.setVisibility(View.VISIBLE);
        }

        return false;
    }
}
