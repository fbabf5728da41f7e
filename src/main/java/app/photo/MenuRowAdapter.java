/*
 * List adapter for a menu dialog in which each row shows an HTML-formatted label beside an icon.
 * The row at selectedIndex gets distinct background colors. text and icons are read by the same
 * position, so icons must be at least as long as text. Rows handed back as convertView are reused,
 * not inflated again.
 */
package app.photo;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldatia.app.iphotovr.R;

public class MenuRowAdapter extends ArrayAdapter<String>
{
    public String[] text;
    public int[] icons;
    public Context context;
    public int padding;
    public int iconSize;
    public int selectedIndex;
    
    public MenuRowAdapter(Context context, String[] text, int[] icons, int textPadding, int imgSize, int selIndex)
    {
        super(context, android.R.layout.select_dialog_item, text);
        this.text = text;
        this.icons = icons;
        this.context = context;
        this.padding = textPadding;
        this.iconSize = imgSize;
        this.selectedIndex = selIndex;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        LayoutInflater li = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = convertView;
        
        if (row == null)
            row = li.inflate(R.layout.photo_menu_text_row, null);
        
        TextView tv = row.findViewById(R.id.txtMenuRow);
        // Labels are parsed as HTML, so markup such as <b> renders as formatting.
        tv.setText(Html.fromHtml(text[position]));
        // Half the padding goes on each horizontal side, so 20 gives 10 left and 10 right.
        tv.setPadding(padding/2, 0, padding/2, 0);
        
        ImageView iv = row.findViewById(R.id.imgMenuRow);
        iv.setImageResource(icons[position]);
        // An iconSize of 96 gives 8 on each side.
        int iconPadding = iconSize/12;
        iv.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        ViewGroup.LayoutParams lp = iv.getLayoutParams();
        // The icon is forced to a square of iconSize pixels, with its padding inside that square.
        lp.width = lp.height = iconSize;
        iv.setLayoutParams(lp);
        // Both backgrounds are set on every call, so a reused row never keeps the highlight of the
        // row it showed before.
        iv.setBackgroundColor(position==selectedIndex ? 0xff009900 : 0xff666666);
        tv.setBackgroundColor(position==selectedIndex ? 0xffeeffee : 0xffffffff);
        return row;
    }
}
