/*
 * Lists keyword maps in the hot-keyword row layout and shows an upper-case letter header on the
 * first row of each run sharing the first character of "letters". Each row is compared only with
 * the one before it, so the data must be sorted by that letter to get one header per letter.
 */
package cn.com.callador.pocket_health.mobi.clouds_report.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.util.SelectableAdapter;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.List;
import java.util.Map;

public final class LetterHeaderAdapter extends SelectableAdapter {
	public LetterHeaderAdapter(Context context, List<? extends Map> mData,
							   String[] from, int[] to) {
		super(context, (List) mData, R.layout.clouds_report_hot_keyword_item, from, to);
	}

	@SuppressWarnings({ "deprecation", "rawtypes" })
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		// Removes any background drawable, then paints a flat light grey.
		view.setBackgroundDrawable(null);

		view.setBackgroundColor(Color.parseColor("#f0f0f0"));

		// Throws if "letters" is missing or empty.
		String letter = ((Map)getItem(position)).get("letters").toString().substring(0, 1);

		boolean isFirstItem = false;

		// For "apple", "avocado", "banana", headers appear at rows 0 (A) and 2 (B).
		if(position == 0){
			isFirstItem = true;
		}else if(!((Map)getItem(position - 1)).get("letters").toString().substring(0, 1).equals(letter)){
			isFirstItem = true;
		}


		TextView txtKeywordLetter = (TextView)view.findViewById(R.id.txtKeywordLetter);

		if(isFirstItem){
			txtKeywordLetter.setText(letter.toUpperCase());
			txtKeywordLetter.setVisibility(View.VISIBLE);
		}else{
			txtKeywordLetter.setVisibility(View.GONE);
		}

		return view;
	}
}
