/*
 * Shows the theme section with one button that opens the themes screen.
 */
package app.settings.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravario.powerkeyboard.R;
import com.dravario.powerkeyboard.mykeyboard.OnlineThemeActivity;

/** The settings screen's theme section: leads to the themes screen. */
public class ThemeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_theme, container, false);
        // The intent carries no isfromkeyboard extra, unlike the keyboard's own shortcut to the
        // same screen.
        root.findViewById(R.id.openThemes).setOnClickListener(v ->
                startActivity(new Intent(getActivity(), OnlineThemeActivity.class)));
        return root;
    }
}
