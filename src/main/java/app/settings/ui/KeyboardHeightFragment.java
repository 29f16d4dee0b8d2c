/*
 * Settings screen with three seek bars: portrait keyboard height, landscape keyboard height and
 * suggestion text size. onCreateView measures the display and derives base heights in pixels, then
 * setupSeekBars restores each bar's position from static KeyboardSettings fields, then listeners
 * are attached. Base heights must be set before setupSeekBars, because it copies them into
 * KeyboardSettings when no height is stored yet. Each listener acts only when the user lifts a
 * finger. It turns the bar's step into a value, stores it in KeyboardSettings and commits it, with
 * the step, through Settings_Activity.prefsEditor.
 */
package app.settings.ui;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.dravario.powerkeyboard.R;
import com.dravario.powerkeyboard.keyboardmain.KeyboardSettings;
import com.dravario.powerkeyboard.mykeyboard.Settings_Activity;

public class KeyboardHeightFragment extends Fragment {

    int screenHeight = 0;
    /**
     * Base heights in pixels, computed in onCreateView before any bar is set up; the step offsets
     * are added to or subtracted from them.
     */
    int portraitBaseHeight = 0;
    int landscapeBaseHeight = 0;
    SeekBar heightSeekBar;
    SeekBar landscapeHeightSeekBar;
    SeekBar textSizeSeekBar;
    int screenWidth = 0;

    private void applyFonts(View root) {
        Typeface regular = ResourcesCompat.getFont(getActivity(), R.font.sg_semibold);
        Typeface bold = ResourcesCompat.getFont(getActivity(), R.font.sg_bold);
        ((TextView) root.findViewById(R.id.theme_bt)).setTypeface(bold);
        ((TextView) root.findViewById(R.id.SuggText)).setTypeface(regular);
        ((TextView) root.findViewById(R.id.SuggTextSize)).setTypeface(regular);
        ((TextView) root.findViewById(R.id.HTguide)).setTypeface(regular);
    }

    /**
     * Configures the three seekbars for portrait height, landscape height and suggestion text size
     * and restores their saved progress.
     */
    private void setupSeekBars(View root) {
        //Keyboard Height Section
        heightSeekBar = root.findViewById(R.id.mySeekBar);
        // Maximum 4 gives five steps, 0 to 4, matching the cases in the portrait listener.
        heightSeekBar.setMax(4);
        KeyboardSettings.ensureHeightDefault(this.getActivity().getApplicationContext(),20);
        // -1 marks a portrait height never stored: the base height becomes the value, and step 1
        // is shown because the listener maps step 1 to the base height.
        if(KeyboardSettings.keyboardHeight == -1) {
            KeyboardSettings.keyboardHeight = portraitBaseHeight;
            heightSeekBar.setProgress(1);
        }
        else {
            // Otherwise the saved step is shown, keeping the slider position consistent with the
            // stored pixel height.
            heightSeekBar.setProgress(KeyboardSettings.progressDefault);
        }
        //Landscape Keyboard Height Section
        landscapeHeightSeekBar = root.findViewById(R.id.LandscapeSeekBar);
        landscapeHeightSeekBar.setMax(4);
        KeyboardSettings.ensureHeightDefault(this.getActivity().getApplicationContext(),20);
        // Same convention for landscape, except the base height maps to step 2 in the landscape
        // listener.
        if(KeyboardSettings.keyboardHeightLand == -1) {
            KeyboardSettings.ensureHeightDefault(this.getActivity().getApplicationContext(),20);
            KeyboardSettings.keyboardHeightLand = landscapeBaseHeight;
            landscapeHeightSeekBar.setProgress(2);
        }
        else {
            landscapeHeightSeekBar.setProgress(KeyboardSettings.progressDefaultLand);
        }
        //Suggestion Text Size Section
        textSizeSeekBar = root.findViewById(R.id.SuggestionTextSizeSeekBar);
        // Nine as maximum gives ten steps, matching sizes 10 to 19 written by the text size
        // listener.
        textSizeSeekBar.setMax(9);
        // Size is stored as 10 plus the step, so % 10 recovers the step: 14 gives 4. A stored 20
        // would wrap to step 0.
        textSizeSeekBar.setProgress(KeyboardSettings.suggestionTextSize % 10);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_keyboard_height, container, false);
        // Both bases come from the metrics of the display as currently oriented.
        Display display = ((WindowManager)this.getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        //default keyboard heights derived from the screen size
        portraitBaseHeight = metrics.heightPixels/3;
        // Integer division truncates. Example: metrics of 1080x2340 give a portrait base of 780
        // and a landscape base of 540.
        landscapeBaseHeight = metrics.widthPixels/2;

        applyFonts(root);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        setupSeekBars(root);
        heightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar p1, int progress, boolean fromUser) {
            }

