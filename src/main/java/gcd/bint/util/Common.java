/*
 * Static helpers used across the app: window and view setup, intents to other apps, permission
 * checks, ads, the clipboard, version and date handling, text and file reads, and mod section and
 * map lookups. Many of them read system services cached by App.onCreate or values in StaticVars,
 * so they only work after the Application has been created. The class keeps no instance state; its
 * only shared members are constants, one SecureRandom and the notification channel id that every
 * foreground service notification reuses.
 */
package gcd.bint.util;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.material.tabs.TabLayout;

import gcd.bint.App;
import gcd.bint.R;
import gcd.bint.StaticVars;
import gcd.bint.model.DateFormat;
import gcd.bint.model.ModsSection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import timber.log.Timber;

public class Common {

    /**
     * Package name of the game, used for the installed check and for the packs folder path.
     */
    private static final String WOTB_PACKAGE = "net.wargaming.wot.blitz";
    private static final String AD_UNIT_BANNER = "ca-app-pub-0000000000000000/0000000000";
    private static final String AD_UNIT_REWARD = "ca-app-pub-0000000000000000/0000000001";
    /**
     * One channel id for every notification built by getNotification.
     */
    private static final String NOTIFICATION_CHANNEL = "bint_services";

    /**
     * No title and full screen. Must run after super.onCreate and before the content view is set.
     */
    public static void fullScreenNoTitle(Activity activity) {
        // AppCompat activities take window features through supportRequestWindowFeature; other
        // activities use the plain call.
        if (activity instanceof AppCompatActivity)
            ((AppCompatActivity) activity).supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        else
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * data may be null.
     */
    public static void sendMessage(Handler handler, int what, @Nullable Bundle data) {
        // obtainMessage takes a pooled Message that is already bound to this handler.
        Message message = handler.obtainMessage(what);
        if (data != null) message.setData(data);
        handler.sendMessage(message);
    }

    /**
     * 1 if a is newer than b, 0 if equal, -1 if older, over the first `parts` dotted numbers. Missing
     * or non-numeric parts (null, "", "1.x") count as 0.
     */
    public static int compareVersions(String a, String b, int parts) {
        // Example with parts 3: "1.10.2" against "1.9" compares 1 with 1, then 10 with 9, and
        // returns 1. Parts compare as numbers, not as text, so 10 beats 9. With parts 0 the loop
        // never runs and the result is 0.
        String[] pa = a == null ? new String[0] : a.split("\\.");
        String[] pb = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < parts; i++) {
            int compare = Long.compare(versionPart(pa, i), versionPart(pb, i));
            if (compare != 0) return compare;
        }
        return 0;
    }

    /**
     * Same over all parts of the longer version.
     */
    public static int compareVersions(String a, String b) {
        // null counts as zero parts, so (null, "0.0") gives 0 while (null, "1") gives -1.
        return compareVersions(a, b, Math.max(a == null ? 0 : a.split("\\.").length, b == null ? 0 : b.split("\\.").length));
    }

    /**
     * Leading digits of part i ("3b" gives 3), 0 when there are none.
     */
    private static long versionPart(String[] parts, int i) {
        if (i >= parts.length) return 0;
        // Leading spaces are skipped, and at most 18 digits are taken so the number always fits in
        // a long; "12345678901234567890" reads as its first 18 digits.
        Matcher m = Pattern.compile("^\\s*(\\d{1,18})").matcher(parts[i]);
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    public static String date(long millis, DateFormat format) {
        // A new SimpleDateFormat is made on each call, since one instance must not be shared
        // between threads. The pattern comes from format.value and is localized with
        // StaticVars.LOCALE.
        return new SimpleDateFormat(format.value, StaticVars.LOCALE).format(new Date(millis));
    }

    /**
     * Group 1 of the first match, null when input is null or nothing matches.
     */
    @Nullable
    public static String pattern(@Nullable String input, String regex) {
        if (input == null) return null;
        // regex needs a capturing group; group(1) throws when there is none.
        Matcher m = Pattern.compile(regex).matcher(input);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Opens the url in whatever app handles it; a missing handler is only logged.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK, otherwise startActivity throws.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Timber.e(e);
        }
    }

