/*
 * Shows each font as a sample row set in that font, highlights the row matching
 * KeyboardSettings.currentFontStyle, and reports taps with the tapped font's path. Highlighting
 * reads the static setting at bind time, so the caller has to rebind the rows (FontFragment calls
 * notifyDataSetChanged) for a new choice to show.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravario.powerkeyboard.R;
import com.dravario.powerkeyboard.keyboardmain.KeyboardSettings;

import app.keyboard.ui.ItemClickListener;

/**
 * A sample of each font; position 0 is the bundled asset font, as in the keyboard. The font in
 * use (KeyboardSettings.currentFontStyle) is highlighted.
 */
public class FontListAdapter extends RecyclerView.Adapter<FontListAdapter.FontHolder> {
    private final Context context;
    private final String[] fontPaths;
    private ItemClickListener listener;

    public FontListAdapter(Context context, String[] fontPaths) {
        this.context = context;
        this.fontPaths = fontPaths;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public FontHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FontHolder((TextView) LayoutInflater.from(context).inflate(R.layout.item_font, parent, false));
    }

    @Override
    public void onBindViewHolder(final FontHolder holder, int position) {
        try {
            // Position 0 always loads the bundled asset font and never opens fontPaths[0],
            // although that entry still counts toward the row count and is the path passed on a
            // tap.
            holder.sample.setTypeface(position == 0 ? Typeface.createFromAsset(context.getAssets(), "font/style1.ttf")
                    : Typeface.createFromFile(fontPaths[position]));
        } catch (RuntimeException e) {
            holder.sample.setTypeface(Typeface.DEFAULT);
        }
        // Compared against the static setting, so if currentFontStyle is 2, only the third row
        // gets the blue background and white text.
        boolean inUse = position == KeyboardSettings.currentFontStyle;
        holder.sample.setBackgroundColor(inUse ? 0xFF1E88E5 : Color.WHITE);
        holder.sample.setTextColor(inUse ? Color.WHITE : Color.BLACK);
        holder.sample.setOnClickListener(v -> {
            if (listener != null) {
                // The extra argument is the path at the row's current position.
                listener.onItemAction(holder.getAdapterPosition(), v, fontPaths[holder.getAdapterPosition()], false);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Rows follow fontPaths only, so an empty array, its value before loadPreferences finds
        // saved fonts, shows no rows, not even the asset font.
        return fontPaths.length;
    }

    static class FontHolder extends RecyclerView.ViewHolder {
        final TextView sample;

        FontHolder(TextView view) {
            super(view);
            sample = view;
        }
    }
}
