package com.dravario.powerkeyboard.keyboardmain;

import java.util.ArrayList;

/** Names of the bundled themes unpacked so far, saved under "allthemeName". */
public class ThemeNameRegistry {
    public static ArrayList<String> allThemeNames = new ArrayList<>();
}
