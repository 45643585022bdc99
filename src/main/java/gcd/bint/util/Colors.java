/*
 * Maps statistic values, given as numeric strings, to colors. Each public method supplies five
 * ascending thresholds for one statistic and color picks one of six rating colors from the value's
 * band. The COLOR_* constants are fixed colors parsed once when the class loads.
 */
package gcd.bint.util;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import gcd.bint.R;
import gcd.bint.StaticVars;

public class Colors {

    public static final int COLOR_RED = Color.parseColor("#DA7070");
    public static final int COLOR_GREEN = Color.parseColor("#8ADA4C");
    public static final int COLOR_BLUE = Color.parseColor("#61A2D4");
    public static final int COLOR_ORANGE = Color.parseColor("#FFB01E");

    /**
     * Example: "50" is at least 49 but below 53, so it gets the yellow rating color.
     */
    public static int colorWinrate(Context context, String winrate) {
        return color(context, winrate, 47, 49, 53, 58, 65);
    }

    public static int colorBattles(Context context, String battles) {
        return color(context, battles, 5000, 10000, 25000, 50000, 100000);
    }

    public static int colorDamage(Context context, String damage) {
        return color(context, damage, 500, 750, 1250, 2000, 3000);
    }

    public static int colorEff(Context context, String eff) {
        return color(context, eff, 610, 875, 1175, 1540, 1880);
    }

    public static int colorWn6(Context context, String wn6) {
        return color(context, wn6, 470, 860, 1225, 1635, 1990);
    }

    public static int colorWn7(Context context, String wn7) {
        return color(context, wn7, 505, 865, 1225, 1635, 1995);
    }

    public static int colorWn8(Context context, String wn8) {
        return color(context, wn8, 400, 900, 1470, 2180, 2880);
    }

    /**
     * Picks the thresholds from StaticVars.SELECTED_RATING. Cases 1 to 5 reuse the damage, eff,
     * wn6, wn7 and wn8 thresholds above. Any other value returns -1, which as an ARGB int is
     * opaque white, not a rating color.
     */
    public static int colorSelectedRating(Context context, String value) {
        switch (StaticVars.SELECTED_RATING) {
            case 1:
                return color(context, value, 500, 750, 1250, 2000, 3000);

            case 2:
                return color(context, value, 610, 875, 1175, 1540, 1880);

            case 3:
                return color(context, value, 470, 860, 1225, 1635, 1990);

            case 4:
                return color(context, value, 505, 865, 1225, 1635, 1995);

            case 5:
                return color(context, value, 400, 900, 1470, 2180, 2880);

            default:
                return -1;
        }
    }

    /**
     * Thresholds must be ascending, because the first bound the value is below decides the band.
     * Values below under_red are red, values at or above under_turquoise are purple. The value is
     * parsed with Converter.stringToInt, so blank or non-numeric text counts as 0 and lands in red
     * for every positive threshold. Decimals are truncated first: with winrate thresholds, "46.9"
     * becomes 46, which is red.
     */
    private static int color(Context context, String value, int under_red, int under_ginger, int under_yellow, int under_green, int under_turquoise) {
        if (Converter.stringToInt(value) < under_red) {
            return ContextCompat.getColor(context, R.color.rating_red);
        } else if (Converter.stringToInt(value) < under_ginger) {
            return ContextCompat.getColor(context, R.color.rating_ginger);
        } else if (Converter.stringToInt(value) < under_yellow) {
            return ContextCompat.getColor(context, R.color.rating_yellow);
        } else if (Converter.stringToInt(value) < under_green) {
            return ContextCompat.getColor(context, R.color.rating_green);
        } else if (Converter.stringToInt(value) < under_turquoise) {
            return ContextCompat.getColor(context, R.color.rating_turquoise);
        } else {
            return ContextCompat.getColor(context, R.color.rating_purple);
        }
    }

}
