/*
 * Supplies a ViewSwitcher with its child views: each makeView call returns a new white TextView
 * sized in sp, 17 unless another size is given.
 */
package cn.com.callador.pocket_health.mobi.session;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

public final class TextViewFactory implements ViewSwitcher.ViewFactory
{
    private Context context;
    private float textSize;
    
    public TextViewFactory(Context context)
    {
        this(context, 17.0F);
    }
    
    public TextViewFactory(Context context, float textSize)
    {
        this.context = context;
        this.textSize = textSize;
    }
    
    @Override
    public final View makeView()
    {
        TextView textView = new TextView(context);
        
        // Sizing in sp scales the text with the user's font-size setting, on top of density.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.textSize);
        textView.setTextColor(Color.WHITE);
        
        return textView;
    }
}
