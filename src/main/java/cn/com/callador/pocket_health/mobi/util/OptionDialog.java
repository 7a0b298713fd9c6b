/*
 * A selection dialog that lists parallel texts, values and optional icons. Subclasses implement
 * onOptionSelected to receive the chosen value and index. The adapter and click listener read the
 * package-private fields below directly.
 */
package cn.com.callador.pocket_health.mobi.util;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.com.callador.pocket_health.mobi_v2_2.R;

public abstract class OptionDialog extends Dialog {
	String[] values;
	String[] texts;
	int[] icons;
	/**
	 * 0 means the adapter's 36 dp default. setDefaultIconSize makes it 20, which only affects rows
	 * built after the call.
	 */
	int iconSize;
	
	//选项对话框
	public OptionDialog(Context context, int[] icons, String[] texts, String[] values) {
		super(context, R.style.dialog);
		this.values = values;
		this.texts = texts;
		this.icons = icons;
		LinearLayout mainView = (LinearLayout)this.getLayoutInflater().inflate(R.layout.sports_guide_main_plan_more_dialog, null);
		this.setContentView(mainView);
		this.setTitle(R.string.dlg_title_please_select_op);
		ListView lstPlanMoreOp = (ListView)mainView.findViewById(R.id.lstPlanMoreOp);
		lstPlanMoreOp.setAdapter(new OptionAdapter(this));
		lstPlanMoreOp.setOnItemClickListener(new OptionItemClickListener(this));
	}
	
	public OptionDialog(Context context, String[] texts, String[] values) {
		this(context, null, texts, values);
	}
	
	public final void setDefaultIconSize() {
		this.iconSize = 20;
	}
	
	public abstract void onOptionSelected(Dialog source, String optionValue, int index);
	
	public final void scrollToItem(int itemIndex) {
		ListView lstPlanMoreOp = (ListView)this.findViewById(R.id.lstPlanMoreOp);
		// Does nothing if the list is not found in the content view.
		if (lstPlanMoreOp!=null) lstPlanMoreOp.setSelection(itemIndex);
	}
}
