/*
 * Shows the launcher layout and opens the keypad customisation screen when its start button is
 * pressed.
 */
package com.dravario.powerkeyboard.mykeyboard;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dravario.powerkeyboard.R;

/** The launcher: leads to the keyboard customisation screen. */
public class StartMain_Activity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_main);
        // This activity is not finished here, so it stays beneath the screen it starts.
        findViewById(R.id.btnStart).setOnClickListener(v ->
                startActivity(new Intent(this, ChooseKeypadImage_Activity.class)));
    }
}
