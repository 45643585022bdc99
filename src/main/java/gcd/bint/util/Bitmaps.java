/*
 * Cuts bitmaps out of sprite-sheet resources. initTankTypes slices a 7 by 4 grid of 40 px cells
 * into 28 bitmaps. TankNationFlag slices a row of eight 70 by 50 flags and looks one up by nation
 * name, and TankType slices a row of eight 70 by 70 icons and picks one by type and side. All
 * three decode at full resolution in ARGB_8888, crop by fixed pixel rectangles and recycle the
 * sheet afterwards.
 */
package gcd.bint.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import gcd.bint.R;
import gcd.bint.model.Rectangle;

import java.util.ArrayList;

public class Bitmaps {

  /**
   * Init type of tanks
   */
  public static ArrayList<Bitmap> initTankTypes(Context context) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Turning off density scaling keeps the decoded sheet at its file size, so the fixed pixel
    // rectangles line up on every screen density.
    options.inScaled = false;
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

    Bitmap sSource = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank_types, options);

    ArrayList<Rectangle> sRects = new ArrayList<>();
    // Cells are added row by row, so index = row * 7 + column, e.g. (80, 40) is index 9.
    sRects.add(new Rectangle(0, 0, 40, 40));
    sRects.add(new Rectangle(40, 0, 40, 40));
    sRects.add(new Rectangle(80, 0, 40, 40));
    sRects.add(new Rectangle(120, 0, 40, 40));
    sRects.add(new Rectangle(160, 0, 40, 40));
    sRects.add(new Rectangle(200, 0, 40, 40));
    sRects.add(new Rectangle(240, 0, 40, 40));

    sRects.add(new Rectangle(0, 40, 40, 40));
    sRects.add(new Rectangle(40, 40, 40, 40));
    sRects.add(new Rectangle(80, 40, 40, 40));
    sRects.add(new Rectangle(120, 40, 40, 40));
    sRects.add(new Rectangle(160, 40, 40, 40));
    sRects.add(new Rectangle(200, 40, 40, 40));
    sRects.add(new Rectangle(240, 40, 40, 40));

    sRects.add(new Rectangle(0, 80, 40, 40));
    sRects.add(new Rectangle(40, 80, 40, 40));
    sRects.add(new Rectangle(80, 80, 40, 40));
    sRects.add(new Rectangle(120, 80, 40, 40));
    sRects.add(new Rectangle(160, 80, 40, 40));
    sRects.add(new Rectangle(200, 80, 40, 40));
    sRects.add(new Rectangle(240, 80, 40, 40));

    sRects.add(new Rectangle(0, 120, 40, 40));
    sRects.add(new Rectangle(40, 120, 40, 40));
    sRects.add(new Rectangle(80, 120, 40, 40));
    sRects.add(new Rectangle(120, 120, 40, 40));
    sRects.add(new Rectangle(160, 120, 40, 40));
    sRects.add(new Rectangle(200, 120, 40, 40));
    sRects.add(new Rectangle(240, 120, 40, 40));

    ArrayList<Bitmap> sTankTypes = new ArrayList<>();
    for (Rectangle rect : sRects) {
      // Each rectangle must lie inside the sheet, otherwise createBitmap throws
      // IllegalArgumentException; so the sheet must be at least 280 by 160 px.
      sTankTypes.add(Bitmap.createBitmap(sSource, rect.x, rect.y, rect.width, rect.height));
    }
    // The sheet is recycled only after every cut is made; it is not used again here.
    sSource.recycle();

    return sTankTypes;
  }

  public final static class TankNationFlag {

    private final static int HEIGHT = 50;
    private final static int WIDTH = 70;

    /**
     * Slot i holds the flag cut from rectangle i, and slot 7 serves as the fallback.
     */
    private Bitmap[] flags = new Bitmap[8];

    public TankNationFlag(Context context) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inScaled = false;
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;

      Bitmap sSource = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank_nations_flags, options);

      ArrayList<Rectangle> rects = new ArrayList<>();
      // Flag i starts at x = WIDTH * i, e.g. France at 420 px, so the sheet must be at least 560
      // by 50 px.
      rects.add(new Rectangle(0, 0, WIDTH, HEIGHT)); // USA
      rects.add(new Rectangle(WIDTH, 0, WIDTH, HEIGHT)); // Germany
      rects.add(new Rectangle(WIDTH * 2, 0, WIDTH, HEIGHT)); // USSR
      rects.add(new Rectangle(WIDTH * 3, 0, WIDTH, HEIGHT)); // UK
      rects.add(new Rectangle(WIDTH * 4, 0, WIDTH, HEIGHT)); // Japan
      rects.add(new Rectangle(WIDTH * 5, 0, WIDTH, HEIGHT)); // China
      rects.add(new Rectangle(WIDTH * 6, 0, WIDTH, HEIGHT)); // France
      rects.add(new Rectangle(WIDTH * 7, 0, WIDTH, HEIGHT)); // Any other nation

      for (int i = 0; i < rects.size(); i++) {
        Rectangle rect = rects.get(i);
        flags[i] = Bitmap.createBitmap(sSource, rect.x, rect.y, rect.width, rect.height);
      }
      sSource.recycle();
    }

    public Bitmap getFlag(String nation) {
      // Names match exactly and by case, so "USA" falls to the default flag; a null nation throws
      // NullPointerException from the string switch.
      switch (nation) {
        case "usa":
          return flags[0];
        case "germany":
          return flags[1];
        case "ussr":
          return flags[2];
        case "uk":
          return flags[3];
        case "japan":
          return flags[4];
        case "china":
          return flags[5];
        case "france":
          return flags[6];
        default:
          return flags[7];
      }
    }
  }

  public final static class TankType {

    private final static int HEIGHT = 70;
    private final static int WIDTH = 70;

    /**
     * The eight 70 px icons sit side by side, so the sheet must be at least 560 by 70 px.
     */
    private Bitmap[] types = new Bitmap[8];

    public TankType(Context context) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inScaled = false;
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;

      Bitmap sSource = BitmapFactory.decodeResource(context.getResources(), R.drawable.tank_types_wotb, options);

      ArrayList<Rectangle> rects = new ArrayList<>();
      rects.add(new Rectangle(0, 0, WIDTH, HEIGHT));
      rects.add(new Rectangle(WIDTH, 0, WIDTH, HEIGHT));
      rects.add(new Rectangle(WIDTH * 2, 0, WIDTH, HEIGHT));
      rects.add(new Rectangle(WIDTH * 3, 0, WIDTH, HEIGHT));
      rects.add(new Rectangle(WIDTH * 4, 0, WIDTH, HEIGHT));
      rects.add(new Rectangle(WIDTH * 5, 0, WIDTH, HEIGHT));
      rects.add(new Rectangle(WIDTH * 6, 0, WIDTH, HEIGHT));
      rects.add(new Rectangle(WIDTH * 7, 0, WIDTH, HEIGHT));

      for (int i = 0; i < rects.size(); i++) {
        Rectangle rect = rects.get(i);
        types[i] = Bitmap.createBitmap(sSource, rect.x, rect.y, rect.width, rect.height);
      }
      sSource.recycle();
    }

    public Bitmap getType(int type, boolean isRight) {
      // Each type uses a pair of icons, with isRight choosing the odd index: 1 gives 4/5, 2 gives
      // 2/3, 3 gives 0/1, and 0 or any other value gives 6/7; e.g. getType(2, true) returns the
      // icon cut at x = 210.
      switch (type) {
        case 1:
          return types[isRight ? 5 : 4];
        case 2:
          return types[isRight ? 3 : 2];
        case 3:
          return types[isRight ? 1 : 0];
        case 0:
        default:
          return types[isRight ? 7 : 6];
      }
    }
  }
}
