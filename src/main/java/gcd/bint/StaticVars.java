/*
 * Global static state shared by the whole app. The SDK checks and constants are computed once when
 * the class loads, and the mutable fields are read and assigned directly by any code.
 */
package gcd.bint;

import android.graphics.Bitmap;
import android.os.Build;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Locale;

import okhttp3.MediaType;

import org.json.JSONObject;

/**
 * Process-wide values. The constants are fixed here; LOCALE, PATH_BINT, PATH_TO_WOTB_FILES_PACKS and
 * SELECTED_RATING are set by App.onCreate, the rest by the screens and services that own them.
 */
public class StaticVars {

    /**
     * Evaluated once from the device's SDK_INT, so callers branch on these instead of checking
     * again.
     */
    public static final boolean SDK_IS_LOLLIOP_AND_HIGHER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    public static final boolean SDK_IS_MARSHMALLOW_AND_HIGHER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final boolean SDK_IS_OREO_AND_HIGHER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    public static final boolean SDK_Q_AND_HIGHER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

    /**
     * Window type of every overlay view: TYPE_PHONE was closed to apps on API 26.
     */
    @SuppressWarnings("deprecation")
    public static final int TYPE_PRIORITY_PHONE = SDK_IS_OREO_AND_HIGHER
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_PHONE;

    /**
     * Content type for JSON bodies sent through OkHttp, parsed once.
     */
    public static final MediaType APPLICATION_JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * null until App.onCreate sets it; Common.date, buildModSections and getMapName read it
     * without checking.
     */
    public static Locale LOCALE;
    /**
     * Folder for the developer tools' output files.
     */
    public static String PATH_BINT;
    /**
     * The game's "packs" folder on the internal storage.
     */
    public static String PATH_TO_WOTB_FILES_PACKS;
    /**
     * 1 average damage, 2 eff, 3 wn6, 4 wn7, 5 wn8.
     */
    public static int SELECTED_RATING;

    public static boolean SOCKET_SERVICE_IS_RUNNING;
    public static boolean BINT_SERVICE_IS_RUNNING;
    public static boolean VIDEO_RECORD_SERVICE_IS_RUNNING;
    public static boolean WOTB_IS_RUNNING;

    /**
     * MAPS_DATA is keyed by the map number as text; Common.getMapName treats a null value as
     * having no data.
     */
    public static JSONObject TANKS_DATA;
    public static JSONObject MAPS_DATA;
    public static ArrayList<Bitmap> TANK_TYPES;

    public static String CURRENT_MAP_NAME;
    public static int CURRENT_MAP_NAME_NUMBER;
    public static String CURRENT_TANK_NAME;
    public static String CURRENT_SECOND_PLATOON;
}
