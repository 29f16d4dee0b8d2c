/*
 * Builds a dialog whose four sliders start at the channels of the given colour and whose preview
 * is repainted from all sliders on each change. OK and Cancel forward to the listener, with OK
 * passing the colour read from the sliders at that moment. Without alpha support, the alpha slider
 * is hidden and pinned at 255, so every colour returned is opaque.
 */
package com.dravario.powerkeyboard.color;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.dravario.powerkeyboard.R;

/**
 * A colour picker: red, green and blue sliders (and alpha when supportsAlpha) over a preview
 * swatch. OK hands the chosen colour to the listener.
 */
public class ColorPickerDialog implements SeekBar.OnSeekBarChangeListener {

    /**
     * Called from the dialog's buttons; onOk receives the packed ARGB colour.
     */
    public interface ColorPickListener {
        void onCancel(ColorPickerDialog dialog);

        void onOk(ColorPickerDialog dialog, int color);
    }

    private final AlertDialog dialog;
    private final View preview;
    private final SeekBar alpha, red, green, blue;

    public ColorPickerDialog(Context context, int color, boolean supportsAlpha, final ColorPickListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_color_picker, null);
        preview = view.findViewById(R.id.pickerPreview);
        // With supportsAlpha false, the slider starts at 255 whatever alpha the given colour had,
        // and since it is hidden it stays there.
        alpha = seekBar(view, R.id.pickerAlpha, supportsAlpha ? Color.alpha(color) : 255);
        red = seekBar(view, R.id.pickerRed, Color.red(color));
        green = seekBar(view, R.id.pickerGreen, Color.green(color));
        blue = seekBar(view, R.id.pickerBlue, Color.blue(color));
        alpha.setVisibility(supportsAlpha ? View.VISIBLE : View.GONE);
        // No slider callback fires during setup, so the preview is painted once here with the
        // starting colour.
        onProgressChanged(red, red.getProgress(), false);
        dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton("OK", (d, which) -> listener.onOk(this, getColor()))
                .setNegativeButton("Cancel", (d, which) -> listener.onCancel(this))
                .create();
    }

    private SeekBar seekBar(View view, int id, int value) {
        // The progress is set before this object becomes the listener, so setup triggers no
        // repaint while later sliders are still unassigned and getColor would hit a null.
        SeekBar seekBar = view.findViewById(id);
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(this);
        return seekBar;
    }

    public int getColor() {
        // Reads all four sliders each time, so the result always matches what the sliders show.
        return Color.argb(alpha.getProgress(), red.getProgress(), green.getProgress(), blue.getProgress());
    }

    public void show() {
        dialog.show();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Any slider change repaints from all four values, so which slider moved does not matter.
        preview.setBackgroundColor(getColor());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