    /**
     * Store page of the package, in the Play Store app or else in the browser.
     */
    public static void launchGooglePlay(Context context, String packageName) {
        try {
            // The market scheme is handled by the store app. Without that app, the
            // ActivityNotFoundException leads to the web page, which openUrl either opens or logs.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openUrl(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    /**
     * Starts another app; when it is not installed, opens its store page instead.
     */
    public static void launchNewActivity(Context context, String packageName) {
        // null when the package is missing or has no launcher activity; both cases open the store
        // page.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            launchGooglePlay(context, packageName);
            return;
        }
        // The flag is always added, so any kind of context works here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Views the file with a matching app, shared through the FileProvider.
     */
    public static void openFile(Context context, File file) {
        // The authority passed is the package name, so it must match the authority of the declared
        // FileProvider.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName(), file);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()).toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type == null ? "*/*" : type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Timber.e(e);
        }
    }

    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean canDrawOverlays(Context context) {
        // Before Marshmallow the overlay permission is granted at install, so the answer is true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Watches this package's overlay app-op with listener and opens the overlay permission
     * settings. The listener is expected to stop watching itself.
     */
    public static void grantOverlayPermissions(Activity activity, int requestCode, AppOpsManager.OnOpChangedListener listener) {
        // The watcher is registered before the settings screen opens, so a change is seen while
        // the user is still there; the result comes back in onActivityResult with requestCode.
        App.getInstance().APP_OPS_MANAGER.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, activity.getPackageName(), listener);
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName())), requestCode);
    }

    public static boolean checkWoTBInstalled() {
        return App.getInstance().getPackageInfo(WOTB_PACKAGE) != null;
    }

    /**
     * The game's files/packs folder under the storage root, or null when it does not exist.
     */
    @Nullable
    public static File getWoTBExternalFilesDir(@Nullable String storageRoot) {
        if (storageRoot == null) return null;
        // Only an existing directory counts; a path that is a file or does not exist gives null.
        File dir = new File(storageRoot, "Android/data/" + WOTB_PACKAGE + "/files/packs");
        return dir.isDirectory() ? dir : null;
    }

    /**
     * Banner ad added to container.
     */
    public static void ads(Activity activity, AdSize adSize, FrameLayout container) {
        // A new view is created on every call, so each call adds another banner to container.
        AdView adView = new AdView(activity);
        adView.setAdSize(adSize);
        adView.setAdUnitId(AD_UNIT_BANNER);
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Starts loading a rewarded video for userId; the listener is told when it is loaded.
     */
    public static RewardedVideoAd adsReward(Activity activity, String userId, RewardedVideoAdListener listener) {
        RewardedVideoAd ad = MobileAds.getRewardedVideoAdInstance(activity);
        // The listener and user id are set before loadAd, so the load callback reaches the
        // listener. The caller shows the returned ad once it has loaded.
        ad.setRewardedVideoAdListener(listener);
        ad.setUserId(userId);
        ad.loadAd(AD_UNIT_REWARD, new AdRequest.Builder().build());
        return ad;
    }

    /**
     * Puts plain text on the clipboard.
     */
    public static void clipboard(@Nullable String label, String text) {
        App.getInstance().CLIPBOARD_MANAGER.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    public static boolean validateEmail(@Nullable String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isEmpty(EditText editText) {
        return editText.getText().toString().trim().isEmpty();
    }

    public static String deviceInfo() {
        // Reads App.INFO, so the version shows "?" when package info was unavailable.
        return "App version: " + (App.getInstance().INFO == null ? "?" : App.getInstance().INFO.versionName)
                + "\nBrand: " + Build.BRAND
                + "\nManufacturer: " + Build.MANUFACTURER
                + "\nModel: " + Build.MODEL
                + "\nDevice: " + Build.DEVICE
                + "\nProduct: " + Build.PRODUCT
                + "\nAndroid: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")"
                + "\nBuild: " + Build.DISPLAY;
    }

    public static String throwableToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // The full stack trace, causes included, as printStackTrace writes it.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * real: the whole display (overlays); otherwise the area available to an app window.
     */
    @SuppressWarnings("deprecation")
    public static Point getDisplaySize(boolean real) {
        Point size = new Point();
        // getRealSize includes the system bars; getSize leaves out the areas the system takes.
        if (real)
            App.getInstance().WINDOW_MANAGER.getDefaultDisplay().getRealSize(size);
        else
            App.getInstance().WINDOW_MANAGER.getDefaultDisplay().getSize(size);
        return size;
    }

    public static boolean isOrientationHorizontal(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Pixel size of a theme dimension attribute, 0 when the theme has none.
     */
    public static int getAttrPixelSize(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so an attribute that points to a dimension resource
        // still works; dp and sp values convert by the display metrics.
        if (context.getTheme().resolveAttribute(attr, value, true))
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        return 0;
    }

    /**
     * A tinted copy of the drawable; the shared resource stays untouched.
     */
    public static Drawable newImageWithColorFilter(Context context, @DrawableRes int drawable, @ColorInt int color) {
        // mutate gives this drawable its own state, so the filter does not tint other drawables
        // from the same resource. SRC_IN paints color over the opaque pixels only.
        Drawable image = ContextCompat.getDrawable(context, drawable).mutate();
        image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return image;
    }

    /**
     * Sets the font on the text of every tab.
     */
    public static void changeTabLayoutTextViews(Context context, TabLayout tabLayout, @StringRes int font) {
        Typeface typeface = Fonts.get(context, font);
        // Relies on TabLayout's view tree: its first child holds the tab views, and each tab keeps
        // a TextView among its children.
        ViewGroup tabs = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            ViewGroup tab = (ViewGroup) tabs.getChildAt(i);
            for (int j = 0; j < tab.getChildCount(); j++) {
                if (tab.getChildAt(j) instanceof TextView)
                    ((TextView) tab.getChildAt(j)).setTypeface(typeface);
            }
        }
    }

    /**
     * Drops the focus and hides the keyboard it brought up.
     */
    public static void clearFocus(EditText editText) {
        editText.clearFocus();
        // The field's window token tells the input method manager which window's keyboard to hide.
        App.getInstance().INPUT_METHOD_MANAGER.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Makes a ListView inside a scroll view as tall as all its rows.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) return;
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView without a recycled view inflates a fresh row each time, which is then
            // measured with unbounded height.
            View item = adapter.getView(i, null, listView);
            item.measure(width, View.MeasureSpec.UNSPECIFIED);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows. Example: 3 rows of 40 px with 2 px dividers give 120 + 2
        // * 2 = 124; an empty adapter gives 0.
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Replaces the bits of mask in the window flags with those of flags.
     */
    public static void setFlags(WindowManager.LayoutParams layoutParams, int flags, int mask) {
        // Example: flags 1010, mask 0011 and new flags 0001 give (1010 & 1100) | 0001 = 1001; bits
        // outside mask never change.
        layoutParams.flags = (layoutParams.flags & ~mask) | (flags & mask);
    }

    /**
     * Notification for the foreground services (with its channel on Android O and higher).
     */
    public static Notification getNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel with an existing id does not add a second channel, so repeating
            // this on every call is harmless; IMPORTANCE_LOW shows the notification without sound.
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Ongoing, so the user cannot swipe it away while the service runs.
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setOngoing(true)
                .build();
    }

    public static void vibrate(long millis) {
        Vibrator vibrator = (Vibrator) App.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        // getSystemService can return null on devices with no vibrator service, and then nothing
        // happens.
        if (vibrator == null) return;
        // VibrationEffect exists from Oreo on; older devices use the plain duration call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
        else
            vibrator.vibrate(millis);
    }

    /**
     * An interrupt ends the sleep early and is not passed on.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Timber.w("sleep interrupted");
        }
    }

    /**
     * 62 characters; each position is drawn uniformly from them, and length 0 gives an empty
     * string.
     */
    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        return sb.toString();
    }

    /**
     * Whole UTF-8 text of the stream, which is closed afterwards.
     */
    public static String readTextFromFile(InputStream inputStream) throws IOException {
        // try-with-resources closes the stream even when the read throws.
        try (InputStream is = inputStream) {
            return IOUtils.toString(is, StandardCharsets.UTF_8);
        }
    }

    /**
     * True when the file starts with the gzip magic bytes 1F 8B.
     */
    public static boolean isGZipArchive(File file) {
        try (InputStream is = new FileInputStream(file)) {
            // The second byte is read only when the first one matches; an empty or one-byte file
            // yields -1 and therefore false.
            return is.read() == 0x1F && is.read() == 0x8B;
        } catch (IOException e) {
            Timber.e(e);
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object object) {
        return (T) object;
    }

    /**
     * Fills names with the localized names of the sections from the root down to section, following
     * the parent ids through sections (section id -> section JSON).
     */
    public static void buildModSections(HashMap<Integer, String> sections, ModsSection section, ArrayList<String> names) {
        // Prepending puts the root first. For C with parent B, B with parent A, and A's parent not
        // in sections, names gains A, B, C ahead of anything it already held.
        String lang = StaticVars.LOCALE.getLanguage();
        for (ModsSection current = section; current != null; ) {
            names.add(0, current.getName(lang));
            String parent = sections.get(current.getParent());
            current = parent == null ? null : new ModsSection(parent);
        }
    }

    /**
     * Localized name of map number from StaticVars.MAPS_DATA ({"<number>": {"name": {lang: text}}}),
     * "en" when the language is missing, null when the map is unknown.
     */
    @Nullable
    public static String getMapName(int mapNumber) {
        JSONObject map = StaticVars.MAPS_DATA == null ? null : StaticVars.MAPS_DATA.optJSONObject(String.valueOf(mapNumber));
        if (map == null) return null;
        JSONObject name = map.optJSONObject("name");
        if (name == null) return map.optString("name", null);
        // The "en" lookup is evaluated every time as the default; a name object with neither key
        // gives null.
        return name.optString(StaticVars.LOCALE.getLanguage(), name.optString("en", null));
    }
}
