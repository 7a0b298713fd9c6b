/*
 * Base screen for a Bluetooth health check: it enables Bluetooth, searches for and bonds with a
 * monitor, then turns the monitor's packets into chart samples and check results. setupViews
 * builds the shared Handler, the parsers and a BluetoothReceiver, then starts a
 * BluetoothConnectThread. Every component that is given the Handler reports back through
 * handleMessage, which keys on msg.what to advance the search thread's stage, update the four-step
 * progress panel, or feed received bytes to the parsers. Subclasses supply the chart, rules hooks,
 * flags and help text through abstract methods. prepareExit stops the device link, logs the
 * elapsed check time via finishCheck and copies chart readings into the shared report.
 */
package cn.com.callador.pocket_health.mobi.base_check.activity;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckStatus;
import cn.com.callador.pocket_health.mobi.base_check.protocol.CheckResultInfo;
import cn.com.callador.pocket_health.mobi.base_check.protocol.UserDataSync;
import cn.com.callador.pocket_health.mobi.base_check.protocol.parser.PacketParser;
import cn.com.callador.pocket_health.mobi.base_check.widget.HealthChartView;
import cn.com.callador.pocket_health.mobi.bluetooth.BluetoothCommThread;
import cn.com.callador.pocket_health.mobi.bluetooth.BluetoothPairingHelper;
import cn.com.callador.pocket_health.mobi.bluetooth.BluetoothReceiver;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.session.CheckRulesLoader;
import cn.com.callador.pocket_health.mobi.system.activity.AudioActivity;
import cn.com.callador.pocket_health.mobi.system.service.ActiveModuleService;
import cn.com.callador.pocket_health.mobi.system.service.HealthCheckLogUploader;
import cn.com.callador.pocket_health.mobi.system.service.InstallReportTask;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.util.SimOperator;
import cn.com.callador.pocket_health.mobi.util.SimOperatorChecker;
import cn.com.callador.pocket_health.mobi.widget.ProgressChangeListener;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public abstract class CheckMonitorActivity extends AudioActivity  implements Handler.Callback  {
	
	/**
	 * Static, so one socket is shared by every instance of the subclasses; btnRetry closes it
	 * before starting a new search.
	 */
	protected static BluetoothSocket socket;
	/**
	 * Process-wide comm thread; packets reach this screen only after message 8 points its handler
	 * here, and prepareExit detaches it again.
	 */
	protected BluetoothCommThread packetChannel = BluetoothCommThread.getInstance();

	protected BluetoothReceiver btReceiver = null;
	/**
	 * Passed to each parser as its guest mode before every parse call in handleMessage.
	 */
	protected boolean ReconnectCallback;
	/**
	 * Gates message-10 data handling and onSocketFailure; startSearch sets it true, and a failed
	 * device identity check in handleResponse sets it false.
	 */
	protected boolean active;
	public Handler handler;

	protected BluetoothDevice bluetoothDevice;
	protected BluetoothAdapter bluetoothAdapter;
	protected BluetoothConnectThread searchTask;
	/**
	 * Set once, from the first sample batch the chart accepts; zero means none has been accepted
	 * yet.
	 */
	protected long startTime;
	/**
	 * Wall-clock milliseconds of the last data message, refreshed even when no parser runs.
	 */
	protected long lastReceiveTime;
	protected ProgressChangeListener progressListener;
	
	/**
	 * Filled in setupViews; prepareExit nulls each slot so later data messages skip them.
	 */
	protected CheckResultInfo[] parsers;
	
	protected HealthChartView chartView;
	private View bluetoothDialogView;
	protected LinearLayout loadingLayout;
	/**
	 * Read from a string resource; data messages are parsed only when it equals 2.
	 */
	protected int protocolVersion;

	private Date connectTime;

	@Override
	protected void fillReturnBundle(Bundle bundle) {
	}
	@Override
	protected void onAudioStart(String tag) {		
	}
	@Override
	protected void onAudioEnd(String tag) {		
	}
	/**
	 * The early return on missing settings leaves handler, parsers and receiver unset, so none of
	 * the Bluetooth flow starts. The Handler is created before the parsers and the receiver
	 * because both are handed it.
	 */
	@Override
	protected void setupViews() {
		if(CheckDataHolder.getInstance().getSettings() == null) return;		

		if(getChartViewId()>0) chartView = (HealthChartView)findViewById(getChartViewId());		
		
		handler = new Handler(this);;
		
		// A Java class name contains no comma, so this array has a single entry and one parser of
		// PacketParser's class is created reflectively.
		String[] classNames = (PacketParser.class).getName().split(",");
		parsers = new CheckResultInfo[classNames.length];

		protocolVersion = Integer.parseInt(getResources().getString(R.string.bt_protocol_version).toString());
		
		// Each parser failure is caught and logged on its own, leaving that slot null; later loops
		// check for null.
		for(int i=0;i<parsers.length;i++){
			try {
				parsers[i] = (CheckResultInfo)Class.forName(classNames[i]).newInstance();
				parsers[i].setHandler(this.handler);
				onParserReady(parsers[i]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The Bluetooth progress panel is added at index 0 of the main frame, so it sits below
		// views added later; it starts hidden.
		loadingLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.bt_init, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		loadingLayout.setLayoutParams(lp);
		loadingLayout.setVisibility(View.GONE);

		FrameLayout mainPanel = (FrameLayout)findViewById(R.id.vw_main_frame);
		mainPanel.addView(loadingLayout,0);

		// Rules are looked up only when the subclass supplies a chart. Without a report user, a
		// default user born in 1980 is used. Age counts the current year as year one: a birth year
		// one year before the current year gives age 2.
		if(chartView!=null) {
			showBtPanel();

			int year = Calendar.getInstance().get(Calendar.YEAR);
			UserInfo user = CheckDataHolder.getInstance().getReport()!=null ?
					CheckDataHolder.getInstance().getReport().getUser() : null ;
			if(user == null) {
				user = new UserInfo();
				user.setYearOfBirth(1980);
			}
			int age = year - user.getYearOfBirth() + 1;
			int gender = user.getSex();
			
			List oxygenRules = CheckRulesLoader.findRulesFor("oxygen",age,gender);
			List heartRateRules = CheckRulesLoader.findRulesFor("heartRate",age,gender);
			List temperatureRules = CheckRulesLoader.findRulesFor("bodyTemperature",age,gender);
			
			onHeartRateRules(heartRateRules);
			
			chartView.setOxygenRules(oxygenRules);		
			chartView.setHeartRateRules(heartRateRules);
			chartView.setTemperatureRules(temperatureRules);
			
		
		}
		
        TextView txtView = (TextView)findViewById(R.id.txtBtInitHelp);    
        String str = this.getHelpText();
        txtView.setText(Html.fromHtml(str));

		// The receiver is registered for adapter state changes, found devices and discovery end,
		// and reports through the same Handler.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		btReceiver = new BluetoothReceiver();
		btReceiver.setHandler(this.handler);

        registerReceiver(btReceiver, filter);
		
		BluetoothCommThread.setFlags(this.getBtFlags());
    	
		// Subclass initialisation runs before the first search so the search starts with the
		// subclass ready.
		onInit();    	
		startSearch();
		

		if(CheckDataHolder.getInstance().getReport() != null)	{
			UserDataSync.sync(this.getApplicationContext(), CheckDataHolder.getInstance().getReport().getUser());
		}
		
		CheckMonitorActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * Dialog 21 is the Bluetooth settings dialog created in onCreateDialog.
	 */
	public void btnBTSettingCancel_onClick( View source ){
		dismissDialog(21);
	}
	/**
	 * Persists the lock-device checkbox as 1 or 0 into the shared settings and saves them to the
	 * database before closing the dialog.
	 */
	public void btnBTSettingOK_onClick( View source ){

		CheckBox chk = (CheckBox)bluetoothDialogView.findViewById(R.id.chkLockDevice);
		CheckDataHolder.getInstance().getSettings().setLockDevice(chk.isChecked()?1:0);
		DatabaseHelper dbh = new DatabaseHelper(this);
		dbh.saveAppConf(CheckDataHolder.getInstance().getSettings());
		dbh.close();
		dismissDialog(21);
	}
	/**
	 * showDialog builds the dialog on first use, which sets bluetoothDialogView. The toggle is
	 * switched off when there is no adapter or it is off, and on when it is on; in turning-on or
	 * turning-off states it keeps its current value.
	 */
	public void btnBTSetting_onClick( View source ){
	    showDialog(21);		
	    if(bluetoothDialogView!=null){
		    ToggleButton btn = (ToggleButton)bluetoothDialogView.findViewById(R.id.tBtnBTSwitch);
			if(bluetoothAdapter == null) bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if(bluetoothAdapter==null  || bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF){
				btn.setChecked(false);
			}else if(bluetoothAdapter!=null  && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON){
				btn.setChecked(true);
			}
			
			int lockDevice = CheckDataHolder.getInstance().getSettings().getLockDevice();
			CheckBox chk = (CheckBox)bluetoothDialogView.findViewById(R.id.chkLockDevice);
			chk.setChecked(lockDevice==1);
	    }
	}
	
	/**
	 * Cancels discovery, closes the shared socket and forgets the device, disables the adapter,
	 * resets the panel and starts a fresh search.
	 */
	public void btnRetry_onClick( View source ){
		if(bluetoothAdapter!=null) bluetoothAdapter.cancelDiscovery();		
		try{
			if(socket!=null) socket.close();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		this.bluetoothDevice = null;		
		
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();	
		if(bluetoothAdapter!=null) bluetoothAdapter.disable();
		
		showStage("reset");
		startSearch();
	}
	
	/**
	 * Drives the four-step panel: enabling, searching, bonding, testing. A success stage hides
	 * that step's spinner, shows its success icon and starts the next step's spinner; an error
	 * stage shows the error icon and the retry view. "reset" returns all four steps to their idle
	 * icon and hides retry. Any other string only looks the views up.
	 */
	protected final void showStage(String stage){
		ProgressBar prog_bt_init = (ProgressBar)findViewById(R.id.prog_bt_init);
		ImageView img_bt_searching1 = (ImageView)findViewById(R.id.img_bt_searching1);
		ImageView img_bt_searching2 = (ImageView)findViewById(R.id.img_bt_searching2);
		ProgressBar prog_bt_enabling =(ProgressBar)findViewById(R.id.prog_bt_enabling);
		ImageView img_bt_enabling1 = (ImageView)findViewById(R.id.img_bt_enabling1);
		ImageView img_bt_enabling2 = (ImageView)findViewById(R.id.img_bt_enabling2);
		ProgressBar prog_bt_bounding = (ProgressBar)findViewById(R.id.prog_bt_bounding);
		ImageView img_bt_bounding1 = (ImageView)findViewById(R.id.img_bt_bounding1);
		ImageView img_bt_bounding2 = (ImageView)findViewById(R.id.img_bt_bounding2);
		ProgressBar prog_bt_testing = (ProgressBar)findViewById(R.id.prog_bt_testing);
		ImageView img_bt_testing1 = (ImageView)findViewById(R.id.img_bt_testing1);
		ImageView img_bt_testing2 = (ImageView)findViewById(R.id.img_bt_testing2);

		View vw_bt_retry = findViewById(R.id.vw_bt_retry);
		
		if(stage.equals("begin_enabling")){
			prog_bt_enabling.setVisibility(View.VISIBLE);
			img_bt_enabling1.setVisibility(View.GONE);
			img_bt_enabling2.setVisibility(View.GONE);
			vw_bt_retry.setVisibility(View.GONE);
		} else if(stage.equals("enabled_success")){
			prog_bt_enabling.setVisibility(View.GONE);
			img_bt_enabling2.setImageResource(R.drawable.bt_init_success);
			img_bt_enabling2.setVisibility(View.VISIBLE);
			img_bt_enabling1.setVisibility(View.VISIBLE);
			prog_bt_init.setVisibility(View.VISIBLE);
			img_bt_searching1.setVisibility(View.GONE);
			img_bt_searching2.setVisibility(View.GONE);
		} else if(stage.equals("enabled_error")){
			prog_bt_enabling.setVisibility(View.GONE);
			img_bt_enabling2.setImageResource(R.drawable.bt_init_error);
			img_bt_enabling1.setVisibility(View.VISIBLE);
			img_bt_enabling2.setVisibility(View.VISIBLE);
			vw_bt_retry.setVisibility(View.VISIBLE);
		} else if(stage.equals("search_success")){
			prog_bt_init.setVisibility(View.GONE);
			img_bt_searching2.setImageResource(R.drawable.bt_init_success);
			img_bt_searching2.setVisibility(View.VISIBLE);
			img_bt_searching1.setVisibility(View.VISIBLE);
			prog_bt_bounding.setVisibility(View.VISIBLE);
			img_bt_bounding1.setVisibility(View.GONE);
			img_bt_bounding2.setVisibility(View.GONE);
		} else if(stage.equals("search_error")){
			prog_bt_init.setVisibility(View.GONE);
			img_bt_searching2.setImageResource(R.drawable.bt_init_error);
			img_bt_searching2.setVisibility(View.VISIBLE);
			img_bt_searching1.setVisibility(View.VISIBLE);
			vw_bt_retry.setVisibility(View.VISIBLE);
			showTip("file:///android_asset/device_not_open.htm");
		} else if(stage.equals("bounded_success")){
			prog_bt_bounding.setVisibility(View.GONE);
			img_bt_bounding2.setImageResource(R.drawable.bt_init_success);
			img_bt_bounding2.setVisibility(View.VISIBLE);
			img_bt_bounding1.setVisibility(View.VISIBLE);
			prog_bt_testing.setVisibility(View.VISIBLE);
			img_bt_testing1.setVisibility(View.GONE);
			img_bt_testing2.setVisibility(View.GONE);
		} else if(stage.equals("bounded_error")){
			prog_bt_bounding.setVisibility(View.GONE);
			img_bt_bounding2.setImageResource(R.drawable.bt_init_error);
			img_bt_bounding2.setVisibility(View.VISIBLE);
			img_bt_bounding1.setVisibility(View.VISIBLE);
			vw_bt_retry.setVisibility(View.VISIBLE);
		} else if(stage.equals("reset")){
			prog_bt_enabling.setVisibility(View.GONE);
			img_bt_enabling1.setVisibility(View.VISIBLE);
			img_bt_enabling2.setVisibility(View.GONE);
			prog_bt_init.setVisibility(View.GONE);
			img_bt_searching1.setVisibility(View.VISIBLE);
			img_bt_searching2.setVisibility(View.GONE);
			prog_bt_bounding.setVisibility(View.GONE);
			img_bt_bounding1.setVisibility(View.VISIBLE);
			img_bt_bounding2.setVisibility(View.GONE);
			prog_bt_testing.setVisibility(View.GONE);
			img_bt_testing1.setVisibility(View.VISIBLE);
			img_bt_testing2.setVisibility(View.GONE);
			vw_bt_retry.setVisibility(View.GONE);
		}
	}	
	
	/**
	 * Order matters: flags go to 0 and a probe is sent, parsers lose their handler, then
	 * finishCheck logs the elapsed time while connectTime is still set. Nulling the parsers stops
	 * later data messages from parsing.
	 */
	@Override
	protected void prepareExit() {
		BluetoothCommThread.setFlags(0);
		try{
			if(packetChannel!=null) packetChannel.sendProbe();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		for(int i=0;parsers!=null && i<parsers.length;i++){
			if(parsers[i]!=null) parsers[i].setHandler(null);
		}
		finishCheck();
		try{
			if(packetChannel!=null && packetChannel.getRunning()) packetChannel.setHandler(null);
			for(int i=0;parsers!=null && i<parsers.length;i++){
				if(parsers[i]!=null){
					parsers[i].setHandler(null);
					parsers[i] = null;
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// Chart readings are stored in the report fields as the code names them: oxygen in record
		// type and name, heart rate in sequence and note, temperature in score and remark; a label
		// is written only when a rule was matched.
		if(chartView!=null){
			CheckRecord record = CheckDataHolder.getInstance().getReport();
			if(record!=null){
				record.setRecordType(chartView.getOxygenValue());
				if(chartView.getOxygenRule()!=null) record.setName(chartView.getOxygenRule().getLabel());
				record.setSequence(chartView.getHeartRateValue());
				if(chartView.getHeartRateRule()!=null) record.setNote(chartView.getHeartRateRule().getLabel());
				record.setScore(chartView.getTemperatureValue());
				if(chartView.getTemperatureRule()!=null) record.setRemark(chartView.getTemperatureRule().getLabel());
				// temperatures below 36 or exactly 45 are not kept
				if(record.getScore() < 36.0F || record.getScore() == 45.0F) record.setScore(0.0F);
			}
			CheckDataHolder.getInstance().setReport(record);
		}
		if(bluetoothAdapter!=null && bluetoothAdapter.isDiscovering()) bluetoothAdapter.cancelDiscovery();
		// Stage 999 together with stopRunning halts the search thread; the same pair is used in
		// onKeyDown and for message 402.
		if(this.searchTask!=null && this.searchTask.isRunning()){
			this.searchTask.setStage(999);
			this.searchTask.stopRunning();
		}
		new Thread(new InstallReportTask(this)).start();
		stopMusic();
		super.prepareExit();
	}
	
	/**
	 * Hooks each subclass implements; setupViews, handleMessage, finishCheck and prepareExit call
	 * them at the matching points of the flow.
	 */
	protected abstract void onWaveStop();
	protected abstract void onWaveStart();
	protected abstract void onParserReady(CheckResultInfo parser);
	protected abstract void onDataReceived(List datas);
	protected abstract int getChartViewId();
	protected abstract void onHeartRateRules(List rules);
	protected abstract void onSocketError();
	protected abstract void onInit();
	protected abstract void onConnected();
	protected abstract String getHelpText();
	protected abstract CheckStatus getCheckStatus();
	protected abstract int getBtFlags();
	protected abstract int getLayoutId();

	/**
	 * Keeps the inflated content in bluetoothDialogView so the settings button handlers can reach
	 * the toggle and the checkbox; other ids fall through to the parent.
	 */
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog;
		switch(id){
			case 21:
					dialog = new Dialog(this, R.style.dialog);     					
					dialog.setTitle(R.string.dlg_title_bt_setting);
					
					LinearLayout content = (LinearLayout)getLayoutInflater().inflate(R.layout.dlg_bt_setting, null); 
					bluetoothDialogView = content;
					dialog.setContentView(content);
					this.showCentered(dialog);

					ToggleButton btn = (ToggleButton)content.findViewById(R.id.tBtnBTSwitch);
					btn.setOnClickListener(new BluetoothToggleListener(this,btn));
					
	    		    bluetoothDialogView = content;
					
					
					break;

		default: dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * An exception while unregistering the receiver is caught and logged, so teardown still
	 * reaches super.onDestroy.
	 */
	@Override
	protected void onDestroy(){ 
		
		try{
			unregisterReceiver(btReceiver);
		}catch(Exception ex){
			ex.printStackTrace();
		}
    	super.onDestroy(); 
	}
    
    /**
     * Back during a running search stops the search and offers retry instead of leaving the
     * screen; otherwise back is handled normally.
     */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ){
    	boolean ret = false;
    	if(keyCode== KeyEvent.KEYCODE_BACK) {
    		if(this.searchTask!=null && this.searchTask.isRunning()) {
    			if(bluetoothAdapter!=null && bluetoothAdapter.isDiscovering()) bluetoothAdapter.cancelDiscovery();
    			this.searchTask.setStage(999);
    			this.searchTask.stopRunning();
    			showStage("reset");
    			this.findViewById(R.id.vw_bt_retry).setVisibility(View.VISIBLE);
    		}else{
    			ret = super.onKeyDown(keyCode, event);    		
    		}
    	}else{
    		ret = super.onKeyDown(keyCode, event);
    	}
    	return ret;
    }

	
	/**
	 * Hides both the loading and main views and shows the Bluetooth progress panel.
	 */
	protected void showBtPanel(){
		findViewById(R.id.vw_loading).setVisibility(View.GONE);
		findViewById(R.id.vw_main).setVisibility(View.GONE);
		this.loadingLayout.setVisibility(View.VISIBLE);
	}
	
	// Shows the Bluetooth panel; the BP screens also hide their medical-history remark (BPCheckAndCommonUIActivity).
	protected void hideMedicalHistoryRemark(){
		showBtPanel();
	}
	
	/**
	 * Hides the Bluetooth panel before the parent shows the content.
	 */
	@Override
	public final void showContent(){
		this.loadingLayout.setVisibility(View.GONE);
		super.showContent();
	}

	/**
	 * A new search thread is created only if none is running, so repeated calls never run two
	 * searches at once.
	 */
	public final void startSearch(){
		active = true;

		if(this.searchTask==null || !this.searchTask.isRunning()){
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			this.searchTask = new BluetoothConnectThread(this, (byte)0);
			this.searchTask.start();
		}
	}

	/**
	 * Message 400 maps the adapter state to search stage 2 for turning off or off and 3 for on.
	 * Message 401 takes the found address and name only while no device is known and moves to
	 * stage 5. Message 402 acts only in stage 3 or 4: with no device it moves to stage 4 when
	 * discovery mode is 1, or otherwise reports a search error and stops.
	 */
	@Override
	public boolean handleMessage(Message msg) {

		if(msg.what == 1){
			showBtPanel();
			showStage("begin_enabling");
		}else if(msg.what == 400){
			if(this.searchTask!=null){
				int state = msg.getData().getInt("state");
				if(state==BluetoothAdapter.STATE_TURNING_OFF || state==BluetoothAdapter.STATE_OFF ){
					this.searchTask.setStage(2);
				}else if(state==BluetoothAdapter.STATE_ON){
					this.searchTask.setStage(3);
				}
			}
		}else if(msg.what == 401){
			if(bluetoothDevice==null && this.searchTask!=null){
				this.searchTask.setDeviceAddress(msg.getData().getString("deviceAddress"));
				this.searchTask.setMacAddress(msg.getData().getString("deviceName"));
				showStage("search_success");
				this.searchTask.setStage(5);
			}
		}else if(msg.what == 402){
			if(this.searchTask!=null && (this.searchTask.getStage()==3 || this.searchTask.getStage()==4) ){	
				if(bluetoothDevice==null){
					if(this.searchTask.getDiscoveryMode()==1){
						this.searchTask.setStage(4);
					}else{
						this.handler.sendEmptyMessage(5);
						this.searchTask.setStage(999);
						queue("audios/device_not_found");
					}
				}else{
					this.searchTask.setStage(5);
				}
			}				
		}else if(msg.what == 4){
			showStage("search_success");
		}else if(msg.what == 5){
			showStage("search_error");
		}else if(msg.what == 404){
			if(this.searchTask!=null){
				int state = msg.getData().getInt("state");
				if(state==BluetoothDevice.BOND_BONDED){
					this.searchTask.setStage(6);
				}else{
					this.searchTask.setBondChangeCount(this.searchTask.getBondChangeCount()+1);
				}
			}							
		}else if(msg.what == 10){
			if(!active) return false;
			Bundle datas = msg.getData();
			this.lastReceiveTime = new Date().getTime();
			int len = datas.getInt("len");
			byte[] bytes = datas.getByteArray("bytes");
			for(CheckResultInfo parser:this.parsers){
				try {
					if(parser!=null && 2==this.protocolVersion){
						parser.setGuestMode(this.ReconnectCallback);
						List list = parser.parse(bytes, len);
						if(chartView!=null) {
						    if(chartView.addSamples(list)){
								Date now = new Date();
								long nowtime = now.getTime();

								if(this.startTime==0) {
									this.startTime = nowtime;
								}
								onDataReceived(list);
								
						    }
						}else{
							onDataReceived(list);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else if(msg.what == 2){
			showStage("enabled_success");
		}else if(msg.what == 3){
			showStage("enabled_error");
		}else if(msg.what == 6){
			showStage("bounded_success");
		}else if(msg.what == 7){
			// Message 8 is the connected step: pairing is cancelled, content is shown and the comm
			// thread's packets are routed to this Handler before the probe is sent.
			showStage("bounded_error");
		}else if(msg.what == 8){
            if(bluetoothDevice!=null){
	            try {
		           	BluetoothPairingHelper.cancelPairing(bluetoothDevice.getClass(), bluetoothDevice);
	            } catch (Exception e) {
	               e.printStackTrace();
	            }
            }
            showContent();
            if(packetChannel!=null){
            	packetChannel.setHandler(this.handler);
            }
            
            // connectTime marks the start of the timed check. finishCheck uses it and then clears
            // it.
            this.connectTime = new Date();
            
            packetChannel.sendProbe();
            onConnected();
		}else if(msg.what == 9){
			showStage("reset");
			this.findViewById(R.id.vw_bt_retry).setVisibility(View.VISIBLE);
			showTip("file:///android_asset/device_not_open.htm");			
			queue("audios/device_not_connected");			
			if(this.bluetoothAdapter!=null) this.bluetoothAdapter.disable();
		}else if(msg.what == 11){
			this.finishCheck();
			Log.i("BT", "onSocketError 431");
			onSocketError();
		}else if(msg.what == 999){
			playSound(R.raw.click_01);
		}else if(msg.what == 997){
			playSound(R.raw.error);
			if(this.chartView!=null) this.chartView.resetTemperature();
		}else if(msg.what == 998){
			playSound(R.raw.error);
			if(this.chartView!=null) this.chartView.showTemperatureError();
		}else if(msg.what == 996){
			onWaveStart();
			if(this.chartView!=null) {
				this.chartView.setHasValue(true);			
				this.chartView.pauseWaveForm();
			}
		}else if(msg.what == 995){
			
		    onWaveStop();
			if(this.chartView!=null) {
				this.chartView.setHasValue(false);
				this.chartView.clearSamples();
			}
		}else if(msg.what == 994){
			String msgLowPower = getResources().getString(R.string.msg_low_battery_level)
					.replace("${LEVEL}", ""+msg.getData().getInt("batteryLevel"));		
            playSound(R.raw.error);
			showTip(msgLowPower);
		}else if(msg.what == 993){
			handleResponse(msg.getData().getByteArray("response"));
		}
		
		
		
		// Returning false lets the Handler fall through to its own handleMessage, which does
		// nothing for a plain Handler.
		return false;
	}
	
	
	/**
	 * Plays nothing itself; it broadcasts the resource id under the package name plus
	 * ".AddMusicQueue" for a receiver to queue.
	 */
	private void playSound(int resId){
		Intent intent;
		intent=new Intent(getPackageName()+".AddMusicQueue");
		intent.putExtra("resId", resId);
		sendBroadcast(intent);
	}

	/**
	 * A "CFG" reply carries properties text from byte 3 up to the first 0xFF byte. Its qv property
	 * becomes a float array, with blank entries left at 0: qv=1.5,,2 gives [1.5, 0, 2]. A missing
	 * or empty qv, or a load failure, stores {1,1,1}.
	 */
	private void handleResponse(byte[] bytes){
		if(bytes.length>3 && bytes[0]=='C' && bytes[1]=='F' && bytes[2]=='G'){
			
			StringBuffer sb = new StringBuffer();
			for(int i=3;bytes!=null && i<bytes.length;i++){
				if(bytes[i]==-1) break;				
				sb.append((char)bytes[i]);
			}

			String qv = "";
			try{
				Properties props = new Properties();
				ByteArrayInputStream is = new ByteArrayInputStream(sb.toString().getBytes());
				props.load(is);
				is.close();
				qv = props.getProperty("qv");
				
			}catch(Exception ex){
				ex.printStackTrace();
			}
			if(qv!=null && qv.length()>0){
				String[] ss = qv.split(",");
				float[] values = new float[ss.length];
				for(int i=0;i<values.length;i++){
					if(ss[i].trim().length()!=0)  values[i] = Float.valueOf(ss[i]);
				}
				CheckDataHolder.getInstance().setValues(values);
			}else{
				CheckDataHolder.getInstance().setValues(new float[]{1,1,1});
			}

		}else if(bytes.length>=3 && bytes[0]=='O' && bytes[1]=='K' && bytes[2]==0x08){
			
		}else if(bytes.length==6 && bytes[0]=='O' && bytes[1]=='K' && bytes[2]==0x05){
			// Only a reply of exactly six bytes is handed whole to the first parser as its
			// reference.
			if(this.parsers.length>0 && this.parsers[0]!=null)	this.parsers[0].setReference(bytes);		
		}else if(bytes.length>4 && bytes[0]=='O' && bytes[1]=='K' && bytes[2]==0x10){

			
			// An "OK" 0x10 reply holds comma-separated text from byte 4 up to the first 0xFF byte;
			// the third field, upper-cased, becomes the device sid ("a,b,xy1" gives "XY1"). With
			// fewer than three fields the exception is caught and the settings are not saved.
			try{
			    ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    for(int i=4;i<bytes.length;i++){
			        if(bytes[i]==-1) break;
			        baos.write(bytes[i]);
			    }
			    bytes = baos.toByteArray();
			    baos.close();
				
				String[] temp = new String(bytes).split(",");
				
				CheckDataHolder.getInstance().getSettings().setDeviceSid(temp[2].toUpperCase());

				
				SimOperatorChecker checker = new SimOperatorChecker();
				String msg = SimOperatorChecker.checkSimOperator(CheckMonitorActivity.this);
				String fingerInfo = ActiveModuleService.loadModules(this);

				// The SIM result is replaced by an alert only when the sid is non-empty, the
				// resource switch is "1", no SIM code is available and some operators are known;
				// operator names are joined with the resource separator.
				if(temp[2].length()>0 && this.getResources().getString(R.string.check_operator_on_sid).equals("1")){
					List<SimOperator> ops = checker.getSimOperators(CheckMonitorActivity.this);
					if(!checker.isSimCodeAvailable(CheckMonitorActivity.this) && ops.size()>0){
						msg = this.getResources().getString(R.string.sim_error_alert);
						
						String opsNames = "";
						for(int i=0;i<ops.size();i++){
							if(i>0) 	opsNames += this.getResources().getString(R.string.color_vision_result_spliter);
							opsNames += ops.get(i).getName();
						}
						msg = msg.replace("${SIM_OPERATOR}", opsNames);
						msg = msg.replace("${CARD_NAME}", ops.get(0).getCardName());
					}
				}
				
				// When the SIM check passed, a non-empty "device_sid:" entry in the loaded module
				// info that differs from the new sid turns the result into a sid-changed message.
				// The prefix is 11 characters long, hence substring(11).
				if("success".equals(msg)){
					String[] fingers = fingerInfo.split(",");
					for(int i=0;i<fingers.length;i++){
						if(fingers[i].startsWith("device_sid:")){
							String deviceSid = fingers[i].substring(11);
							if(deviceSid.length()>0 && !deviceSid.equals(CheckDataHolder.getInstance().getSettings().getDeviceSid())){
								msg = this.getResources().getString(R.string.msg_device_sid_changed);
								break;
							}
						}
					}
				}
				
				
				// Any result other than "success" deactivates the screen, stops and closes the
				// comm channel and shows the message with a home-button action. The settings are
				// saved in either case.
				if(!"success".equals(msg)){			
			    	this.active = false;
					packetChannel.setRunning(false);
					packetChannel.close();	
					showMessage(msg,1, new HomeButtonListener(CheckMonitorActivity.this));
				}
					
				
				DatabaseHelper dbh = new DatabaseHelper(this);
				dbh.saveAppConf(CheckDataHolder.getInstance().getSettings());
				dbh.close();				
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Runs at most once per connection, because connectTime is cleared at the end. Elapsed time is
	 * truncated to whole seconds, so 95,500 ms adds 95 seconds to the used total. It goes into
	 * setMode, and the remote user id, or 0, goes into setStartTime, before the upload thread
	 * starts.
	 */
	private void finishCheck(){
		if(connectTime==null) return;

		CheckStatus status = this.getCheckStatus();
		if(status!=null) {
	    	Date end = new Date();
	    	long time = end.getTime() - connectTime.getTime();
	    	time = time / 1000;

	    	CheckDataHolder.getInstance().getSettings().setUsedSeconds(CheckDataHolder.getInstance().getSettings().getUsedSeconds() + time);
	    	DatabaseHelper dbh = new DatabaseHelper(this);
	    	dbh.saveAppConf(CheckDataHolder.getInstance().getSettings());
	    	dbh.close();
	 	

	        long userId = CheckDataHolder.getInstance().getReport()!=null && CheckDataHolder.getInstance().getReport().getUser()!=null ? 
	        		CheckDataHolder.getInstance().getReport().getUser().getRemoteUserId() : 0;
	        
	        status.setMode(((int)time));		
	        status.setStartTime(userId);		
			new Thread(new HealthCheckLogUploader(this,status)).start();
		}
		
		this.connectTime = null;
	}
	
	/**
	 * Does nothing once the screen is inactive; otherwise it returns to the reset panel with retry
	 * and an error tip.
	 */
	protected final void onSocketFailure(){
		if(this.active){
			showBtPanel();
			showStage("reset");
			this.findViewById(R.id.vw_bt_retry).setVisibility(View.VISIBLE);
			stopMusic();
			showTipRes(R.string.msg_device_socket_error);
		}
	}	
	/**
	 * Returns true for any state other than BOND_NONE, including bonding in progress. For an
	 * unbonded device it sets the PIN from resources unless the device has the one name listed
	 * here, requests a bond and returns false, even if the request throws.
	 */
	final boolean ensureBonded(){
		if(bluetoothDevice.getBondState()==BluetoothDevice.BOND_NONE){
			try {
				if(!"QRUN-ZSTJ-A".equals(bluetoothDevice.getName())){
					BluetoothPairingHelper.setPin(bluetoothDevice.getClass(), bluetoothDevice, getResources().getString(R.string.bt_password)); 
				}
				BluetoothPairingHelper.createBond(bluetoothDevice.getClass(), bluetoothDevice);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		return true;
	}

	final void showBluetoothTurnedOff(){
		ToastUtil.showToastRes(this, R.string.msg_bt_turned_off);
	}

}
