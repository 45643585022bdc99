/*
 * Draws a 2560x1440 frame as white squares on black, where each lit square's row within a column
 * gives one digit. player puts a row's platoon, nickname and tank id at fixed x offsets for each
 * side; text turns characters into pairs of digit columns and point fills the squares on one
 * shared canvas. write saves the frame as a PNG.
 */
package gcd.bint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The device stand-in's battle loading screen: a 2560x1440 frame of a made-up roster drawn in the glyph
 * encoding util/ImageProcessing reads (white points on black, a cell 10 points tall), at the cells of
 * PCR's scan layout. Written where util/Screen reads frames without a MediaProjection.
 */
public final class LoadingScreen {
    /**
     * Top y of each of seven rows; roster fills rows 0 to 4.
     */
    private static final int[] ROW_Y = {0, 193, 385, 576, 770, 961, 1152};
    /**
     * Side of one square in pixels; a column of ten squares spans 188 px.
     */
    private static final float POINT = 18.8f;

    public final Bitmap frame = Bitmap.createBitmap(2560, 1440, Bitmap.Config.ARGB_8888);
    private final Canvas canvas = new Canvas(frame);
    private final Paint white = new Paint();

    public LoadingScreen() {
        frame.eraseColor(Color.BLACK);
        white.setColor(Color.WHITE);
    }

    /** A roster of five allies and four enemies; the first ally is the stand-in's ru user. */
    public static LoadingScreen roster() {
        return new LoadingScreen()
                .player(true, 0, 1, "Player_RU", 1).player(true, 1, 1, "ModMaker_RU", 5).player(true, 2, 0, "Ghost_Gunner", 4)
                .player(true, 3, 2, "Hill_Camper", 6).player(true, 4, 2, "Rush_B", 2)
                .player(false, 0, 0, "Banned_RU", 2).player(false, 1, 1, "Night_Owl", 3).player(false, 2, 1, "Iron_Duke", 1)
                .player(false, 3, 0, "Lone_Wolf", 6);
    }

    /** One row: platoon number (0 none), nickname and BINT tank id, on the allies' or enemies' side. */
    public LoadingScreen player(boolean allies, int row, int platoon, String nickname, int tank) {
        // Platoon 0 draws nothing; allies start at x 0, enemies at 1535.
        if (platoon > 0) text(allies ? 0 : 1535, ROW_Y[row], String.valueOf(platoon));
        text(allies ? 40 : 1575, ROW_Y[row], nickname);
        String id = String.valueOf(tank);
        // One column per decimal digit, e.g. tank 5 lights row 5 of column 0 at x 965.
        for (int i = 0; i < id.length(); i++) point(allies ? 965 : 2501, ROW_Y[row], i, id.charAt(i) - '0');
        return this;
    }

    /** A character is two digit columns: its code - 32, tens first. */
    private void text(int x, int y, String text) {
        for (int i = 0; i < text.length(); i++) {
            // E.g. 'P' is code 80, minus 32 gives 48, so column 2i lights row 4 and column 2i+1
            // lights row 8.
            point(x, y, i * 2, (text.charAt(i) - 32) / 10);
            point(x, y, i * 2 + 1, (text.charAt(i) - 32) % 10);
        }
    }

    /** Lights the point at column and row of the cell at x, y. */
    public LoadingScreen point(int x, int y, int column, int row) {
        // E.g. column 2, row 3 at x 40 fills x 77.6 to 96.4 and y+56.4 to y+75.2.
        canvas.drawRect(x + column * POINT, y + row * POINT, x + (column + 1) * POINT, y + (row + 1) * POINT, white);
        return this;
    }

    /** Writes the frame to &lt;external files&gt;/scan/frame.png. */
    public File write(Context context) throws IOException {
        File file = new File(context.getExternalFilesDir(null), "scan/frame.png");
        // Makes the scan folder if needed; PNG is lossless, so the quality of 100 has no effect.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
