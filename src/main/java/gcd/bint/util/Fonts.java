/*
 * Loads typefaces from the app's "fonts/" assets and applies them to text. setDefault replaces a
 * static Typeface field by reflection, so later uses of that field pick up the asset font.
 * CustomTypeface is a span that draws and measures its text with a given Typeface.
 */
package gcd.bint.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

import androidx.annotation.StringRes;

import java.lang.reflect.Field;

import timber.log.Timber;

public class Fonts {

    /**
     * The asset file name comes from a string resource, so the font can differ per locale or
     * configuration.
     */
    public static Typeface get(Context context, @StringRes int res_id) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + context.getString(res_id));
    }

    public static Typeface get(Context context, String file_name) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + file_name);
    }

    /**
     * className is the name of a static field declared in Typeface itself. If that field is
     * missing or cannot be written, only a log entry is made.
     */
    public static void setDefault(Context context, String className, @StringRes int res_id) {
        try {
            Field field = Typeface.class.getDeclaredField(className);
            field.setAccessible(true);
            field.set(null, get(context, res_id));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Timber.e(e);
        }
    }

    public static class CustomTypeface extends TypefaceSpan {
        private final Typeface newType;

        public CustomTypeface(String family, Typeface type) {
            super(family);
            newType = type;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyCustomTypeFace(ds, newType);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyCustomTypeFace(paint, newType);
        }

        /**
         * Synthesizes any style that the old typeface had but tf lacks. Example: old BOLD_ITALIC
         * (3) with a NORMAL tf (0) gives fake = 3, so fake bold is turned on and the text is
         * skewed by -0.25.
         */
        private static void applyCustomTypeFace(Paint paint, Typeface tf) {
            Typeface old = paint.getTypeface();
            int oldStyle = old == null ? 0 : old.getStyle();
            int fake = oldStyle & ~tf.getStyle();

            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(tf);
        }
    }

}
