/*
 * Shared screen for the help shown before a check. setupViews either skips straight to the next
 * activity or loads the subclass's page layouts into a ScrollLayout with a dot indicator, then
 * queues the subclass's audio files. The audio start and end callbacks for the last file swap a
 * gray begin button for the active one, but only while the last page is showing.
 * btnBeginCheck_onClick stores the hide-help choice in the shared settings and in a per-class
 * HelpConf row, then navigates to the activity and extras the subclass supplies.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.session.HelpLoader;
import cn.com.callador.pocket_health.mobi.system.model.HelpConf;
import cn.com.callador.pocket_health.mobi.system.widget.ProgDottedBarView;
import cn.com.callador.pocket_health.mobi.widget.IconButton;
import cn.com.callador.pocket_health.mobi.widget.ScrollLayout;
import cn.com.callador.pocket_health.mobi_v2_2.R;

/**
 * 检测工具帮助页
 * 
 */
public abstract class BaseHelpActivity extends AudioActivity {	
	
	protected String audioDir = "audios/first_use";
	
	// Shows the title of the given help page unless the user selection tip is used.
	void showPageTitle(int index) {
		// index is used directly as a position in getTitles(), so it must be less than that
		// array's length.
		if (!isSelectUserTip()) {
			((TextView) this.findViewById(R.id.txtHelpTitle2)).setText(getTitles()[index]);
		}
	}
	
	@Override
	protected final void fillReturnBundle(Bundle savedState) {
		
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.base_check_help_v2;
	}
	
	@Override
	protected final void setupViews(){
	    
	    // Starts true so help with no audio counts as finished at once; it is reset to false below
	    // once any audio file is queued.
	    this.onLastPage = true;
	    
        // 如果禁止显示帮助，直接进入检测。
        if (CheckDataHolder.getInstance().getSettings().getShowCheckHelp() == 0 && !isCheckHelpHidden()) {
            
            // With showCheckHelp at 0, the help still appears once more per class: the first visit
            // finds hideHelp 0, writes 1 and shows the pages, and the next visit finds 1 and
            // skips. The row is keyed by the runtime subclass name.
            boolean doNotShow = false;
            DatabaseHelper databaseHelper = new DatabaseHelper(this);
            HelpConf conf = databaseHelper
                    .loadHelpConfByName(this.getClass().getName());
            CheckBox chkHideHelp = (CheckBox) this
                    .findViewById(R.id.chkHideCheckHelp);
            // Pre-checked so that pressing begin keeps showCheckHelp at 0, because
            // btnBeginCheck_onClick stores 0 when the box is checked.
            chkHideHelp.setChecked(true);
            if (conf.getHideHelp() == 1) {
                doNotShow = true;
            } else {
                conf.setHideHelp(1);
                conf.setClassName(this.getClass().getName());
                databaseHelper.saveHelpConf(conf);
            }
            // Closed before the early navigation below, so the helper is released on both paths.
            databaseHelper.close();
            if (doNotShow) {
                // The view argument is not read by btnBeginCheck_onClick, so null is acceptable
                // here.
                this.btnBeginCheck_onClick(null);
                // Returning here skips page loading, audio queuing and onHelpReady.
                return;
            }
        }

		
		ScrollLayout scrollLayout = (ScrollLayout) this.findViewById(R.id.vw_scroll_pages);
		HelpLoader helpLoader = new HelpLoader();
		helpLoader.loadPages(this, scrollLayout, getPageLayouts());
		
		final ProgDottedBarView vwDottedBar = (ProgDottedBarView) this.findViewById(R.id.vwDottedBar);
		// A single page needs no position indicator, but the count and selection are still set
		// below.
		if(this.getPageLayouts().length == 1){
			vwDottedBar.setVisibility(View.GONE);
		}
		vwDottedBar.setCount(this.getPageLayouts().length);
		vwDottedBar.setSelectedIndex(0);
		
		scrollLayout.setPageListener(new HelpPageChangeListener(this, vwDottedBar));
		if(isCheckHelpHidden()){
			this.findViewById(R.id.chkHideCheckHelp).setVisibility(View.GONE);
		}
		
		String[] audios = getAudioFiles();
		if(audios != null && audios.length > 0){
		    // Files play in array order; onAudioStart and onAudioEnd only react to the last one.
		    this.onLastPage = false;
			for(int i = 0; i < audios.length; i++){
				this.queue(audios[i]);
			}
		}
		
		// Called by hand so the listener's handling for page 0 runs once before any scroll.
		scrollLayout.getPageListener().onProgressChanged(0);
		
		if(isSelectUserTip()){
			this.findViewById(R.id.vw_select_user_tip).setVisibility(View.GONE);
			scrollLayout.setBackgroundDrawable(null);
			
			// A height of 0 with weight 1 lets the scroll area take all the vertical space that is
			// left in its LinearLayout parent.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					0, 1);
			scrollLayout.setLayoutParams(params);
		}
		
		if(this.getAudioFiles() == null || this.getAudioFiles().length == 0){
			this.audioEnabled = false;
		}
		// Runs last, after pages, listener and audio are in place. The skip path above never
		// reaches it.
		this.onHelpReady();
	}
	
