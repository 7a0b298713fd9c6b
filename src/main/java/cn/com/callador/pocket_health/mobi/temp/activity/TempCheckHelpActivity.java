/*
 * Shows the paged help for a temperature check and then routes to the check or type-config screen.
 * setupViews can skip the help entirely: when the global help setting is off and this class's
 * saved HelpConf already has hideHelp set to 1, it jumps straight to btnBeginCheck_onClick.
 * Otherwise the first visit marks hideHelp so the next one is skipped. Both buttons share one
 * routing rule: anonymous sessions (getAge() 0) or an owner_login resource of "1" go straight to
 * the target, and every other case goes through TempCheckSelectUserActivity, carrying the target's
 * class name as nextActivity.
 */
package cn.com.callador.pocket_health.mobi.temp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.session.HelpLoader;
import cn.com.callador.pocket_health.mobi.system.model.HelpConf;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.system.widget.ProgDottedBarView;
import cn.com.callador.pocket_health.mobi.widget.ScrollLayout;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public abstract class TempCheckHelpActivity extends BaseActivity {

	
	@Override
	protected final int getLayoutId() {
		return R.layout.base_temp_check_help;
	}

	@Override
	protected final void fillReturnBundle(final Bundle savedInstanceState) {
		
	}

	@Override
	protected final void prepareExit() {
		
	}

	@Override
	protected final void setupViews() {
        // 检查不提示标识
        if (CheckDataHolder.getInstance().getSettings().getShowCheckHelp() == 0) {
			DatabaseHelper dbHelper = new DatabaseHelper(this);
			// The setting is looked up per concrete subclass, so each help screen keeps its own
			// hide flag.
			HelpConf appInfo = dbHelper.loadHelpConfByName(this.getClass().getName());			
			((CheckBox) findViewById(R.id.chkHideCheckHelp)).setChecked(true);

			boolean helpShown = true;
        	if (appInfo.getHideHelp() != 1) {
        		helpShown = false;
        		appInfo.setHideHelp(1);
        		appInfo.setClassName(this.getClass().getName());
        		dbHelper.saveHelpConf(appInfo);
			}
        	dbHelper.close();
			
        	// 帮助页已经显示过，直接进入下一步检查
        	if (helpShown) {
        		// Help pages have not been loaded yet at this point, and the method returns so
        		// they never are.
        		this.btnBeginCheck_onClick(null);
        		return;
        	}
        }
    	
    	final ScrollLayout pageLayout = (ScrollLayout) this.findViewById(R.id.vw_scroll_pages);
    	new HelpLoader();
    	HelpLoader.loadPages(this, pageLayout, this.getPageTitles());
		
		ProgDottedBarView dottedBar = (ProgDottedBarView) this.findViewById(R.id.vwDottedBar);
		// The dot indicator is hidden when there is only one page, but its count is still set.
		if (this.getPageTitles().length == 1) {
			dottedBar.setVisibility(View.GONE);
		}
	    dottedBar.setCount(this.getPageTitles().length);
	    dottedBar.setSelectedIndex(0);

	    pageLayout.setPageListener(new TempCheckHelpProgressListener(this, dottedBar));
	    
	    // 有体温类型设置页时显示按钮
	    if (this.getTypeActivityClass() != null) {
	    	this.findViewById(R.id.btnTempType).setVisibility(View.VISIBLE);
	    }
	    
    	((TextView) findViewById(R.id.txtTempCheckHelpSubTitle)).setText(this.getSubtitle());
	}
	
	protected abstract String[] getPageTitles();	
	protected abstract String getSubtitle();
	
	protected abstract Class getNextActivityClass();
	protected abstract Class getTypeActivityClass();

	public void btnBeginCheck_onClick(final View view) {
		// 如果未显示完帮助页面，则只显示下一页
        ScrollLayout pageLayout = (ScrollLayout) this.findViewById(R.id.vw_scroll_pages);
        
        // Each press moves forward one page; only a press on the last page leaves the screen.
        if (pageLayout.getCurrentPage() < pageLayout.getChildCount() - 1) {
        	pageLayout.scrollToPage(pageLayout.getCurrentPage() + 1);
        }
        // 显示完帮助页进入下一步
        else {
        	if (((CheckBox) findViewById(R.id.chkHideCheckHelp)).isChecked()) {
        		// Turning the help off is also saved to app settings, which makes setupViews skip
        		// help on later visits.
        		CheckDataHolder.getInstance().getSettings().setShowCheckHelp(0);

    			DatabaseHelper dbHelper = new DatabaseHelper(this);
    			dbHelper.saveAppConf(CheckDataHolder.getInstance().getSettings());
    			dbHelper.close();
            }
        	
        	Bundle arguments = new Bundle();
        	Class nextActivityClass = null;
        	
        	boolean isOwnerLogin="1".equals(this.getResources().getString(R.string.owner_login));
    		if (CheckDataHolder.getInstance().getAge() == 0||isOwnerLogin) {
    			if(isOwnerLogin){
    				// In owner-login mode a fresh CheckRecord holding the guest user becomes the
    				// session report, so the next screen has a user without going through
    				// selection.
    				CheckRecord record = new CheckRecord();
    		        record.setUser(CheckDataHolder.getInstance().getGuestUser());
    		        CheckDataHolder.getInstance().setReport(record);
    			}
    			nextActivityClass = this.getNextActivityClass();
    		}
    		else {
    			arguments.putString("nextActivity", this.getNextActivityClass().getName());
    			nextActivityClass = TempCheckSelectUserActivity.class;
    		}
        	
    		// The third argument is true only when the help setting is off at this point.
    		this.navigate(nextActivityClass, arguments, CheckDataHolder.getInstance().getSettings().getShowCheckHelp() == 0);
        }
    }
	
	public void btnTempType_onClick(View view) {
        Bundle arguments = new Bundle();
        // The user-selection detour is used here too, but without the third navigate argument.
        arguments.putInt("temp_type", 0);

    	Class nextActivityClass = null;
    	boolean isOwnerLogin="1".equals(this.getResources().getString(R.string.owner_login));
        if (CheckDataHolder.getInstance().getAge() == 0||isOwnerLogin) {
        	if(isOwnerLogin){
				CheckRecord record = new CheckRecord();
		        record.setUser(CheckDataHolder.getInstance().getGuestUser());
		        CheckDataHolder.getInstance().setReport(record);
			}
    		nextActivityClass = this.getTypeActivityClass();
    	}
    	else {
    		arguments.putString("nextActivity", this.getTypeActivityClass().getName());
			nextActivityClass = TempCheckSelectUserActivity.class;
    	}
        
		this.navigate(nextActivityClass, arguments);        	
	}
	
}
