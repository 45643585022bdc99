/*
 * Turns screenshots into pure black and white bitmaps and reads point-encoded digits and text out
 * of them; it also decodes and saves image files. A caller maps a frame with getPCRSpace, crops
 * and scales it, then runs getGrayScaleBitmap and getBlackAndWhiteBitmap before extractText or
 * extractNumbers. Both readers walk point columns through readDigit. The per-pixel passes share
 * getPixels, and every method is static, keeps no state and returns a new bitmap rather than
 * changing its input.
 */
package gcd.bint.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.annotation.Nullable;

import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

/**
 * Bitmap helpers: the steps PCR runs on a battle loading screenshot, and file decoding/saving.
 *
 * PCR space: the screenshot scaled to PCR_SPACE_WIDTH (2560) px wide, keeping its aspect ratio,
 * with the cells of PCR.ScanParams measured from its top-left corner (so a 2560x1440 frame is
 * PCR space as it is).
 *
 * Glyph encoding read by extractText/extractNumbers:
 * - A cell is 10 points tall; a point is a square of cell height / 10 (188 / 10 = 18.8 px in PCR
 *   space, pointSize = 20 px after getResizedBitmap). Points run in columns from the cell's left
 *   edge, rows from its top.
 * - Ink is light on dark: a point is lit when the pixel at its centre is white in the black and
 *   white bitmap.
 * - A digit is one column with exactly one lit point, in row d for digit d. A number is its
 *   digits left to right (up to 3, e.g. the BINT tank id); an unlit column ends it.
 * - A character is two digit columns: (its code - 32) as two decimal digits, tens first, so
 *   printable ASCII 32..126 fits (e.g. 'A' = 33 = rows 3, 3; '1' = 17 = rows 1, 7). Text ends at
 *   the first column that is not a digit.
 */
public class ImageProcessing {
    private static final int PCR_SPACE_WIDTH = 2560;
    private static final int PCR_SPACE_HEIGHT = 1340;
    private static final int GLYPH_ROWS = 10;

    /**
     * Maps a full-screen frame into PCR space, or null when the frame is too short for the cells.
     */
    @Nullable
    public static Bitmap getPCRSpace(Bitmap screenshot) {
        // The float cast keeps the ratio from truncating. A 1920x1080 frame gives 1080 * 2560 /
        // 1920 = 1440, so it becomes 2560x1440; a 2560x1080 frame keeps 1080 and is rejected
        // below.
        final int height = Math.round(screenshot.getHeight() * (float) PCR_SPACE_WIDTH / screenshot.getWidth());

        // A frame this short after scaling cannot hold the lower cells of PCR.ScanParams.
        if (height < PCR_SPACE_HEIGHT) return null;

        // With filter false the scaling samples the nearest pixel and does not blend, so glyph
        // points keep hard edges.
        return Bitmap.createScaledBitmap(screenshot, PCR_SPACE_WIDTH, height, false);
    }

