/*
 * Grid adapter for toolbar cells, each taking a label and an icon by position from parallel
 * arrays. The checked array tints the icons of checked cells. showText and showIcon hide the label
 * or the icon in every cell alike. Cells are inflated once and reused through convertView.
 */
package app.photo;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldatia.app.iphotovr.R;

public class ToolbarGridAdapter extends ArrayAdapter<String>
{
    public Context context;
    public String[] labels;
    public int[] icons;
    public boolean[] checked;
    public boolean showText, showIcon;

    public ToolbarGridAdapter(Context context, String[] text, int[] icons, boolean[] checked, boolean showText, boolean showIcon)
    {
        super(context, android.R.layout.select_dialog_item, text);
        this.context = context;
        this.labels = text;
        this.icons = icons;
        this.checked = checked;
        this.showText = showText;
        this.showIcon = showIcon;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View row = convertView;

        if (row == null) {
            LayoutInflater li = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = li.inflate(R.layout.toolbar_grid_cell, null);
        }

        TextView tv = row.findViewById(R.id.text);
        tv.setText(labels[position]);

        ImageView iv = row.findViewById(R.id.icon);
        iv.setImageResource(icons[position]);
        // Multiplying by an all-ones color leaves the icon unchanged, while a checked icon is
        // multiplied by the other color and tinted.
        iv.setColorFilter(checked[position] ? 0xff66ccff : 0xffffffff, PorterDuff.Mode.MULTIPLY);

        // icon, text will be used depending on settings
        tv.setVisibility(showText ? View.VISIBLE : View.GONE);
        // GONE rather than INVISIBLE, so a hidden label or icon takes no space in the cell.
        iv.setVisibility(showIcon ? View.VISIBLE : View.GONE);

        return row;
    }
}
