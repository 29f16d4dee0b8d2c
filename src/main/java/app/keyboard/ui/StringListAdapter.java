/*
 * Shows a list of strings as suggestion cells, each inflated from a layout holding one
 * Lng_kb_EmojiTextView. A cell's typeface, color and text size are read from KeyboardSettings only
 * when the cell is first created. Cells are recycled through a TextHolder kept as the view tag, so
 * later calls reset only the text, layout params, padding and background.
 */
package app.keyboard.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.dravario.powerkeyboard.R;
import com.dravario.powerkeyboard.adapter.Lng_kb_EmojiTextView;
import com.dravario.powerkeyboard.keyboardmain.KeyboardSettings;

import java.util.ArrayList;

public class StringListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    ArrayList items;
    Context context;
    int columns;
    int cellWidth;
    Typeface typeface;

    public StringListAdapter(Context context, ArrayList objects, int col, int maxWidth) {
        this.context = context;
        this.items = objects;
        columns = col;
        // Integer division, so a maxWidth of 1000 gives a cellWidth of 333.
        cellWidth = maxWidth / 3;

        // A typeface file is loaded only when fontType is 0 and currentFontStyle is non-zero. Otherwise
        // typeface stays null.
        if (KeyboardSettings.fontType == 0 && KeyboardSettings.currentFontStyle != 0) {
            // currentFontStyle is used as an index into fontPaths, so it must be a valid index of
            // that array.
            typeface = Typeface.createFromFile(KeyboardSettings.fontPaths[KeyboardSettings.currentFontStyle]);
        }

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Elements are cast to String here but to CharSequence in getView, so getItem needs String
     * elements.
     */
    public String getItem(int i) {
        return (String) this.items.get(i);
    }

    public int getCount() {
        return this.items.size();
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        StringListAdapter.TextHolder holder;
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.mdp_item_tabsuggestion, null);
            holder = new StringListAdapter.TextHolder();
            holder.text = view.findViewById(R.id.txtSuggestion);
            // Settings are applied only to newly inflated cells; recycled cells keep the typeface,
            // color and size they were created with.
            if (KeyboardSettings.fontType == 0) {
                holder.text.setTypeface(typeface);
            } else {
                holder.text.setTypeface(Typeface.DEFAULT);
            }
            holder.text.setTextColor(KeyboardSettings.textColorCode);
            holder.text.setTextSize(KeyboardSettings.suggestionTextSize);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (StringListAdapter.TextHolder) convertView.getTag();
        }
        // Reapplied on every call: content width, full height, and 18 pixels of horizontal
        // padding, since setPadding takes pixels.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        holder.text.setLayoutParams(params);
        holder.text.setPadding(18, 0, 18, 0);
        holder.text.setText((CharSequence) this.items.get(position));
        view.setBackgroundColor(Color.TRANSPARENT);
        return view;
    }

    static class TextHolder {
        protected Lng_kb_EmojiTextView text;
    }
}
