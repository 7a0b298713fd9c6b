/*
 * Shows a table as a vertical layout holding a header row of column titles above a ListView.
 * Columns and cells are collected first, and buildView then turns them into views. The list gets a
 * GridAdapter built with this grid, which can read the package-visible columns, cells and lastRow.
 * Cells are kept in a map keyed by row * 100 + column, so column indexes must stay below 100 for
 * keys not to collide. removeRow deletes a row, shifts later rows up, reports each moved cell to
 * the listener and refreshes the list, so it needs buildView to have run.
 */
package cn.com.callador.pocket_health.mobi.report.widget;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CommonGrid extends LinearLayout
{
    /**
     * ColumnSpec entries in header order.
     */
    List columns;
    /**
     * Integer key row * 100 + column mapped to its GridCell.
     */
    Map cells;
    /**
     * Highest row given a cell, or -1 when none; addColoredCell only raises it and removeRow
     * lowers it by one.
     */
    int lastRow;
    private ListView listView;
    private GridCellListener rowListener;

    public CommonGrid(Context context)
    {
        super(context);
        initialize();
    }

    public CommonGrid(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    /**
     * Both constructors call this; calling it again drops all columns and cells.
     */
    public final void initialize()
    {
        lastRow = -1;
        // The header goes above the list.
        setOrientation(LinearLayout.VERTICAL);
        columns = new ArrayList();
        cells = new HashMap();
    }

    /**
     * Drops the cells of the given row and moves every later row up by one. Keys are gathered first
     * because the map cannot change while its key set is being iterated.
     */
    public final void removeRow(int row)
    {
        Iterator iterator = cells.keySet().iterator();
        ArrayList removedKeys = new ArrayList();
        ArrayList movedKeys = new ArrayList();
        do
        {
            if(!iterator.hasNext())
                break;
            Integer key = (Integer)iterator.next();
            // keys are row * 100 + column
            int keyRow = (key.intValue() - key.intValue() % 100) / 100;
            if(keyRow == row)
                removedKeys.add(key);
            else
            if(keyRow > row)
            {
                // keep the keys of the following rows in ascending order
                int end = movedKeys.size();
                // Linear search for the first stored key larger than this one; with none, the key
                // goes at the end.
                int pos = 0;
                do
                {
                    if(pos < movedKeys.size())
                    {
                        if(((Integer)movedKeys.get(pos)).intValue() > key.intValue())
                            break;
                        pos++;
                        continue;
                    }
                    pos = end;
                    break;
                } while(true);
                movedKeys.add(pos, key);
            }
        } while(true);
        for(Iterator iterator1 = removedKeys.iterator(); iterator1.hasNext(); cells.remove(iterator1.next()));
        // Keys are moved in ascending order so each target slot is already empty. Example:
        // removing row 1 moves 200 to 100 before 300 moves to 200, which a descending order would
        // overwrite.
        for(Iterator iterator2 = movedKeys.iterator(); iterator2.hasNext();)
        {
            Integer movedKey = (Integer)iterator2.next();
            GridCell cell = (GridCell)cells.remove(movedKey);
            // The cell's own row is kept in step with its new key before the listener sees it.
            cell.setRow(cell.getRow() - 1);
            cells.put(movedKey.intValue() - 100, cell);
            if(rowListener != null)
                rowListener.onCellUpdated(cell);
        }

        // lastRow shrinks if the row had cells or later rows moved up. buildView must have run,
        // since the adapter is read from listView.
        if(removedKeys.size() > 0 || movedKeys.size() > 0)
            lastRow = lastRow - 1;
        ((GridAdapter)listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * The ratio is a share of the screen width; buildView turns 0.25 on a 1080-px screen into a
     * 270-px header label.
     */
    public final void addColumn(int nameResId, float widthRatio)
    {
        String name = getResources().getString(nameResId);
        ColumnSpec column = new ColumnSpec(this);
        column.setName(name);
        column.setWidthRatio(widthRatio);
        columns.add(column);
    }

    public final void addCell(int row, int col, String text)
    {
        addColoredCell(row, col, text, getResources().getColor(R.color.text_color));
    }

    /**
     * A second cell at the same row and column replaces the first.
     */
    public final void addColoredCell(int row, int col, String text, int color)
    {
        lastRow = Math.max(row, lastRow);
        GridCell cell = new GridCell(this);
        cell.setRow(row);
        cell.setCol(col);
        cell.setColor(color);
        cell.setText(text);
        cells.put(row * 100 + col, cell);
    }

    public final void setRowListener(GridCellListener listener)
    {
        rowListener = listener;
    }

    public final ListView getListView()
    {
        return listView;
    }

    /**
     * Rebuilds the header and list from scratch, keeping the old first visible position clamped to
     * the new row count.
     */
    public final void buildView()
    {
        removeAllViews();
        int firstVisible = listView != null ? listView.getFirstVisiblePosition() : 0;
        listView = null;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Context context = getContext();
        LinearLayout header = new LinearLayout(context);
        header.setBackgroundResource(R.drawable.grid_header_bg);
        int headerPadding = (int)(3F * metrics.density);
        header.setPadding(headerPadding, headerPadding, headerPadding, headerPadding);
        addView(header);
        Iterator iterator = columns.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            ColumnSpec column = (ColumnSpec)iterator.next();
            TextView label = new TextView(context);
            String name = column.getName();
            // A column name is parsed as HTML only when it contains both '<' and '>'.
            if(name.indexOf('<') == -1 || name.indexOf('>') == -1)
                label.setText(column.getName());
            else
                label.setText(Html.fromHtml(column.getName()));
            int width = (int)(metrics.widthPixels * column.getWidthRatio());
            label.setLayoutParams(new LayoutParams(width, LayoutParams.WRAP_CONTENT));
            label.setTextColor(getResources().getColor(R.color.text_color));
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17F);
            int cellPadding = (int)(3F * metrics.density);
            label.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
            header.addView(label);
        } while(true);
        listView = new ListView(context);
        listView.setAdapter(new GridAdapter(this, (byte)0));
        if(firstVisible < 0)
            firstVisible = 0;
        if(firstVisible >= listView.getAdapter().getCount())
            firstVisible = listView.getAdapter().getCount() - 1;
        listView.setSelection(firstVisible);
        // A transparent cache color hint lets the list scroll over the layout's background.
        listView.setCacheColorHint(0x00000000);
        addView(listView);
    }
}
