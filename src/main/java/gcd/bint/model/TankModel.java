/*
 * Describes one tank by looking up its id, as a string key, in the shared StaticVars.TANKS_DATA
 * JSON table and copying tier, type, nation, API id, per-language names and file name. If the id
 * is absent, or an entry breaks off with a JSONException, the fields not reached keep their
 * defaults (0, false, null). The winrate is not read from the table and is set separately.
 */
package gcd.bint.model;

import gcd.bint.StaticVars;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class TankModel {
    private int BINT_ID, API_ID, TIER, TYPE, NATION, WINRATE;
    private boolean isPremiumExists, IS_PREMIUM;
    private JSONObject NAME;
    private String FILE_NAME;

    public static int NATION_USSR = 1;
    public static int NATION_USA = 2;
    public static int NATION_BRITISH = 3;
    public static int NATION_GERMANY = 4;
    public static int NATION_CHINA = 5;
    public static int NATION_FRANCE = 6;
    public static int NATION_JAPAN = 7;
    public static int NATION_OTHER = 8;
    public static int NATION_EUROPEAN = 9;

    public static int TYPE_HEAVY = 1;
    public static int TYPE_MEDIUM = 2;
    public static int TYPE_LIGHT = 3;
    public static int TYPE_AT = 4;

    public TankModel(int id) {
        if (StaticVars.TANKS_DATA.has(String.valueOf(id)))
            try {
                JSONObject json = StaticVars.TANKS_DATA.getJSONObject(String.valueOf(id));
                BINT_ID = id;
                API_ID = json.getInt("api_id");
                TIER = json.getInt("tier");
                TYPE = json.getInt("type");
                NATION = json.getInt("nation");
                NAME = json.getJSONObject("name");
                // Records whether the key exists at all, so callers can tell "not premium" from
                // "unknown"; thanks to the short-circuit, getBoolean is called only when the key
                // is present.
                IS_PREMIUM = (isPremiumExists = json.has("is_premium")) && json.getBoolean("is_premium");
                FILE_NAME = json.getString("file_name");
            } catch (JSONException e) {
                Timber.e(e);
            }
    }

    public int getBintId() {
        return BINT_ID;
    }

    public int getApiId() {
        return API_ID;
    }

    public int getTier() {
        return TIER;
    }

    public int getType() {
        return TYPE;
    }

    public int getNation() {
        return NATION;
    }

    public String getName(String loc) {
        return _getName(loc);
    }
    public String getName() {
        return _getName(StaticVars.LOCALE.getLanguage());
    }

    /**
     * Falls back to the "en" entry when the requested language is missing or empty; for example,
     * loc "de" with no German name returns the English one. If NAME was never loaded the result is
     * "[NULL]", and a missing "en" entry yields "[ERROR]".
     */
    private String _getName(String loc) {
        try {
            if (NAME != null) {
                if (NAME.has(loc) && !NAME.getString(loc).equals(""))
                    return NAME.getString(loc);
                else
                    return NAME.getString("en");
            } else {
                return "[NULL]";
            }
        } catch (JSONException e) {
            return "[ERROR]";
        }
    }

    /**
     * Unlike getName, returns the raw entry with no English fallback, and "" when the language key
     * is absent.
     */
    public String getNameForDev(String loc) {
        try {
            return NAME.has(loc) ? NAME.getString(loc) : "";
        } catch (JSONException e) {
            return "[ERROR]";
        }
    }

    public boolean isPremium() {
        return IS_PREMIUM;
    }

    public boolean isPremiumExists() {
        return isPremiumExists;
    }

    public String getFileName() {
        return FILE_NAME;
    }

    public void setWinrate(int winrate) {
        WINRATE = winrate;
    }

    public int getWinrate() {
        return WINRATE;
    }
}
