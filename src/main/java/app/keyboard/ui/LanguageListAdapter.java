/*
 * Binds LanguageItem entries into RecyclerView rows. Each row shows either an add or a remove
 * button, depending on whether the item is added, and a distinct icon on the row whose name
 * matches KeyboardSettings.selectedLanguage. onCreateViewHolder inflates a LanguageHolder, and
 * onBindViewHolder casts the holder and passes it to bindItem, which sets text, icons and click
 * handlers. Add, remove and row taps all go to one ItemClickListener with the item's code. Until
 * setListener is called, a tap only resets clicked.
 */
package app.keyboard.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dravario.powerkeyboard.R;
import com.dravario.powerkeyboard.keyboardmain.KeyboardSettings;
import com.dravario.powerkeyboard.utils.LanguageItem;

import java.util.ArrayList;
import java.util.List;

public class LanguageListAdapter extends RecyclerView.Adapter {

    /**
     * This class only ever sets the flag to false, on each tap it handles; being public, it may be
     * read or set elsewhere.
     */
    public boolean clicked = false;
    ItemClickListener listener = null;
    private final Context context;
    /**
     * The list passed in, read directly for the count and for every bind, so changes made to it by
     * the caller show up on the next bind.
     */
    private final List items;
    /**
     * Filled once with the same elements as items at construction; later additions to or removals
     * from items are not reflected here.
     */
    List copy;
    List flags;

    public LanguageListAdapter(Context context, List items, List flags) {
        super();
        this.items = items;
        this.copy = new ArrayList();
        this.context = context;
        this.flags = flags;
        copy.addAll(items);
    }

    public int getItemCount() {
        // A null list reports zero rows instead of throwing on size().
        if (this.items == null) {
            return 0;
        }

        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((LanguageHolder) holder, position);
    }

    /**
     * The three reads above the try run outside it, so a failure there propagates; anything thrown
     * inside the try is printed and the row is left partly bound.
     */
    public void bindItem(final LanguageHolder holder, int position) {
        // Row data is read through holder.getAdapterPosition() rather than the position argument,
        // both here and in the click handlers.
        String titleString = ((LanguageItem) this.items.get(holder.getAdapterPosition())).getName();
        String subtitleString = ((LanguageItem) this.items.get(holder.getAdapterPosition())).getDescription();

        try {
            // Exactly one of the two buttons is visible: added items show remove, the rest show
            // add.
            if (((LanguageItem) this.items.get(holder.getAdapterPosition())).isAdded()) {
                holder.addButton.setVisibility(View.GONE);
                holder.removeButton.setVisibility(View.VISIBLE);
            } else {
                holder.addButton.setVisibility(View.VISIBLE);
                holder.removeButton.setVisibility(View.GONE);
            }

            // Set typeface
            Typeface font = ResourcesCompat.getFont(context, R.font.google_sans);
            // The font is looked up on each bind; setTextSize without a unit uses scaled pixels,
            // giving 18 for the title and 14 for the subtitle.
            holder.title.setTypeface(font);
            holder.title.setTextSize(18);
            holder.subtitle.setTextSize(14);
            holder.subtitle.setTypeface(font);

            // Only the displayed text changes, for example "Old_Norse" becomes "Old Norse"; the
            // raw name with underscores is still what gets compared below.
            String displayTitle = titleString.replace("_", " ");

            holder.title.setText(displayTitle);
            holder.subtitle.setText(subtitleString);

            // The comparison ignores case, so "english" matches a selected language of "English".
            if (titleString.equalsIgnoreCase(KeyboardSettings.selectedLanguage)) {
                holder.icon.setImageResource(R.drawable.ic_lang_current);
            } else {
                holder.icon.setImageResource(R.drawable.ic_lang_selector);
            }

            // Each handler looks up the position when tapped, not when bound, so a row that has
            // moved since binding reports its current position and code; all three pass false as
            // the last argument.
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    clicked = false;
                    if (listener != null) {
                        listener.onItemAction(holder.getAdapterPosition(), v, ((LanguageItem) items.get(holder.getAdapterPosition())).getCode(),false);
                    }
                }
            });

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    clicked = false;
                    if (listener != null) {
                        listener.onItemAction(holder.getAdapterPosition(), v, ((LanguageItem) items.get(holder.getAdapterPosition())).getCode(),false);
                    }
                }
            });

            holder.row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    clicked = false;
                    if (listener != null) {
                        listener.onItemAction(holder.getAdapterPosition(), v, ((LanguageItem) items.get(holder.getAdapterPosition())).getCode(),false);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflating with the parent but without attaching gives the row its parent's layout params,
     * while RecyclerView attaches the view itself.
     */
    public LanguageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mdp_item_language, parent, false);
        return new LanguageHolder(rowView);
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Registered as the click handler of the whole item view, but its onClick has no body, so taps
     * reach the listener only through the handlers set in bindItem.
     */
    class LanguageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final RelativeLayout row;

        private TextView title;
        private TextView subtitle;

        private ImageView icon;
        private ImageView addButton;
        private ImageView removeButton;

        public LanguageHolder(View itemView) {
            super(itemView);

            this.title = itemView.findViewById(R.id.app_title);
            this.addButton = itemView.findViewById(R.id.app_add);
            this.removeButton = itemView.findViewById(R.id.app_btnRemove);
            this.icon = itemView.findViewById(R.id.app_icon);
            this.subtitle = itemView.findViewById(R.id.app_info);
            this.row = itemView.findViewById(R.id.app_row);
            // The row and buttons found above get their own handlers in bindItem; this one is for
            // the outer item view.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }
    }
}
