/*
 * Keeps a help screen in step with its pager. Each page change moves the dotted progress bar and
 * shows that page's title. When activity.isSelectUserTip() is true, it also relabels and switches
 * the normal and gray begin buttons.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.view.View;

import cn.com.callador.pocket_health.mobi.system.widget.ProgDottedBarView;
import cn.com.callador.pocket_health.mobi.widget.IconButton;
import cn.com.callador.pocket_health.mobi.widget.ProgressChangeListener;
import cn.com.callador.pocket_health.mobi_v2_2.R;

final class HelpPageChangeListener implements ProgressChangeListener {
	final BaseHelpActivity activity;
	private final ProgDottedBarView progressBar;

    HelpPageChangeListener(BaseHelpActivity activity,
			ProgDottedBarView progressBar) {
		this.activity = activity;
		this.progressBar = progressBar;
	}

	@Override
    public final void onProgressChanged(int i) {
		progressBar.setSelectedIndex(i);
		activity.showPageTitle(i);
        if(activity.isSelectUserTip()) {
            IconButton button = (IconButton)activity.findViewById(R.id.btnHelpBegin);
            IconButton button1 = (IconButton)activity.findViewById(R.id.btnHelpBeginGray);
            // On the last page, for example index 4 of a five-dot bar, both buttons read start
            // test and activity.onLastPage picks which is shown: the normal one when true, the
            // gray one when false. On any other page the normal button shows next step.
            if(i == progressBar.getCount() - 1) {
                button.setTextRes(R.string.btn_bp_start_test);
                button1.setTextRes(R.string.btn_bp_start_test);
                button.setVisibility(activity.onLastPage?View.VISIBLE:View.GONE);
                button1.setVisibility(activity.onLastPage?View.GONE:View.VISIBLE);
            } else {
                button.setTextRes(R.string.btn_plan_next_step);
                button1.setTextRes(R.string.btn_plan_next_step);
                button.setVisibility(View.VISIBLE);
                button1.setVisibility(View.GONE);
            }
        }

    }
}
