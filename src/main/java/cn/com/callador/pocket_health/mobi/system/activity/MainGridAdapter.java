/*
 * Supplies the cells of one page of the main icon grid from the static MainActivity.gridItems
 * table. Each entry holds an icon resource at index 0 and a text resource at index 1. The first
 * index used is columns times rows, with the position added to it. Positions past the end of the
 * table give a null item and an empty cell, and MainGridItemClickListener relies on that to ignore
 * taps.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi_v2_2.R;

final class MainGridAdapter extends BaseAdapter {
    /**
     * columns and rows are fixed at construction and together set the starting index into
     * gridItems.
     */
    private int columns;
    private int rows;
    final MainActivity activity;

    public MainGridAdapter(MainActivity a, int numCols, int numRows) {
        activity = a;
        this.columns = numCols;
        this.rows = numRows;
    }

    @Override
    public final int getCount() {
        // The count is the rows value, not columns times rows.
        return rows;
    }

    @Override
    public final Object getItem(int position) {
        // Example: with columns 2 and rows 3, position 1 reads gridItems[7].
        int startPos = columns * rows;
        if (startPos + position >= MainActivity.gridItems.length) {
            return null;
        }
        return MainActivity.gridItems[startPos + position];
    }

    @Override
    public final long getItemId(int position) {
        // The id is the absolute index into gridItems, the same one getItem uses.
        return columns * rows + position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int startPos = columns * rows;
        // A fresh layout is inflated on every call, and convertView is not reused.
        LinearLayout root = new LinearLayout(activity);
        activity.getLayoutInflater().inflate(R.layout.main_grid_item, root);

        ImageView iconView = (ImageView) root.findViewById(R.id.img_main_grid_item);
        TextView textView = (TextView) root.findViewById(R.id.txt_main_grid_item);

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Cell width is the screen width minus 26 dp, split into three. For example, 1080 px at
        // density 3 gives (1080 - 78) / 3 = 334 px, and a height of 334 × 0.96, which truncates to
        // 320 px.
        int iconSize = (int) ((metrics.widthPixels - metrics.density * 26f) / 3f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconSize, (int) (iconSize * 0.96));
        root.findViewById(R.id.vw_main_grid_icon_bg).setLayoutParams(params);

        if (startPos + position < MainActivity.gridItems.length) {
            // Exceptions are only printed, so a bad resource id leaves a blank cell instead of
            // crashing the grid.
            try {
                iconView.setImageResource(MainActivity.gridItems[startPos + position][0]);
                iconView.setTag("img_" + MainActivity.gridItems[startPos + position][1]);
                textView.setText(MainActivity.gridItems[startPos + position][1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return root;
    }
}
