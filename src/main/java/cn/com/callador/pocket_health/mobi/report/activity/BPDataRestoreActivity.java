/*
 * Screen that lists blood pressure records which can be restored from the server, in a four-column
 * grid. setupViews fills an empty grid and queues a load task. setRecords sorts the loaded records
 * and refills the grid, and handler code 1 builds the view. A tapped row leads through
 * confirmRestore and restoreRecord to a queued restoreBpRecords task. Its reply, code 11, removes
 * the row and saves a local copy of the record.
 */
package cn.com.callador.pocket_health.mobi.report.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.bp.calc.BpRangeConfig;
import cn.com.callador.pocket_health.mobi.bp.model.Reading;
import cn.com.callador.pocket_health.mobi.bp.model.Record;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.report.widget.CommonGrid;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.user.util.UserSeedEncoder;
import cn.com.callador.pocket_health.mobi.util.ChartUtils;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class BPDataRestoreActivity extends BPReportBaseActivity {
    private CommonGrid grid;
    private BpRangeConfig bpRecordQuery;
    /**
     * Number of records restored while this screen is open; any count above zero makes Back return
     * result -1.
     */
    private int restoredCount;
    /**
     * Records shown in the grid in display order; grid row i is element i.
     */
    List records;
    
    // 弹出恢复确认框，显示所选记录的日期和血压值
    void confirmRestore(int index) {
        // Does nothing until records exists; index is a grid row position into records.
        if (records != null) {
            Record r = (Record)records.get(index);
            String msg = getResources().getString(R.string.msg_health_data_restore_confirm)+"\n\n";
            SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.report_list_date_format));
            msg = msg+getResources().getString(R.string.lbl_check_date)+sdf.format(r.getCheckDate())+" ";
            msg = msg+getResources().getString(R.string.lbl_sbp)+Math.round(r.getSbp())+" ";
            // The dialog is given a BPRestoreCallback that holds the row index.
            showMessage(msg+getResources().getString(R.string.lbl_dbp)+Math.round(r.getDbp())+" ", 12,
                    new BPRestoreCallback(this, index));
        }
    }
    
    // 提交恢复请求到服务器
    void restoreRecord(int index) {
        Record r = (Record)records.get(index);
        HashMap params = new HashMap();
        // The record's server id goes out as recordIds through UserSeedEncoder rather than as a
        // plain parameter.
        UserSeedEncoder.putEncodedParam(params, ""+r.getId(), "recordIds");
        // The task reports back to this activity's handler with what code 11.
        DataSyncTask2 task = new DataSyncTask2("restoreBpRecords", params, handler, 11);
        dataLoader.addPendingTask(task);
        // The task runs only after the network check; onResult in the base class then starts it on
        // a new thread.
        dataLoader.checkNetwork(this, this, R.raw.net_conn_prompt_save);
    }
    
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            initGridListener();
            showContent();
        } else if (msg.what == 11) {
            showContent();
            String result = DataSyncTask2.fromMessage(msg).toString();
            // A successful reply is "success\n" followed by a record id; for example "success\n42"
            // matches the listed record with id 42. A reply naming no listed record returns
            // without changes.
            if(result.startsWith("success")){//restored
                int i = 0;
                while(true){
                	 if(i<records.size()){
                		 if(result.equals("success\n"+((Record)records.get(i)).getId()))
                			 break;
                		 i++;
                		 continue;
                	 }
                	 else return false;                	 
                }
                
                // After the row is removed, the grid is rebuilt from scratch, so its view and
                // click listener must be set up again.
                Record r = (Record)records.remove(i);
                fillGrid();
                initGridListener();
                
                restoredCount++;
                DatabaseHelper dh = new DatabaseHelper(this);
                // The record carries a remote user id, which is mapped to the local user row's id
                // before saving.
                UserInfo user = dh.findUserByRemoteId(r.getUserId());
                long hisId = r.getId();
                // The id is cleared for the local save and put back afterwards, so the record
                // object keeps its server id.
                r.setId(0);
                r.setUserId((long)user.getId());
                dh.saveBpRecord(r);
                dh.close();
                r.setId(hisId);
                
                showTipRes(R.string.msg_data_restore_success);
            }
        }
        return false;
    }
    
    private void initGridListener() {
        grid.buildView();
        grid.getListView().setOnItemClickListener(new BPDataRestoreItemClickListener(this));
    }
    
    @Override
    public void btnBack_onClick(View view) {
        // -1 is Activity.RESULT_OK, telling the caller that data changed.
        if (restoredCount > 0) setResult(-1);
        super.btnBack_onClick(view);
    }
    
    @Override
    protected final int getLayoutId() {
        return R.layout.bp_report_data_restore;
    }

    @Override
    protected final void fillReturnBundle(Bundle bundle) {}
    
    @Override
    protected final void setupViews() {
        // The handler, loader, grid, range config and an empty list must exist before fillGrid
        // runs and before the load task is queued.
        handler = new Handler(this);
        dataLoader = new NetworkPrompt();
        grid = (CommonGrid)findViewById(R.id.grdBPRecord);
        bpRecordQuery = new BpRangeConfig(this);
        records = new ArrayList();
        fillGrid();
        try{
	        TextView txtRestoreHelp = (TextView)findViewById(R.id.txtBpDataRestoreHelp);
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	    	String d1 = "",d2 ="";
			// Dates come from the shared CheckDataHolder extras as yyyy-MM-dd strings; if they are
			// absent or malformed, the exception is logged and the help text is left unset.
			d1 = CheckDataHolder.getInstance().getExtras().getString("begin_date");
			d2 = CheckDataHolder.getInstance().getExtras().getString("end_date");
			
			Date beginDate = sdf.parse(d1);
			Date endDate = sdf.parse(d2);
			SimpleDateFormat sdf2 = new SimpleDateFormat(getResources().getString(R.string.report_list_date_short_format));
			
	        txtRestoreHelp.setText(getResources().getString(R.string.msg_data_restore_help_tip)+"("+getResources().getString(R.string.lbl_check_date)
	        		+sdf2.format(beginDate)+" ~ "+sdf2.format(endDate)+")");
        }catch(Exception e){
        	e.printStackTrace();
        }
        // Loading runs as a queued task that starts only after the network prompt.
        dataLoader.addPendingTask(new BPReportDataLoader(this));
        dataLoader.checkNetwork(this, this, R.raw.net_conn_prompt_query);
    }
    
    private void fillGrid() {
    	grid.initialize();
        // Column widths 0.1, 0.4, 0.25 and 0.25 add up to 1.
        grid.addColumn(R.string.col_index, 0.1f);
        grid.addColumn(R.string.col_date, 0.4f);
        grid.addColumn(R.string.lbl_sbp2, 0.25f);
        grid.addColumn(R.string.lbl_dbp2, 0.25f);
        SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.report_list_date_format));
        for (int i = 0; i < records.size(); ++i) {
            grid.addCell(i, 0, (i + 1) + ".");
            grid.addCell(i, 1, sdf.format(((Record)records.get(i)).getCheckDate()));
            // The range lookup takes 1 for systolic and 2 for diastolic values.
            Reading s1Reading = bpRecordQuery.findRangeByValue(((Record)records.get(i)).getSbp(), 1);
            Reading dReading = bpRecordQuery.findRangeByValue(((Record)records.get(i)).getDbp(), 2);
            int tColor = getResources().getColor(R.color.text_color);
            int s1Color = tColor,s2Color = s1Color;
            // Only rows with status 1 show rounded values, coloured by passing the matching range
            // label to Color.parseColor; other rows show "--" in the default text colour.
            if (((Record)records.get(i)).getStatus() == 1) {
                if (s1Reading != null) s1Color = Color.parseColor(s1Reading.getLabel());
                grid.addColoredCell(i, 2, ChartUtils.floatToString((float)(Math.round(((Record)records.get(i)).getSbp()))), s1Color);
                if (dReading != null) s2Color = Color.parseColor(dReading.getLabel());
                grid.addColoredCell(i, 3, ChartUtils.floatToString((float)(Math.round(((Record)records.get(i)).getDbp()))), s2Color);
            } else {
            	 grid.addColoredCell(i, 2, "--", s1Color);
                 grid.addColoredCell(i, 3, "--", s1Color);
            }
        }
    }
    
    @Override
    protected final void prepareExit() {}

    @Override
    protected final String formatValue(String value) {
        return value;
    }

    @Override
    protected final String formatLabel(String label) {
        return label;
    }

    @Override
    protected final int getReportType() {
        return 1;
    }

    @Override
    protected final void onDataReady() {}

    @Override
    protected final void setRecords(List lst) {
        // Rows are sorted with BPRecordComparator before display. A null list is stored
        // unsorted.
        if (lst != null) Collections.sort(lst,new BPRecordComparator(this));
        records = lst;
        // Only the grid cells are refilled here; the view itself is built when handler code 1
        // arrives.
        fillGrid();
    }
}
