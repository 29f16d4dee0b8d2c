/*
 * Shows theme previews in a RecyclerView. Each card is sized from the screen width, has its image
 * loaded by Glide from the app's assets, and has a check mark driven by a parallel checked list.
 * items and checked share the adapter position as index, so checked needs at least as many entries
 * as items. A tap on a card's overlay goes to the ItemClickListener with the bound position, an
 * empty extra and true as the last argument. refreshList rebinds every row after the caller
 * changes checked.
 */
package app.keyboard.ui;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dravario.powerkeyboard.R;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import themes.ThemeItem;

import java.util.ArrayList;
import java.util.List;

public class ThemeListAdapter extends RecyclerView.Adapter {

    private Activity activity;
    private ArrayList items;
    private LinearLayout.LayoutParams itemParams;
    private List checked;
    private ItemClickListener listener;

    public ThemeListAdapter(Activity activity, ArrayList items, List checked) {
        this.activity = activity;
        this.items = items;
        this.checked = checked;
        DisplayMetrics p = activity.getResources().getDisplayMetrics();
        int width = p.widthPixels - 80;
        // For a screen 1080 pixels wide: width = 1000, height = 250 + 500 - 60 = 690.
        int height = width / 4 + (width / 2) - 60;
        // One LayoutParams object is created here and given to every card.
        this.itemParams = new LinearLayout.LayoutParams(width, height);
    }

    public int getItemCount() {

        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ThemeHolder) holder, position);
    }

    public void bindItem(final ThemeHolder holder, final int position) {
        ThemeItem item = (ThemeItem) this.items.get(position);

        ImageView image = holder.thumb;

        // The name needs at least one character for substring(0, 1); a 13-letter name such as
        // "watercolorful" becomes "Watercolorfu...", while "blue" becomes "Blue".
        if (item.name.length() > 12) {
            holder.label.setText(item.name.substring(0, 1).toUpperCase() + item.name.substring(1, 12) + "...");
        } else {
            holder.label.setText(item.name.substring(0, 1).toUpperCase() + item.name.substring(1, item.name.length()));
        }
        // INVISIBLE keeps the label's space in the layout while hiding the text set just above.
        holder.label.setVisibility(View.INVISIBLE);

        // The asset path is turned into a file URL under android_asset; the placeholder shows
        // until the load finishes, and ALL keeps both source and resized images in Glide's disk
        // cache.
        Glide.with(activity)
                .load("file:///android_asset/" + item.assetPath)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.empty_background)
                .into(holder.image);

        holder.card.setLayoutParams(this.itemParams);

        // position is captured when bound, so the listener gets the index the row had at that
        // time.
        holder.overlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemAction(position, v, "", true);
                }
            }
        });

        // The mark is shown when the entry is false and hidden when it is true; the Boolean is
        // unboxed, so the entry must be non-null.
        if (!(Boolean) this.checked.get(position)) {
            holder.checkMark.setVisibility(View.VISIBLE);
        } else {
            holder.checkMark.setVisibility(View.INVISIBLE);
        }
    }

    public ThemeHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Attach is false because RecyclerView adds the row itself, while passing the parent still
        // supplies its layout params.
        View rowView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.mdp_item_theme, viewGroup, false);

        return new ThemeHolder(rowView);
    }

    public void refreshList() {
        notifyDataSetChanged();
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Holds the card and its views looked up once by id; bindItem sets the layout params on card
     * and the click handler on overlay.
     */
    public class ThemeHolder extends RecyclerView.ViewHolder {
        RelativeLayout card;
        TextView label;
        ImageView checkMark;

        ImageView image;
        ImageView thumb;
        FrameLayout overlay;

        private final LinearLayout body;

        public ThemeHolder(View view) {
            super(view);

            this.card = view.findViewById(R.id.theme_card);
            this.body = view.findViewById(R.id.theme_row);
            this.image = view.findViewById(R.id.theme_thumbTheme);
            this.thumb = view.findViewById(R.id.theme_thumbBackground);
            this.checkMark = view.findViewById(R.id.theme_selectedTheme);
            this.overlay = view.findViewById(R.id.theme_overlay);
            this.label = view.findViewById(R.id.txtTitle);
        }

    }
}