	/**
	 * Subclass hooks. getAudioFiles may return null or an empty array to disable audio. getTitles
	 * is indexed by page in showPageTitle.
	 */
	protected abstract String[] getAudioFiles();
	protected abstract boolean isCheckHelpHidden();
	protected abstract boolean isSelectUserTip();
	protected abstract String[] getPageLayouts();
	protected abstract int[] getTitles();
	protected abstract Class getNextActivityClass();
	protected abstract Bundle getNextActivityExtras();
	protected abstract void onHelpReady();
	
	public void btnBeginCheck_onClick(View view){
		// In select-user-tip mode the button acts as "next" until the last page. For example, with
		// 3 pages it scrolls from page 0 to 1 and from 1 to 2, and only on page 2 does it continue
		// below.
		if(isSelectUserTip()){
			ScrollLayout scrollLayout = (ScrollLayout) this.findViewById(R.id.vw_scroll_pages);
			if(scrollLayout.getCurrentPage() < scrollLayout.getChildCount() - 1){
				scrollLayout.scrollToPage(scrollLayout.getCurrentPage() + 1);
				return;
			}
		}
		
		CheckBox chkHideHelp = (CheckBox) this.findViewById(R.id.chkHideCheckHelp);
		// A checked box stores 0, meaning help is not shown. An unchecked box stores 1.
		CheckDataHolder.getInstance().getSettings().setShowCheckHelp(chkHideHelp.isChecked() ? 0 : 1);

		DatabaseHelper databaseHelper = new DatabaseHelper(this);
		databaseHelper.saveAppConf(CheckDataHolder.getInstance().getSettings());
		// A fresh HelpConf always records hideHelp 1 for this class, whatever the checkbox state.
		HelpConf conf = new HelpConf();
		conf.setHideHelp(1);
		conf.setClassName(this.getClass().getName());
		databaseHelper.saveHelpConf(conf);
		databaseHelper.close();
		
		navigate(getNextActivityClass(), getNextActivityExtras(), true);
	}
	
	/**
	 * False while the last queued audio file is playing and true once it ends. It is
	 * package-private.
	 */
	boolean onLastPage;
	/**
	 * Matches by prefix because the reported file name may carry more than the configured name.
	 * The begin button is only enabled here if the user is already on the last page.
	 */
	@Override
	protected final void onAudioEnd(String fileName) {
		if (this.getAudioFiles() != null && this.getAudioFiles().length > 0) {
			String lastAudioFile = this.getAudioFiles()[this.getAudioFiles().length - 1];
			if (fileName.startsWith(lastAudioFile)) {
			    onLastPage = true;
				ScrollLayout scrollLayout = (ScrollLayout) this
						.findViewById(R.id.vw_scroll_pages);
				if (scrollLayout.getCurrentPage() == scrollLayout.getChildCount() - 1) {
					IconButton btnBegin = (IconButton) this
							.findViewById(R.id.btnHelpBegin);
					IconButton btnBeginGray = (IconButton) this
							.findViewById(R.id.btnHelpBeginGray);

					btnBegin.setVisibility(View.VISIBLE);
					btnBeginGray.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Mirrors onAudioEnd: while the last audio file plays on the last page, the gray begin button
	 * replaces the active one.
	 */
	@Override
	protected final void onAudioStart(String fileName) {
		if (this.getAudioFiles() != null && this.getAudioFiles().length > 0) {
			String lastAudioFile = this.getAudioFiles()[this.getAudioFiles().length - 1];
			if (fileName.startsWith(lastAudioFile)) {
			    onLastPage = false;
				ScrollLayout scrollLayout = (ScrollLayout) this
						.findViewById(R.id.vw_scroll_pages);
				if (scrollLayout.getCurrentPage() == scrollLayout.getChildCount() - 1) {
					IconButton btnBegin = (IconButton) this
							.findViewById(R.id.btnHelpBegin);
					IconButton btnBeginGray = (IconButton) this
							.findViewById(R.id.btnHelpBeginGray);

					btnBegin.setVisibility(View.GONE);
					btnBeginGray.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Audio is stopped before the base exit handling runs.
	 */
	@Override
	protected final void prepareExit(){
		this.stopMusic();
		super.prepareExit();
	}
}
