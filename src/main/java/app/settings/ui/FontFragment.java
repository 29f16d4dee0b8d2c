/*
 * Lists the fonts across a horizontal list and, on a tap, makes that font the keyboard's font in
 * memory and in the saved preferences, then redraws the list. The keys written are the ones
 * KeyboardSettings.loadPreferences reads back.
 */
package app.settings.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravario.powerkeyboard.R;
import com.dravario.powerkeyboard.keyboardmain.KeyboardSettings;
import com.dravario.powerkeyboard.mykeyboard.Settings_Activity;

import adapter.FontListAdapter;

/** The settings screen's font section: the font picked becomes the keyboard's font. */
public class FontFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_font, container, false);
        RecyclerView fontList = root.findViewById(R.id.fontList);
        fontList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        final FontListAdapter adapter = new FontListAdapter(getActivity(), KeyboardSettings.fontPaths);
        adapter.setItemClickListener((position, view, extra, del) -> {
            // Memory and preferences are both updated, so the running keyboard sees the choice at
            // once and a later loadPreferences restores it.
            KeyboardSettings.currentFontStyle = position;
            // Setting the flag to 1 makes KeyboardSettings.shouldReloadWordList report true, so
            // the keyboard rebuilds for the new font.
            KeyboardSettings.langChangeFlag = 1;
            Settings_Activity.prefsEditor.putInt("CurrFontStyle", position);
            Settings_Activity.prefsEditor.putInt("flg_lang_change", 1);
            // commit writes synchronously, so the values are on disk before the list redraws.
            Settings_Activity.prefsEditor.commit();
            // Rebinds every row so the highlight moves from the old font to the new one.
            adapter.notifyDataSetChanged();
        });
        fontList.setAdapter(adapter);
        return root;
    }
}
