/*
 * Finds the display name of a colour by scanning a fixed table for the entry with the smallest
 * squared RGB distance and returning the name at the same index.
 */
package com.raltatro.athome.center.utils;

/**
 * Names a colour for display: the name of the nearest colour (by RGB distance) in a small table
 * of common colour names. Alpha is ignored.
 */
public final class ColorNames {

    /**
     * RGB values without alpha, paired by index with NAMES; both arrays must keep the same length
     * and order.
     */
    private static final int[] COLORS = {
            0xFFFFFF, 0xFF0000, 0xFF4500, 0xFFA500, 0xFFD700, 0xFFFF00, 0x7FFF00, 0x00FF00,
            0x00FF7F, 0x00FFFF, 0x007FFF, 0x0000FF, 0x8A2BE2, 0xEE82EE, 0xFF00FF, 0xFF007F,
            0xFFC0CB, 0xFFA07A, 0xFFFFE0, 0x98FB98, 0xE0FFFF, 0xADD8E6, 0xE6E6FA,
    };

    private static final String[] NAMES = {
            "White", "Red", "Orange Red", "Orange", "Gold", "Yellow", "Chartreuse", "Green",
            "Spring Green", "Cyan", "Azure", "Blue", "Violet", "Light Violet", "Magenta", "Rose",
            "Pink", "Salmon", "Light Yellow", "Light Green", "Light Cyan", "Light Blue", "Lavender",
    };

    private ColorNames() {
    }

    public static String getColorNameFromHex(int color) {
        // Shifting then masking keeps one channel byte each, so alpha bits and sign extension of a
        // negative ARGB int do not matter.
        final int r = (color >> 16) & 0xFF;
        final int g = (color >> 8) & 0xFF;
        final int b = color & 0xFF;
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < COLORS.length; i++) {
            final int dr = r - ((COLORS[i] >> 16) & 0xFF);
            final int dg = g - ((COLORS[i] >> 8) & 0xFF);
            final int db = b - (COLORS[i] & 0xFF);
            // At most 3 × 255² = 195075, well within int.
            final int distance = dr * dr + dg * dg + db * db;
            // Strict comparison keeps the earlier entry on ties, and entry 0 is the result when
            // nothing is closer.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return NAMES[best];
    }
}
