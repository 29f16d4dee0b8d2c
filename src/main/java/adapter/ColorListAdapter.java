/*
 * Shows one swatch row per colour, with a check mark wherever the matching flag is false, and
 * reports each tap to the listener set by setItemClickListener. The colours and flags are two
 * parallel lists read by the same position.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dravario.powerkeyboard.R;

import java.util.List;

import app.keyboard.ui.ItemClickListener;

/** A row of colour swatches; a false flag marks the selected colour with a check. */
public class ColorListAdapter extends RecyclerView.Adapter<ColorListAdapter.ColorHolder> {
    private final Context context;
    /**
     * The row count comes from this list, so flags must hold at least as many entries or binding
     * throws IndexOutOfBoundsException.
     */
    private final List<Integer> colors;
    private final List<Boolean> flags;
    private ItemClickListener listener;

    public ColorListAdapter(Context context, List<Integer> colors, List<Boolean> flags) {
        this.context = context;
        this.colors = colors;
        this.flags = flags;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ColorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ColorHolder(LayoutInflater.from(context).inflate(R.layout.item_color, parent, false));
    }

    @Override
    public void onBindViewHolder(final ColorHolder holder, int position) {
        holder.swatch.setBackgroundColor(colors.get(position));
        // The check is inverted: a true flag hides it, so the selected colour is the one whose
        // flag is false.
        holder.check.setVisibility(flags.get(position) ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // The position is read at tap time, not at bind time, so the listener gets the
                // row's current place even if rows moved after binding; extra is always empty and
                // the final argument always false.
                listener.onItemAction(holder.getAdapterPosition(), v, "", false);
            }
        });
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    static class ColorHolder extends RecyclerView.ViewHolder {
        final View swatch;
        final View check;

        ColorHolder(View view) {
            super(view);
            swatch = view.findViewById(R.id.colorSwatch);
            check = view.findViewById(R.id.colorCheck);
        }
    }
}
