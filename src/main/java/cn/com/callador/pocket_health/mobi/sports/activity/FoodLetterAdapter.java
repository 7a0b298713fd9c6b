/*
 * Binds food rows through a SimpleAdapter and shows a letter header above each row whose "letters"
 * value starts with a different first character than the row before. Each getView call compares
 * the current item's first character with the previous item's. The items must therefore be sorted
 * by that value, or the same letter appears more than once.
 */
package cn.com.callador.pocket_health.mobi.sports.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.List;
import java.util.Map;

final class FoodLetterAdapter extends SimpleAdapter
{
    final FoodCalorieActivity activity;

    public FoodLetterAdapter(FoodCalorieActivity activity, Context context, List list, String from[], int to[])
    {
        super(context, list, R.layout.food_calorie_not_selected_item, from, to);
        this.activity = activity;
    }

    public final View getView(int position, View convertView, ViewGroup parent)
    {
        View row = super.getView(position, convertView, parent);
        // Each item needs a non-empty "letters" value, because substring(0, 1) throws on an empty
        // one.
        String letter = ((Map)getItem(position)).get("letters").toString().substring(0, 1);
        boolean showHeader;
        android.widget.TextView header;
        // show the letter header only where the first letter changes
        if(position == 0)
        {
            showHeader = true;
        } else
        {
            String previousLetters = ((Map)getItem(position - 1)).get("letters").toString();
            // Example: a previous "apple" and a current "avocado" share "a", so the header is
            // hidden; "banana" after "avocado" shows "B".
            if(previousLetters.substring(0, 1).equals(letter))
                showHeader = false;
            else
                showHeader = true;
        }
        header = (TextView)row.findViewById(R.id.txtKeywordLetter);
        if(showHeader)
        {
            header.setText(letter.toUpperCase());
            // Both branches set visibility because convertView may be a recycled row.
            header.setVisibility(View.VISIBLE);
            return row;
        } else
        {
            header.setVisibility(View.GONE);
            return row;
        }
    }
}
