/*
 * Settings screen for two keyboard colors, text and hint. Each comes with a swatch view and a
 * button that opens a color picker. Both buttons share selectedColor: a click copies the current
 * color from KeyboardSettings into it before openColorPicker seeds the dialog with it. On OK, the
 * picked value replaces selectedColor, and applyColor copies it into KeyboardSettings, the swatch
 * and Settings_Activity.prefsEditor. State lives in static fields of KeyboardSettings and
 * Settings_Activity, so other screens reading them see the change at once.
 */
package app.settings.ui;

import android.app.Fragment;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.dravario.powerkeyboard.R;
import com.dravario.powerkeyboard.color.ColorPickerDialog;
import com.dravario.powerkeyboard.keyboardmain.KeyboardSettings;
import com.dravario.powerkeyboard.mykeyboard.Settings_Activity;

public class ColorSettingsFragment extends Fragment {

    /**
     * Swatch views kept after setupColorViews so applyColor can repaint them; applyColor needs
     * setupColorViews to have run first.
     */
    View textColorView;
    View hintColorView;


    private void applyFonts(View root) {
        Typeface regular = ResourcesCompat.getFont(getActivity(), R.font.sg_semibold);
        Typeface bold = ResourcesCompat.getFont(getActivity(), R.font.sg_bold);
        ((TextView) root.findViewById(R.id.color_desc_text)).setTypeface(regular);
        ((TextView) root.findViewById(R.id.TextColor)).setTypeface(regular);
        ((TextView) root.findViewById(R.id.theme_bt)).setTypeface(bold);
    }

    /** initializes both color view bindings and attaches click listeners for opening the color picker. */
    private void setupColorViews(View root) {
        textColorView = root.findViewById(R.id.color_view);
        hintColorView = root.findViewById(R.id.HintColorTxt);
        // mutate() gives this view its own copy of the drawable state, so recoloring one swatch
        // does not repaint other users of drawablebox.
        textColorView.setBackgroundResource(R.drawable.drawablebox);
        ((GradientDrawable) textColorView.getBackground().mutate()).setColor(KeyboardSettings.textColorCode);

        hintColorView.setBackgroundResource(R.drawable.drawablebox);
        ((GradientDrawable) hintColorView.getBackground().mutate()).setColor(KeyboardSettings.hintColorCode);
        ImageButton textColorBtn = root.findViewById(R.id.TextColor_MoreColor);
        textColorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog starts from selectedColor, so it must hold this color before
                // openColorPicker runs.
                selectedColor = KeyboardSettings.textColorCode;
                // Alpha is off for both pickers; the second argument chooses text (true) or hint
                // (false) as the target.
                openColorPicker(false, true);
            }
        });
        ImageButton hintColorBtn = root.findViewById(R.id.More_Color);
        hintColorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedColor = KeyboardSettings.hintColorCode;
                openColorPicker(false, false);
            }
        });
    }


    /**
     * Applies the chosen color to the keyboard settings and updates the respective button background.
     * Called from openColorPicker when the user confirms a selection.
     */
    void applyColor(boolean textColor){
        if(textColor){
            KeyboardSettings.textColorCode = selectedColor;
            // Only the text path sets the isColorCodeChange flag; the hint path stores just its
            // color.
            Settings_Activity.prefsEditor.putBoolean("isColorCodeChange", true);
            Settings_Activity.prefsEditor.putInt("textColorCode", KeyboardSettings.textColorCode);
            ((GradientDrawable)textColorView.getBackground()).setColor(KeyboardSettings.textColorCode);
        }else {
            KeyboardSettings.hintColorCode = selectedColor;
            ((GradientDrawable)hintColorView.getBackground()).setColor(KeyboardSettings.hintColorCode);
            Settings_Activity.prefsEditor.putInt("hintColorCode", KeyboardSettings.hintColorCode);
        }
        // commit writes synchronously and covers both branches' puts.
        Settings_Activity.prefsEditor.commit();
    }

    /**
     * Opens the ColorPickerDialog with callbacks that save the resolved color value.
     * Called by the TextColor_MoreColor and More_Color click listeners.
     */
    void openColorPicker(boolean supportsAlpha, final boolean textColor){
        // The dialog is built on Settings_Activity.instance, not on this fragment's activity.
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog(Settings_Activity.instance, selectedColor, supportsAlpha, new ColorPickerDialog.ColorPickListener() {
            @Override
            public void onCancel(ColorPickerDialog dialog) {
            }

            @Override
            public void onOk(ColorPickerDialog dialog, int color) {
                Toast.makeText(getActivity().getApplicationContext(),"Color Successfully Set",Toast.LENGTH_SHORT).show();
                // onOk overwrites selectedColor before applyColor reads it; onCancel leaves all
                // stored colors untouched.
                selectedColor = color;
                applyColor(textColor);
            }
        });
        colorPickerDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_color_settings, container, false);

        setupColorViews(root);
        applyFonts(root);

        return root;
    }

    /**
     * Working color shared by the two button listeners, the dialog callback and applyColor.
     */
    int selectedColor;

}
