package com.dravario.powerkeyboard.utils;

import java.util.Arrays;
import java.util.List;

/** The preset colours of the background and text colour lists. */
public class ColorSetProvider {
    public static List<Integer> getColors() {
        return Arrays.asList(0xFFFFFFFF, 0xFF000000, 0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5,
                0xFF2196F3, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFFFFEB3B, 0xFFFF9800, 0xFF795548, 0xFF607D8B);
    }
}