            public void onStartTrackingTouch(SeekBar p) {
            }

            // Reading progress only here, not in onProgressChanged, means a drag writes
            // preferences once rather than on every step.
            public void onStopTrackingTouch(SeekBar p) {
                int progress = heightSeekBar.getProgress();
                switch (progress){
                    case 0 :
                        // Portrait offsets per step are -20, 0, +60, +110 and +160 dp, each
                        // converted to pixels by dpToPx before being added to the base.
                        KeyboardSettings.keyboardHeight = portraitBaseHeight - KeyboardSettings.dpToPx(getActivity().getApplicationContext(),20);
                        break;
                    case 1:
                        KeyboardSettings.keyboardHeight = portraitBaseHeight;
                        break;
                    case 2:
                        KeyboardSettings.keyboardHeight = portraitBaseHeight + KeyboardSettings.dpToPx(getActivity().getApplicationContext(),60);
                        break;
                    case 3:
                        KeyboardSettings.keyboardHeight = portraitBaseHeight + KeyboardSettings.dpToPx(getActivity().getApplicationContext(),110);
                        break;
                    case 4:
                        KeyboardSettings.keyboardHeight = portraitBaseHeight + KeyboardSettings.dpToPx(getActivity().getApplicationContext(),160);
                        break;
                    // Reached only if progress leaves 0..4, which setMax(4) prevents for user
                    // drags.
                    default:
                        KeyboardSettings.keyboardHeight = portraitBaseHeight;
                }
                // The step is saved alongside the pixel height so setupSeekBars can restore the
                // slider without reversing the dp arithmetic.
                KeyboardSettings.progressDefault = progress;
                Settings_Activity.prefsEditor.putInt("keyboardHeight", KeyboardSettings.keyboardHeight);
                Settings_Activity.prefsEditor.putInt("progressDefault", progress);
                Settings_Activity.prefsEditor.commit(); // commit changes
            }
        });
        landscapeHeightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar p1, int progress, boolean fromUser) {}

            public void onStartTrackingTouch(SeekBar p) {}

            public void onStopTrackingTouch(SeekBar p) {
                int progress = landscapeHeightSeekBar.getProgress();
                switch (progress){
                    // Landscape offsets per step are -20, -10, 0, +20 and +40 dp, so step 2 is the
                    // unmodified base.
                    case 0 :
                        KeyboardSettings.ensureHeightDefault(KeyboardHeightFragment.this.getActivity().getApplicationContext(),20);
                        KeyboardSettings.keyboardHeightLand = landscapeBaseHeight - KeyboardSettings.dpToPx(KeyboardHeightFragment.this.getActivity().getApplicationContext(),20);
                        break;
                    case 1:
                        KeyboardSettings.keyboardHeightLand = landscapeBaseHeight - KeyboardSettings.dpToPx(KeyboardHeightFragment.this.getActivity().getApplicationContext(),10);
                        break;
                    case 2:
                        KeyboardSettings.keyboardHeightLand = landscapeBaseHeight;
                        break;
                    case 3:
                        KeyboardSettings.keyboardHeightLand = landscapeBaseHeight + KeyboardSettings.dpToPx(KeyboardHeightFragment.this.getActivity().getApplicationContext(),20);
                        break;
                    case 4:
                        KeyboardSettings.keyboardHeightLand = landscapeBaseHeight + KeyboardSettings.dpToPx(KeyboardHeightFragment.this.getActivity().getApplicationContext(),40);
                        break;
                    default:
                        KeyboardSettings.keyboardHeightLand = landscapeBaseHeight;
                }
                KeyboardSettings.progressDefaultLand = progress;
                Settings_Activity.prefsEditor.putInt("keyboardHeightLand", KeyboardSettings.keyboardHeightLand);
                Settings_Activity.prefsEditor.putInt("progressDefaultLand", progress);
                Settings_Activity.prefsEditor.commit(); // commit changes
            }
        });

        textSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar p1, int progress, boolean fromUser) {
            }

            public void onStartTrackingTouch(SeekBar p) {
            }

            public void onStopTrackingTouch(SeekBar p) {
                // Maps steps 0..9 to sizes 10..19, the inverse of the % 10 in setupSeekBars.
                KeyboardSettings.suggestionTextSize = 10 + textSizeSeekBar.getProgress();
                // Any code that reads the size back must use exactly this key string.
                Settings_Activity.prefsEditor.putInt("suggetiontextsize", KeyboardSettings.suggestionTextSize);
                Settings_Activity.prefsEditor.commit(); // commit changes
            }
        });
        return root;
    }
}
