/*
 * Parses one section description from a JSON string into typed fields, deriving level from the
 * comma-separated parent ids. Language-keyed lookups return name and description text for a
 * language. The last-row, next-level, selected and rotation values are not in the JSON; callers
 * set them after construction for display.
 */
package gcd.bint.model;

import lombok.Getter;
import lombok.Setter;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ModsSection {
    private boolean isLastRowOnLevel;
    private boolean nextSectionHasLevelBelow;
    private boolean selected;

    @Getter
    private JSONObject data;

    @Getter
    private int id;

    @Getter
    private int parent;

    @Getter
    private String game;

    private String parent_sections_ids;

    @Getter
    private int position;

    @Getter
    private int level;

    private JSONObject name;
    private JSONObject desc_small;
    private JSONObject desc_full;

    @Getter
    private String icon;

    private int mods_count;

    @Setter
    @Getter
    private float decorImageRotation;

    /**
     * A parse failure is logged, not rethrown, so fields after the failing step keep Java
     * defaults, and data stays null if the string is not valid JSON.
     */
    public ModsSection(String section) {
        try {
            data = new JSONObject(section);
            id = data.has("id") && !data.isNull("id") ? data.getInt("id") : 0;
            parent = data.has("parent") && !data.isNull("parent") ? data.getInt("parent") : 0;
            game = data.has("game") && !data.isNull("game") ? data.getString("game") : null;
            parent_sections_ids = data.has("parent_sections_ids") && !data.isNull("parent_sections_ids") ? data.getString("parent_sections_ids") : null;
            position = data.has("position") && !data.isNull("position") ? data.getInt("position") : 0;
            // Counts comma-separated ids: "1,5,9" gives 3, a single id gives 1, and no ids give 0.
            level = parent_sections_ids != null? parent_sections_ids.split(",").length: 0;
            // Missing text objects become empty objects, so lookups find no key and return null
            // rather than failing.
            name = data.has("name") && !data.isNull("name") ? data.getJSONObject("name") : new JSONObject();
            desc_small = data.has("desc_small") && !data.isNull("desc_small") ? data.getJSONObject("desc_small") : new JSONObject();
            desc_full = data.has("desc_full") && !data.isNull("desc_full") ? data.getJSONObject("desc_full") : new JSONObject();
            icon = data.has("icon") && !data.isNull("icon") ? data.getString("icon") : null;
            mods_count = data.has("mods_count") && !data.isNull("mods_count") ? data.getInt("mods_count") : 0;
        } catch (JSONException e) {
            Timber.e(e);
        }
    }

    public String getParentSectionIds() {
        return parent_sections_ids;
    }

    public int getModsCount() {
        return mods_count;
    }

    /**
     * Despite the "is" name, this is the setter for the flag read by the overload below.
     */
    public void isLastRowOnLevel(boolean isLast) {
        isLastRowOnLevel = isLast;
    }

    public boolean isLastRowOnLevel() {
        return isLastRowOnLevel;
    }

    public void nextSectionHasLevelBelow(boolean decorVisible) {
        nextSectionHasLevelBelow = decorVisible;
    }

    public boolean isNextSectionHasLevelBelow() {
        return nextSectionHasLevelBelow;
    }

    /**
     * Replaces the level derived from parent_sections_ids in the constructor.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * String.valueOf turns a missing language into the text "null", not a null reference.
     */
    public String getName(String lang) {
        return String.valueOf(get(name, lang));
    }

    public String getDescSmall(String lang) {
        return String.valueOf(get(desc_small, lang));
    }

    public String getDescFull(String lang) {
        return String.valueOf(get(desc_full, lang));
    }

    /**
     * Returns the raw value stored under lang, or null when jo is null or has no such key.
     */
    private static Object get(JSONObject jo, String lang) {
        Object value = null;
        if (jo != null) {
            try {
                if (jo.has(lang))
                    value = jo.get(lang);
            } catch (JSONException e) {
                Timber.e(e);
            }
        }
        return value;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }
}