    /**
     * Scales to newHeight keeping the aspect ratio; filter false keeps hard edges.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int newHeight, boolean filter) {
        // Max(1) keeps the width from rounding to zero for a very tall, thin bitmap, which
        // createScaledBitmap would reject. For example, 376x188 scaled to height 20 gives 40 px
        // wide.
        final int newWidth = Math.max(1, Math.round(bitmap.getWidth() * (float) newHeight / bitmap.getHeight()));

        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, filter);
    }

    public static Bitmap getGrayScaleBitmap(Bitmap bitmap) {
        final int[] pixels = getPixels(bitmap);

        for (int i = 0; i < pixels.length; i++) {
            final int c = pixels[i];
            // Luma weights in thousandths (0.299, 0.587, 0.114) kept in integers. Pure white gives
            // 255 * 1000 / 1000 = 255, so the result stays in 0..255. Color.rgb makes the pixel
            // opaque, so alpha is dropped.
            final int gray = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
            pixels[i] = Color.rgb(gray, gray, gray);
        }

        return Bitmap.createBitmap(pixels, bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * Pure black and white from a grayscale bitmap. fat lowers the threshold (from 128), which
     * makes light strokes fatter; 0 keeps the middle.
     */
    public static Bitmap getBlackAndWhiteBitmap(Bitmap grayscale, int fat) {
        final int[] pixels = getPixels(grayscale);

        for (int i = 0; i < pixels.length; i++) {
            // Only red is read, since the grayscale pass made all channels equal. With fat 28 the
            // threshold is 100, so a gray of 100 becomes white; a negative fat raises the
            // threshold instead.
            pixels[i] = Color.red(pixels[i]) >= 128 - fat ? Color.WHITE : Color.BLACK;
        }

        return Bitmap.createBitmap(pixels, grayscale.getWidth(), grayscale.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * Reads up to maxChars characters (see the class comment); "" when none is read.
     */
    public static String extractText(Bitmap bw, int pointSize, int maxChars) {
        final StringBuilder text = new StringBuilder();

        for (int i = 0; i < maxChars; i++) {
            // Character i takes point columns 2i (tens) and 2i + 1 (units).
            final int tens = readDigit(bw, pointSize, i * 2);
            final int units = readDigit(bw, pointSize, i * 2 + 1);

            // An unlit or multi-lit column in either half ends the text, and a half-read character
            // is dropped.
            if (tens < 0 || units < 0) break;

            // Tens 3 and units 3 give 32 + 33 = 65, which is 'A'.
            text.append((char) (32 + tens * 10 + units));
        }

        return text.toString();
    }

    /**
     * Reads a number of up to digits digits (see the class comment); -1 when unreadable.
     */
    public static int extractNumbers(Bitmap bw, int pointSize, int digits) {
        // -1 tells apart "no digit read" from a read 0.
        int number = -1;

        for (int i = 0; i < digits; i++) {
            final int digit = readDigit(bw, pointSize, i);

            // Even after some digits have been read, one column with several lit points makes the
            // whole number unreadable.
            if (digit == -2) return -1;
            if (digit == -1) break;

            // Columns lit in rows 1, 2, 3 build 1, then 12, then 123. Rows 0 then 7 give 7,
            // because leading zeros vanish.
            number = (number == -1 ? 0 : number * 10) + digit;
        }

        return number;
    }

    /**
     * Decodes a file at the largest power-of-two reduction that keeps it at least reqWidth x
     * reqHeight.
     */
    public static Bitmap decodeFile(String path, int reqWidth, int reqHeight, Bitmap.Config config) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This bounds-only pass fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(path, options);

        int inSampleSize = 1;
        // Doubling stops before either side drops under the request. For 4000x3000 with 1000x750
        // requested, a sample size of 4 gives 1000x750, but 8 would give 500 wide, so 4 is kept.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        options.inPreferredConfig = config;

        // This second pass really decodes at the chosen sample size; BitmapFactory returns null
        // when the file cannot be decoded.
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        return decodeFile(path, reqWidth, reqHeight, Bitmap.Config.ARGB_8888);
    }

    public static void saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Lossless formats such as PNG ignore quality. An error opening or closing the file is
            // logged and not passed on, so the caller cannot tell that the save failed.
            bitmap.compress(format, quality, out);
        } catch (IOException e) {
            Timber.e(e);
        }
    }

    //PRIVATES

    private static int[] getPixels(Bitmap bitmap) {
        final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // With the stride equal to the width, rows are packed one after another, so pixel (x, y)
        // sits at index y * width + x.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /**
     * The digit in a point column: 0..9, -1 for an unlit (or missing) column, -2 for more than one
     * lit point.
     */
    private static int readDigit(Bitmap bw, int pointSize, int column) {
        // Sampling the centre of the point avoids its blurred edges. With pointSize 20, column 3
        // samples x = 70 and row 2 samples y = 50.
        final int x = column * pointSize + pointSize / 2;

        // A column past the right edge counts as unlit, so text and numbers simply end at the
        // bitmap's edge.
        if (x >= bw.getWidth()) return -1;

        int digit = -1;

        for (int row = 0; row < GLYPH_ROWS; row++) {
            final int y = row * pointSize + pointSize / 2;

            // Rows below the bottom edge are skipped, not treated as errors. The exact match
            // against Color.WHITE means only the pure white pixels made by getBlackAndWhiteBitmap
            // count as lit.
            if (y < bw.getHeight() && bw.getPixel(x, y) == Color.WHITE) {
                // A second lit point returns at once, without checking the remaining rows.
                if (digit != -1) return -2;
                digit = row;
            }
        }

        return digit;
    }
}
