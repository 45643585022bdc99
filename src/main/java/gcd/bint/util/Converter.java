/*
 * Stateless helpers for units, HTML text with links, byte and JSON conversions, number parsing and
 * formatting, and game-specific lookups. Several helpers read global state from StaticVars
 * (SELECTED_RATING, TANKS_DATA, TANK_TYPES), so their results change with it. Parse failures are
 * mostly turned into 0, null or a log entry instead of being thrown.
 */
package gcd.bint.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;

import gcd.bint.R;
import gcd.bint.StaticVars;
import gcd.bint.model.Region;
import gcd.bint.model.TankModel;
import gcd.bint.widget.AppTextView;

import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Converter {

    /**
     * Uses scaledDensity, so the result also follows the user's font-size setting, unlike the dp
     * helpers.
     */
    public static float spToPx(Context context, float sp) {
        return sp * context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static float pxToDp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * The cast truncates: 10dp at density 2.625 gives 26.25, which becomes 26px.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    public static Spanned fromHtml(String source) {
        // The one-argument fromHtml is deprecated from API 24. FROM_HTML_MODE_LEGACY keeps the old
        // parsing behaviour there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return android.text.Html.fromHtml(source, android.text.Html.FROM_HTML_MODE_LEGACY);
        } else {
            return android.text.Html.fromHtml(source);
        }
    }

    public static Spannable fromHtmlWithLinks(String source, int mask) {
        Spanned spanned = fromHtml(source);

        Spannable sp = new SpannableString(spanned);

        // With a nonzero mask, Linkify removes any URLSpans already on sp, so the HTML anchors
        // must be re-added below.
        Linkify.addLinks(sp, mask);

        URLSpan[] spans = spanned.getSpans(0, spanned.length(), URLSpan.class);

        for (URLSpan span : spans) {
            // Uses the positions from the original spanned text, which match sp because both hold
            // the same characters.
            sp.setSpan(span, spanned.getSpanStart(span), spanned.getSpanEnd(span), 0);
        }

        return sp;
    }

    public static void fromHtmlWithLinks(final Context context, AppTextView textView, int linkTextColor, String content) {
        // Fills the {SERVER_DOMAIN} placeholder before parsing, so links built from it resolve to
        // a real host.
        Spanned spanned = fromHtml(content.replace("{SERVER_DOMAIN}", "appserver.example"));

        SpannableStringBuilder strBuilder = new SpannableStringBuilder(spanned);

        URLSpan[] urls = strBuilder.getSpans(0, spanned.length(), URLSpan.class);

        for (final URLSpan span : urls) {
            // Wraps each HTML link so that a click opens it through Common.openUrl instead of the
            // default URLSpan handling. Backslash-quote sequences are stripped from the URL first.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Common.openUrl(context, span.getURL().replace("\\'", ""));
                }
            };

            strBuilder.setSpan(clickableSpan, strBuilder.getSpanStart(span), strBuilder.getSpanEnd(span), strBuilder.getSpanFlags(span));
            // The original span is removed after its range and flags are copied, so only the
            // custom click handler reacts.
            strBuilder.removeSpan(span);
        }

        textView.setText(strBuilder);

        // Passing 0 selects the default link color.
        if (linkTextColor == 0)
            linkTextColor = Color.parseColor("#80CBC4");

        textView.setLinkTextColor(linkTextColor);
        // Without LinkMovementMethod the ClickableSpans get no touch events and links are not
        // clickable.
        textView.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
    }

    public static byte[] toBytes(JSONObject jsonObject) {
        return jsonObject.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Little-endian: each short becomes its low byte, then its high byte. For example 0x1234
     * becomes 0x34, 0x12. The source array is zeroed as it is read.
     */
    public static byte[] shortToBytes(short[] sbuf) {
        byte[] buffer = new byte[sbuf.length * 2];
        for (int i = 0; i < sbuf.length; i++) {
            buffer[i * 2] = (byte) (sbuf[i] & 0xff);
            buffer[i * 2 + 1] = (byte) (sbuf[i] >> 8);
            sbuf[i] = 0;
        }
        return buffer;
    }

    /**
     * Writes the first count shorts, low byte first, into the caller's bData and returns that same
     * array. The size check only logs a warning and does not stop the loop.
     */
    public static byte[] short2byte(short[] sData, int count, byte[] bData) {
        if ((count > sData.length) || (count * 2) > bData.length) {
            Timber.w("short2byte: too long short data array");
        }
        for (int i = 0; i < count; ++i) {
            bData[i * 2] = (byte) (sData[i] & 0xff);
            bData[i * 2 + 1] = (byte) (sData[i] >> 8);
        }

        return bData;
    }

    /**
     * Returns null instead of throwing when the bytes are not a valid UTF-8 JSON object.
     * newJSONArray does the same for arrays.
     */
    public static JSONObject newJSONObject(byte[] bytes) {
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            Timber.e(e);
        }

        return jsonObject;
    }

    public static JSONArray newJSONArray(byte[] bytes) {
        JSONArray jsonArray = null;

        try {
            jsonArray = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            Timber.e(e);
        }

        return jsonArray;
    }

    /**
     * Expects a bracketed, comma-separated list such as "[1, -2, 3]", which becomes {1, -2, 3}.
     * The first and last characters are dropped without checking, and each value must lie in
     * -128..127 or parsing throws.
     */
    public static byte[] toBytes(String string) {
        String[] byteValues = string.substring(1, string.length() - 1).split(",");
        byte[] bytes = new byte[byteValues.length];

        for (int i = 0, len = bytes.length; i < len; i++) {
            bytes[i] = Byte.parseByte(byteValues[i].trim());
        }

        return bytes;
    }

    /**
     * Parses as a double and truncates toward zero: "12.9" gives 12 and "-3.7" gives -3. Blank or
     * non-numeric text gives 0.
     */
    public static int stringToInt(String string) {
        double value;

        try {
            if (string.trim().equals("")) {
                value = 0.0;
            } else {
                value = Double.valueOf(string.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }

        return (int) value;
    }

    /**
     * Integer division on an integer string: "7" with 2 gives "3". Blank text or a decimal such as
     * "7.5" fails parsing and gives "0".
     */
    public static String stringNumberDivision(String numberA, int numberB) {
        int result = 0;

        try {
            if (!numberA.trim().equals(""))
                result = Integer.valueOf(numberA.trim()) / numberB;
        } catch (NumberFormatException ignored) {
        }

        return String.valueOf(result);
    }

    /**
     * TANK_TYPES is indexed in blocks of seven: 0 for other types, 7 for heavy, 14 for medium and
     * 21 for AT. A tier of 0 or less keeps offset 0, and higher tiers add 1 to 6 by band. For
     * example a heavy with tier 50 falls in the "<= 51" band, giving 7 + 3 = 10.
     */
    public static Bitmap getTankTypeBitmap(int type, int tier) {
        int pos = 0;

        if (type == TankModel.TYPE_HEAVY)
            pos = 7;
        else if (type == TankModel.TYPE_MEDIUM)
            pos = 14;
        else if (type == TankModel.TYPE_AT)
            pos = 21;

        if (tier > 0) {
            if (tier <= 46)
                pos++;
            else if (tier <= 48)
                pos += 2;
            else if (tier <= 51)
                pos += 3;
            else if (tier <= 56)
                pos += 4;
            else if (tier <= 64)
                pos += 5;
            else
                pos += 6;
        }

        return StaticVars.TANK_TYPES.get(pos);
    }

    /**
     * Samples four pixels on the bitmap's middle row, each at the center of one of four
     * equal-width columns. For width 200 these are x = 25, 75, 125 and 175. The first pure-black
     * sample decides the type: 1 to 4 from left to right, or 0 if none is black.
     */
    public static int getBattleType(Bitmap battleTypeBitmap) {
        int h = battleTypeBitmap.getHeight() / 2;
        int step = battleTypeBitmap.getWidth() / 4;
        int w = step / 2;

        for (int i = 0; i < 4; i++) {
            if (battleTypeBitmap.getPixel(w, h) == Color.BLACK) {
                switch (i) {
                    case 0:
                        return 1;

                    case 1:
                        return 2;

                    case 2:
                        return 3;

                    case 3:
                        return 4;
                }
            }

            w += step;
        }

        return 0;
    }

    /**
     * Takes the codes from getBattleType: 1 to 4 give localized names, anything else gives null.
     */
    public static String getBattleTypeName(Context context, int battleType) {
        switch (battleType) {
            case 1:
                return context.getString(R.string.battle_type_rating) + " • " + context.getString(R.string.battle_type_regular);

            case 2:
                return context.getString(R.string.battle_type_regular);

            case 3:
                return context.getString(R.string.battle_type_rating) + " • " + context.getString(R.string.battle_type_supremacy);

            case 4:
                return context.getString(R.string.battle_type_supremacy);

            default:
                return null;
        }
    }

    public static String getSelectedRatingName(Context context) {
        switch (StaticVars.SELECTED_RATING) {
            case 1:
                return context.getString(R.string.rating_average_damage_short);

            case 2:
                return context.getString(R.string.rating_eff);

            case 3:
                return context.getString(R.string.rating_wn6);

            case 4:
                return context.getString(R.string.rating_wn7);

            case 5:
                return context.getString(R.string.rating_wn8);

            default:
                return context.getString(R.string.rating_average_damage_short);
        }
    }

    public static String getSelectedRatingJsonKey() throws JSONException {
        switch (StaticVars.SELECTED_RATING) {
            case 1: return "bint_damage";
            case 2: return "bint_eff";
            case 3: return "bint_wn6";
            case 4: return "bint_wn7";
            case 5: return "bint_wn8";
            default: return "bint_damage";
        }
    }

    /**
     * Case 1 returns the raw string, which is empty if the key is missing. Cases 2 to 5 return "0"
     * for a missing key. Any other rating falls back to damage, like getSelectedRatingJsonKey.
     */
    public static String getSelectedRating(JSONObject json) {
        switch (StaticVars.SELECTED_RATING) {
            case 1:
                return json.optString("bint_damage");

            case 2:
                return String.valueOf(json.has("bint_eff") ? json.optInt("bint_eff") : 0);

            case 3:
                return String.valueOf(json.has("bint_wn6") ? json.optInt("bint_wn6") : 0);

            case 4:
                return String.valueOf(json.has("bint_wn7") ? json.optInt("bint_wn7") : 0);

            case 5:
                return String.valueOf(json.has("bint_wn8") ? json.optInt("bint_wn8") : 0);

            default:
                return json.optString("bint_damage");
        }
    }

    /**
     * Returns the 1-based position of region in declaration order, or 0 if indexOf does not find
     * it.
     */
    public static int region(Region region) {
        List<Region> regions = Arrays.asList(Region.values());
        return regions.indexOf(region) + 1;
    }

    public static <K extends Comparable, V> NavigableMap<K, V> sortByKeys(Map<K, V> map) {
        return new TreeMap<>(map);
    }

    /**
     * Returns the first number, counting from 1, that is not a key in TANKS_DATA. With keys "1" to
     * "5" it returns 6. A gap stops the scan, so keys after it are not reached.
     */
    public static int getTankCount() {
        int count = 1;

        while (StaticVars.TANKS_DATA.has(String.valueOf(count))) {
            count++;
        }

        return count;
    }

    /**
     * Sorts the caller's array in place. [3, 1, 2, 4] becomes 1, 2, 3, 4, and the median is (2 +
     * 3) / 2 = 2.5.
     */
    public static double median(Double[] data) {
        Arrays.sort(data);

        int middle = data.length / 2;

        if (data.length % 2 == 1) {
            return data[middle];
        } else {
            return (data[middle - 1] + data[middle]) / 2.0;
        }
    }

    /**
     * Rounds up only when the fractional day is above 0.1: 2.05 days gives 2 and 2.3 days gives 3.
     * The fraction is read from the decimal text of days. An expiration at or before now gives 0.
     */
    public static int calculatePremiumDays(long expiration_time) {
        if (expiration_time > System.currentTimeMillis()) {
            double days = ((double) expiration_time - System.currentTimeMillis()) / (1000 * 60 * 60 * 24);
            double after_comma = Double.parseDouble("0." + String.valueOf(days).split("\\.")[1]);
            int full_days = (int) days;

            return after_comma > 0.1 ? full_days + 1 : full_days;
        } else {
            return 0;
        }
    }

    public static String numberFormat(long number) {
        // Groups digits per the default locale and turns whitespace group separators into dots, so
        // "1 234 567" becomes "1.234.567".
        return NumberFormat.getInstance().format(number).replaceAll("\\s+", ".");
    }

    /**
     * Returns Roman numerals for 1 to 10 only, and null for anything else.
     */
    public static String getLatinNumber(int number) {
        switch (number) {
            case 1:
                return "I";
            case 2:
                return "II";
            case 3:
                return "III";
            case 4:
                return "IV";
            case 5:
                return "V";
            case 6:
                return "VI";
            case 7:
                return "VII";
            case 8:
                return "VIII";
            case 9:
                return "IX";
            case 10:
                return "X";
            default:
                return null;
        }
    }

    public static int imageAlpha(float alpha) {
        // Maps 0..1 to 0..200, so 0.5 gives 100. Only exactly 1 maps to full opacity, 255.
        return (int) (alpha == 1F ? 255 : (alpha * 100 * 2));
    }

}
