/*
 * Edits a user's blood pressure settings: a medical-history bit mask built from checkboxes, a
 * daily medicine time stored as minutes after midnight, and body height and weight. setupViews
 * builds one checkbox per resource entry and picks the user, either from the database or from the
 * current check report. It then queues a load task behind a network check, and handleMessage fills
 * the views from bpSettings and userBody when message 11 arrives. btnOK_onClick validates the
 * input, writes it into those same objects and queues a save task. Message 13 then either finishes
 * with RESULT_OK or moves on to the class named in the intent.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.bp.model.TimeSpan;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.user.model.UserSyncInfo;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi.util.InputValidator;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.Calendar;

// 血压设置界面
public class BPSettingActivity extends BaseActivity implements Handler.Callback,
	    TaskCallback
{
	/**
	 * Built on this activity as its callback, so handleMessage receives the load and save outcomes
	 * (11, 12, 13).
	 */
	Handler handler;
	/**
	 * Holds the pending load and save tasks and runs the network check before they start.
	 */
	private NetworkPrompt netRequester;
	UserInfo user;
	/**
	 * Height and weight; created on demand in btnOK_onClick when still null, using the user's
	 * remote id.
	 */
	UserSyncInfo userBody;
	/**
	 * Medical-history mask and medicine time; created on demand in btnOK_onClick when still null.
	 */
	TimeSpan bpSettings;

	/**
	 * Parses the "H:M" text of the time view into minutes, e.g. "8:15" gives 8*60+15 = 495.
	 * Unpadded text such as "9:5" written by handleMessage parses the same way, to 545.
	 */
	private int getTakeMedicineMinutes()
	{
	    TextView timeView = (TextView) this.findViewById(R.id.txtTakeMedicineTime);
	    String timeStr = timeView.getText().toString();
	    if (timeStr == null || timeStr.length() == 0)
	    {
	        // An empty field falls back to 9:30, i.e. 570 minutes.
	        return 9 * 60 + 30;
	    }
	    String[] timeParts = timeStr.split(":");
	    int val = Integer.parseInt(timeParts[0]) * 60 + Integer.parseInt(timeParts[1]);
	    return val;
	}
	
	@Override
	protected final int getLayoutId()
	{
        return R.layout.bp_setting_activity;
	}

	@Override
	public final void onResult(int state)
    {
        // State 8 from the network check starts the next pending task on a background thread. Any
        // other state just restores the content view.
        if (state == 8)
        {
            showLoading();//显示正在加载的提示
            new Thread(netRequester.takeNextTask()).start();
        }
        else
        {
            showContent();
        }
    }

	@Override
	protected final void fillReturnBundle(Bundle savedInstanceState)
	{
	    
	}

	@Override
    public final void runTask(Runnable task)
    {
        // Delegates to NetworkPrompt, which runs the task only once the network is ready.
        netRequester.runWhenNetworkReady(task);
    }
	
	@Override
	protected final void setupViews()
	{
        handler = new Handler(this);
        netRequester = new NetworkPrompt();
		
		// Each child added to this container must be a CheckBox, because btnOK_onClick and
		// handleMessage cast every child without checking its type.
		LinearLayout container = (LinearLayout)findViewById(R.id.vw_medical_history);
		float scale = this.getResources().getDisplayMetrics().density;
		int pad = (int)(scale * 5);
		container.setPadding(pad, pad, pad, pad);
		container.setOrientation(LinearLayout.VERTICAL);
		
		// Each entry has the form "flag,text". The flag goes into the tag and is later OR-ed into
		// or tested against the mask, so each flag should be a distinct bit, e.g. "4,Diabetes". An
		// entry without a comma makes indexOf return -1 and substring throw.
		String[] historyArray = this.getResources().getStringArray(R.array.array_bp_medical_history);
		for (int i = 0; i < historyArray.length; i++)
		{
		    int commaIndex = historyArray[i].indexOf(',');
		    String historyFlag = historyArray[i].substring(0, commaIndex);
	        String historyText = historyArray[i].substring(commaIndex + 1);
	        CheckBox chkBox = new CheckBox(this);
	        chkBox.setBackgroundResource(R.drawable.clickable_row_normal);
	        chkBox.setTag(historyFlag);
	        chkBox.setText(historyText);
	        chkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
	        chkBox.setTextColor(this.getResources().getColor(R.color.text_color));
	        chkBox.setButtonDrawable(R.drawable.checkbox);
	        historyFlag.equals("0");
	        container.addView(chkBox);
	        chkBox.setOnCheckedChangeListener(new MedicalHistoryCheckedListener(this));
		}

		// Opened from system settings, the user is loaded from the database by the userId extra.
		// Otherwise the user comes from the active check report.
		boolean modifySettings = this.getIntent().getBooleanExtra("systemSettingFlag", false);
		if (modifySettings)
		{
    		int userId = this.getIntent().getIntExtra("userId", 0);
    		DatabaseHelper dbHelper = new DatabaseHelper(this);
    		user = dbHelper.findUserById(userId);
    		dbHelper.close();
		}
		else
		{
		    user = CheckDataHolder.getInstance().getReport().getUser();
		}
		
		// Without a user nothing below can run, so the screen closes straight away.
		if (user == null)
		{
		    this.finish();
		    return;
		}
		
		//显示初始年龄
		int yearOfBirth = user.getYearOfBirth();
		int yearNow = Calendar.getInstance().get(Calendar.YEAR);
        // Shows current year minus birth year plus one, e.g. a birth year 40 years back displays
        // 41.
        int age = yearNow - yearOfBirth;
        TextView txtAge = (TextView) this.findViewById(R.id.txtAge);
        txtAge.setText("" + ((int) age + 1));
		
        //从服务器上获取用户选项
		netRequester.addPendingTask(new LoadBpDataTask(this, (byte) 0));
		netRequester.checkNetwork(this, this, R.raw.net_conn_prompt_query);
		
		if (this.getIntent().getBooleanExtra("showWizardDialog", false))
		{
	        this.showTip("file:///android_asset/bp_setting_help.htm");
		}
	
	}

	public void btnOK_onClick(View source)
	{
		// Taps are ignored while the loading overlay is visible, so a load or save in progress
		// can't be overlapped.
		if (this.findViewById(R.id.vw_loading).getVisibility() == View.VISIBLE) return;
		
		//判断是否选择了病史
		LinearLayout container = (LinearLayout)findViewById(R.id.vw_medical_history);
		// Each checked box's tag is OR-ed in, e.g. boxes tagged 1 and 4 give a mask of 5.
		int flag = 0;
		boolean noItemSelected = true;
		for (int i = 0; i < container.getChildCount(); i++)
		{
			View v = container.getChildAt(i);
			CheckBox chkBox = (CheckBox)v;
			if (chkBox.isChecked())
			{
				int historyFlag = Integer.parseInt(chkBox.getTag().toString());
				flag = flag | historyFlag;
				noItemSelected = false;
			}
		}
		if (noItemSelected)
		{
		    this.showTipRes(R.string.bp_setting_please_select_range);
		    return;
		}
		
		if (userBody == null)
		{
		    userBody = new UserSyncInfo();
		    userBody.setUserId(user.getRemoteUserId());
		}
		
        //判断身高是否被更新
        TextView txtUserHeight = (TextView) findViewById(R.id.txtUserHeight);
        // A height outside 40–250 is skipped rather than rejected, unless a positive height was
        // already stored. In that case the save stops with a toast, so a valid stored value is
        // never silently kept after a bad edit.
        if (InputValidator.isNumberInRange(txtUserHeight.getText().toString(), 40f, 250f))
        {
            userBody.setHeight(Float.parseFloat(txtUserHeight.getText().toString()));
        }
        else if (userBody != null && userBody.getHeight() > 0f)
        {
            ToastUtil.showToastRes(this, R.string.msg_bmi_height_input_error);
            return;
        }
        
        //判断体重是否被更新
        TextView txtUserWeight = (TextView) findViewById(R.id.txtUserWeight);
        // Same rule as height, with a 5–150 range for weight.
        if (InputValidator.isNumberInRange(txtUserWeight.getText().toString(), 5f, 150f))
        {
            userBody.setWeight(Float.parseFloat(txtUserWeight.getText().toString()));
        }
        else if (userBody != null && userBody.getWeight() > 0f)
        {
            ToastUtil.showToastRes(this, R.string.msg_bmi_weight_input_error);
            return;
        }
        
        if (bpSettings == null)
        {
            bpSettings = new TimeSpan();
        }
        bpSettings.setMedicalHistory(flag);
        // The medicine time is stored as minutes after midnight, read back from the time view.
        bpSettings.setTakeMedicineTime(this.getTakeMedicineMinutes());//采用结束时间存储TakeMedicineTime
		
        this.setLoadingText(R.string.clouds_data_sync_saving);
		// Saving runs behind the same network check as loading; its outcome comes back as message
		// 13 or 12.
		netRequester.addPendingTask(new SaveBpDataTask(this, (byte) 0));
		netRequester.checkNetwork(this, this, R.raw.net_conn_prompt_query);
	}

	public void btnTimePicker_onClick(View source)
	{
	    int minutes = this.getTakeMedicineMinutes();
	    // Splits total minutes into hours and minutes, e.g. 495 gives 8 h 15 min, for a 24-hour
	    // picker.
	    int hours = (minutes - minutes % 60) / 60;
	    minutes = minutes % 60;
        new TimePickerDialog(this, new TakeMedicineTimeListener(this), hours, minutes, true).show();
	}

	@Override
	protected final void prepareExit()
    {
	    
    }

    @Override
    public boolean handleMessage(Message msg)
	{
	    // 11 means the settings loaded. Each checkbox is ticked when all bits of its tag are set
	    // in the stored mask, e.g. a mask of 5 ticks tags 1 and 4 but not 2.
	    if (msg.what == 11)
        {
            showContent();
            
            if (bpSettings != null)
            {
                LinearLayout container = (LinearLayout)findViewById(R.id.vw_medical_history);
                for (int i = 0; i < container.getChildCount(); i++)
                {
                    CheckBox chkBox = (CheckBox) container.getChildAt(i);
                    int key = Integer.parseInt(chkBox.getTag().toString());
                    boolean checked = (bpSettings.getMedicalHistory() & key) == key;
                    chkBox.setChecked(checked);
                }
                
                int minutes = bpSettings.getTakeMedicineTime();
                int hours = (minutes - minutes % 60) / 60;
                minutes = minutes % 60;
                TextView timeView = (TextView) this.findViewById(R.id.txtTakeMedicineTime);
                // Minutes are written without zero padding, e.g. 9:5; getTakeMedicineMinutes
                // parses this back correctly.
                timeView.setText(hours + ":" + minutes);
            }
            if (userBody != null)
            {
                // Only positive values are shown, so an unset height or weight leaves the field
                // empty.
                if (userBody.getHeight() > 0f)
                {
                    TextView txtUserHeight = (TextView) findViewById(R.id.txtUserHeight);
                    txtUserHeight.setText("" + ChartUtils.floatToString(userBody.getHeight()));
                }
                if (userBody.getWeight() > 0f)
                {
                    TextView txtUserWeight = (TextView) findViewById(R.id.txtUserWeight);
                    txtUserWeight.setText("" + ChartUtils.floatToString(userBody.getWeight()));
                }
            }
        }
        else if (msg.what == 12)//服务器通信异常处理
        {
            showContent();
            netRequester.showErrorPrompt(-1);
        }
        else if (msg.what == 13)
        {
            showContent();
            boolean modifySettings = this.getIntent().getBooleanExtra("systemSettingFlag", false);
            if (modifySettings)
            {
                this.setResult(Activity.RESULT_OK);
                this.finish();
            }
            else
            {
                Bundle bundle = new Bundle();  
                bundle.putInt("medicalHistory", bpSettings.getMedicalHistory());
                Class closeClass = null;
                try
                {
                    // If the class name can't be resolved, the stack trace is printed and the
                    // screen stays where it is.
                    closeClass = Class.forName(this.getIntent().getStringExtra("bpCheckClass"));
                    this.navigate(closeClass, bundle, true);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return false;
                }
            }
        }
		return false;
	}
}
