/*
 * Keeps the weight range on CreateBMIPlanActivity in step with a text field by calling
 * updateWeightRange after each change is applied.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.text.Editable;
import android.text.TextWatcher;

final class BmiTextWatcher implements TextWatcher {
	// 由于继承TextWatcher的方法事件处理，只关注afterTextChanged()，但其它方法仍须实现
	BmiTextWatcher(CreateBMIPlanActivity activity) {
		super();
		
		this.activity = activity;
	}

	@Override
	public final void afterTextChanged(Editable editable) {
		// This runs after every edit, including a programmatic setText, so updateWeightRange sees
		// partial or empty text as well as finished values.
		CreateBMIPlanActivity.updateWeightRange(activity);
	}
	
	@Override
    public final void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
	
	final CreateBMIPlanActivity activity;
}
