package cn.com.callador.pocket_health.mobi.sports.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.List;
import java.util.Map;

/**
 * Adapts food rows to R.layout.food_calorie_not_selected_item. Each row's "letters" value must be
 * a non-empty string, or getView throws.
 */
final class FoodLetterAdapter extends SimpleAdapter
{
    final FoodCalorieActivity activity;

    public FoodLetterAdapter(FoodCalorieActivity foodcalorieactivity, Context context, List list, String from[], int to[])
    {
        super(context, list, R.layout.food_calorie_not_selected_item, from, to);
        activity = foodcalorieactivity;
    }

    /**
     * Rows are assumed sorted by "letters", so rows with the same first letter sit together under
     * one header.
     */
    public final View getView(int i, View view, ViewGroup viewgroup)
    {
        View view1 = super.getView(i, view, viewgroup);
        String s = ((Map)getItem(i)).get("letters").toString().substring(0, 1);
        boolean flag;
        android.widget.TextView textview;
        // show the letter header only where the first letter changes
        if(i == 0)
        {
            flag = true;
        } else
        {
            String s1 = ((Map)getItem(i - 1)).get("letters").toString();
            // The comparison is case-sensitive; upper-casing happens only for display.
            if(s1.substring(0, 1).equals(s))
                flag = false;
            else
                flag = true;
        }
        textview = (TextView)view1.findViewById(R.id.txtKeywordLetter);
        if(flag)
        {
            textview.setText(s.toUpperCase());
            // 0 is View.VISIBLE and 8 is View.GONE. Both branches set visibility because
            // convertView may be a recycled row.
            textview.setVisibility(0);
            return view1;
        } else
        {
            textview.setVisibility(8);
            return view1;
        }
    }
}
