package cn.com.callador.pocket_health.mobi.report.widget;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A header row of columns above a ListView of cells. Cells are keyed row * 100 + column, so
 * columns must stay within 0..99.
 */
public class CommonGrid extends LinearLayout
{
    List columns;
    Map cells;
    int lastRow;
    private ListView listView;
    private GridCellListener rowListener;

    public CommonGrid(Context context)
    {
        super(context);
        initialize();
    }

    public CommonGrid(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
        initialize();
    }

    public final void initialize()
    {
        lastRow = -1;
        // 1 is VERTICAL: the header goes above the list.
        setOrientation(1);
        columns = new ArrayList();
        cells = new HashMap();
    }

    /**
     * Drops the cells of row i and moves every later row up by one. Keys are gathered first
     * because the map cannot change while its key set is being iterated.
     */
    public final void removeRow(int i)
    {
        Iterator iterator = cells.keySet().iterator();
        ArrayList arraylist = new ArrayList();
        ArrayList arraylist1 = new ArrayList();
        do
        {
            if(!iterator.hasNext())
                break;
            Integer integer = (Integer)iterator.next();
            // keys are row * 100 + column
            int k = (integer.intValue() - integer.intValue() % 100) / 100;
            if(k == i)
                arraylist.add(integer);
            else
            if(k > i)
            {
                // keep the keys of the following rows in ascending order
                int l = arraylist1.size();
                int i1 = 0;
                do
                {
                    if(i1 < arraylist1.size())
                    {
                        if(((Integer)arraylist1.get(i1)).intValue() > integer.intValue())
                            break;
                        i1++;
                        continue;
                    }
                    i1 = l;
                    break;
                } while(true);
                // Moving keys in ascending order means each target key, key - 100, is already free
                // when it is written.
                arraylist1.add(i1, integer);
            }
        } while(true);
        for(Iterator iterator1 = arraylist.iterator(); iterator1.hasNext(); cells.remove((Integer)iterator1.next()));
        for(Iterator iterator2 = arraylist1.iterator(); iterator2.hasNext();)
        {
            Integer integer1 = (Integer)iterator2.next();
            GridCell gridcell = (GridCell)cells.remove(integer1);
            gridcell.setRow(gridcell.getRow() - 1);
            cells.put(integer1.intValue() - 100, gridcell);
            if(rowListener != null)
                rowListener.onCellUpdated(gridcell);
        }

        // lastRow shrinks if row i had cells or later rows moved up. buildView must have run, since
        // the adapter is read from listView.
        if(arraylist.size() > 0 || arraylist1.size() > 0)
            lastRow = lastRow - 1;
        ((GridAdapter)listView.getAdapter()).notifyDataSetChanged();
    }

    public final void addColumn(int i, float f)
    {
        String s = getResources().getString(i);
        ColumnSpec columnspec = new ColumnSpec(this);
        columnspec.setName(s);
        columnspec.setWidthRatio(f);
        columns.add(columnspec);
    }

    public final void addCell(int i, int j, String s)
    {
        addColoredCell(i, j, s, getResources().getColor(R.color.text_color));
    }

    public final void addColoredCell(int i, int j, String s, int k)
    {
        lastRow = Math.max(i, lastRow);
        GridCell gridcell = new GridCell(this);
        gridcell.setRow(i);
        gridcell.setCol(j);
        gridcell.setColor(k);
        gridcell.setText(s);
        // Adding the same row and column again replaces the earlier cell.
        cells.put(i * 100 + j, gridcell);
    }

    public final void setRowListener(GridCellListener gridcelllistener)
    {
        rowListener = gridcelllistener;
    }

    public final ListView getListView()
    {
        return listView;
    }

    public final void buildView()
    {
        removeAllViews();
        int k = listView != null ? listView.getFirstVisiblePosition() : 0;
        listView = null;
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        Context context = getContext();
        LinearLayout linearlayout = new LinearLayout(context);
        linearlayout.setBackgroundResource(R.drawable.grid_header_bg);
        int i = (int)(3F * displaymetrics.density);
        linearlayout.setPadding(i, i, i, i);
        addView(linearlayout);
        Iterator iterator = columns.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            ColumnSpec columnspec = (ColumnSpec)iterator.next();
            Context context1 = getContext();
            TextView textview = new TextView(context1);
            String s = columnspec.getName();
            // Names holding both '<' and '>' are shown as HTML.
            if(s.indexOf('<') == -1 || s.indexOf('>') == -1)
                textview.setText(columnspec.getName());
            else
                textview.setText(Html.fromHtml(columnspec.getName()));
            // Widths are fractions of the screen width, not of this view.
            int j = (int)((float)displaymetrics.widthPixels * columnspec.getWidthRatio());
            textview.setLayoutParams(new LayoutParams(j, -2));
            textview.setTextColor(getResources().getColor(R.color.text_color));
            // Unit 2 is scaled pixels (sp).
            textview.setTextSize(2, 17F);
            int l = (int)(3F * displaymetrics.density);
            textview.setPadding(l, l, l, l);
            linearlayout.addView(textview);
        } while(true);
        Context context2 = getContext();
        listView = new ListView(context2);
        listView.setAdapter(new GridAdapter(this, (byte)0));
        if(k < 0)
            k = 0;
        if(k >= listView.getAdapter().getCount())
            k = listView.getAdapter().getCount() - 1;
        listView.setSelection(k);
        // A transparent cache hint lets the background show while the list scrolls.
        listView.setCacheColorHint(0x00000000);
        addView(listView);
    }
}
