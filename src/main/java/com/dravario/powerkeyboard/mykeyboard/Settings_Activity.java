/*
 * Hosts the keyboard settings screen, built from four fragments: theme, keyboard height, color and
 * font. onCreate places one of each into its own container. Each of the four icons replaces the
 * shared contentFrame with a fresh fragment of its kind, and every transaction goes onto the back
 * stack. prefs and prefsEditor are static and assigned in onCreate. Back always advances AdCounter
 * and finishes, first opening ChooseKeypadImage_Activity unless the screen came from the keyboard.
 */
package com.dravario.powerkeyboard.mykeyboard;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.dravario.powerkeyboard.R;
import com.dravario.powerkeyboard.keyboardmain.KeyboardSettings;
import com.dravario.powerkeyboard.utils.ActivityHelper;
import com.dravario.powerkeyboard.utils.AdCounter;

import app.settings.ui.ColorSettingsFragment;
import app.settings.ui.FontFragment;
import app.settings.ui.KeyboardHeightFragment;
import app.settings.ui.ThemeFragment;

public class Settings_Activity extends AppCompatActivity {
    /**
     * Static, so other classes can reach the activity and its preferences once onCreate has
     * assigned them.
     */
    public static Settings_Activity instance;
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;
    private ImageView themeIcon, backgroundIcon, buttonIcon, fontIcon,backButton;
    private boolean fromKeyboard = false;


    /**
     * Must run after setContentView. It also reads the "isfromkeyboard" extra, which decides where
     * back navigation goes.
     */
    private void bindViews() {
        themeIcon = findViewById(R.id.themeIcon);
        backgroundIcon = findViewById(R.id.bgIcon);
        buttonIcon = findViewById(R.id.buttonIcon);
        fontIcon = findViewById(R.id.fontIcon);

        if (getIntent().getExtras() != null) {
            fromKeyboard = getIntent().getBooleanExtra("isfromkeyboard", false);
        }
    }

    /**
     * backgroundIcon opens KeyboardHeightFragment and buttonIcon opens ColorSettingsFragment. Each
     * tap creates a new fragment and pushes a back stack entry.
     */
    private void setupNavigation() {
        themeIcon.setOnClickListener(v -> {
            Fragment fragment = new ThemeFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.contentFrame, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        });

        backgroundIcon.setOnClickListener(v -> {
            Fragment fragment = new KeyboardHeightFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.contentFrame, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        });

        buttonIcon.setOnClickListener(v -> {
            Fragment fragment = new ColorSettingsFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.contentFrame, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        });

        fontIcon.setOnClickListener(v -> {
            Fragment fragment = new FontFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.contentFrame, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        });
    }

    /**
     * super.onBackPressed is never called, so back does not pop the fragment back stack; it always
     * leaves the activity. The AdCounter wrap rule is the same on both branches.
     */
    @Override
    public void onBackPressed() {

        if (!fromKeyboard) {
                Intent i = new Intent(getApplicationContext(), ChooseKeypadImage_Activity.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, an existing ChooseKeypadImage_Activity in the task
                // is brought forward and the activities above it are cleared.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                if (AdCounter.count >= AdCounter.maxCount) {
                    AdCounter.count = 1;
                } else {
                    AdCounter.count++;
                }
                finish();
        }
        else{
            if (AdCounter.count >= AdCounter.maxCount) {
                AdCounter.count = 1;
            } else {
                AdCounter.count++;
            }
            finish();
        }


    }
    /**
     * Views are bound and listeners set before the initial fragments are added. prefs and
     * prefsEditor are assigned before any fragment transaction is committed, and commit schedules
     * each transaction to run after this method returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_settings);
        getWindow().setStatusBarColor(getResources().getColor(R.color.black));

        TextView title = findViewById(R.id.title);
        Typeface typeface = ResourcesCompat.getFont(this, R.font.orbitron);
        title.setTypeface(typeface);

        ActivityHelper.loadBanner(this, (RelativeLayout) findViewById(R.id.banner_container));
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        instance = this;
        prefs = getSharedPreferences(KeyboardSettings.prefsName,Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        bindViews();
        setupNavigation();

        // Each initial fragment goes into its own container and onto the back stack. Because back
        // is overridden, these entries are never popped by the back key here.
        Fragment fragment = new ThemeFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.theme, fragment);
        transaction.addToBackStack(null);
        transaction.commit();


        // KeyBoard Height Frgment
        Fragment kh = new KeyboardHeightFragment();
        FragmentTransaction t = getFragmentManager().beginTransaction();
        t.replace(R.id.bg, kh);
        t.addToBackStack(null);
        t.commit();

        // Color Frgment
        Fragment cf = new ColorSettingsFragment();
        FragmentTransaction ct = getFragmentManager().beginTransaction();
        ct.replace(R.id.buttonid, cf);
        ct.addToBackStack(null);
        ct.commit();

        // Font Frgment
        Fragment ff = new FontFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.font, ff);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void onDestroy(){
        // System.gc is only a request to the runtime before the activity is torn down.
        System.gc();
        super.onDestroy();
    }
}
