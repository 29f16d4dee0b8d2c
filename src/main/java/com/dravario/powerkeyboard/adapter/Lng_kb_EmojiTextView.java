package com.dravario.powerkeyboard.adapter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** The text view of the keyboard's suggestion cells. */
public class Lng_kb_EmojiTextView extends AppCompatTextView {
    public Lng_kb_EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
