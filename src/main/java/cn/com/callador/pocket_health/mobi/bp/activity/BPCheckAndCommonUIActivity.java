/*
 * Adds the shared screen parts to the buffer processing. A handler message rotates tip text in a
 * TextSwitcher, and the choice of tips depends on whether blood-pressure values were entered. A
 * help button opens the help page with a composed title. A remark panel is inflated into the main
 * frame hidden and can be hidden again.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;

import cn.com.callador.pocket_health.mobi.help.activity.PageHelpActivity;
import cn.com.callador.pocket_health.mobi.session.TextViewFactory;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 血压检查的通用界面部分
 */
public abstract class BPCheckAndCommonUIActivity extends BPCheckActivity {

    /**
     * Chooses the tip set: when false, the no-value tip and waiting1 are shown; when true,
     * waiting2 is shown instead.
     */
    protected boolean hasBpInput;
    private TextViewFactory tipViewFactory;

    
    /**
     * 显示医学帮助
     */
    public void btnMoreMedicalHelp_onClick(View v) {
        Bundle data = new Bundle();
        // The title combines the activity title, a dash and the help label.
        data.putString("pageTitle", this.getTitle().toString() + "-" + getResources().getString(R.string.btn_bp_medical_help_more));
        data.putString("pageCode", "BP_MEDICAL_HELP");
        navigate(PageHelpActivity.class, data, 65536);
    }
    
    
    /**
     * 轮流显示提示信息
     */

	@Override
	public boolean handleMessage(Message msg) {
		// The tip rotation runs only for message 32; every message still goes on to the
		// superclass.
		if (msg.what == 32) {
			int tag = msg.getData().getInt("index");
			if (tipViewFactory == null) {
				tipViewFactory = new TextViewFactory(this, 16.0F);

			}
			TextSwitcher txtHelp = (TextSwitcher) findViewById(R.id.txtBPTrendTips);
			// The tag marks that the switcher is set up. Setting the factory again would add more
			// child views, which a ViewSwitcher refuses.
			if (txtHelp.getTag() == null) {
				txtHelp.setFactory(tipViewFactory);
				Animation animIn = AnimationUtils.loadAnimation(this,
						android.R.anim.fade_in);
				Animation animOut = AnimationUtils.loadAnimation(this,
						android.R.anim.fade_out);
				txtHelp.setInAnimation(animIn);
				txtHelp.setOutAnimation(animOut);
				txtHelp.setTag("true");
			}
			List<String> tipList = new ArrayList<String>();
			tipList.add(getResources().getString(R.string.bp_trend_check_tip));
			tipList.add(getResources().getString(R.string.bp_trend_check_waiting3));
			if(!hasBpInput)
			tipList.add(getResources().getString(R.string.bp_trend_check_tip_no_bp_num));
			
			if(!hasBpInput){
				tipList.add(getResources().getString(R.string.bp_trend_check_waiting1));
			}else{
				tipList.add(getResources().getString(R.string.bp_trend_check_waiting2));
			}
			// The index wraps around the list: index 5 picks waiting3 with 4 tips and waiting2
			// with 3 tips.
			txtHelp.setText(Html
					.fromHtml(tipList.get(tag
							% tipList.size())));

		}
		return super.handleMessage(msg);
	}
	
	
	@Override
	protected final void hideMedicalHistoryRemark() {
		super.hideMedicalHistoryRemark();
		// The view must exist in the current hierarchy; otherwise findViewById returns null and
		// setVisibility throws.
		LinearLayout vw_trend_medical_history_remark = (LinearLayout) findViewById(R.id.vw_trend_medical_history_remark);
		vw_trend_medical_history_remark.setVisibility(View.GONE);
		
	}
	protected final void addMedicalHistoryRemark() {
		// Inflated without a parent, then added last, so while shown it draws over the Bluetooth
		// panel and the measuring view (the search runs meanwhile). It starts hidden.
		LinearLayout markView = (LinearLayout) getLayoutInflater().inflate(R.layout.bp_trend_medical_history_remark, null);
		FrameLayout frame = (FrameLayout) findViewById(R.id.vw_main_frame);
		markView.setVisibility(View.GONE);
		frame.addView(markView);
		
	}
	

}
