/*
 * Wraps a JSON object describing one mod and copies its keys into typed fields in the constructor;
 * absent or JSON-null keys become 0, false or null, except user_like, which becomes -2. The JSON
 * is kept in data and is the only thing written to a Parcel, and the Parcel constructor parses
 * that JSON again through the JSON constructor. As a result, values changed later through setters
 * (counters, user_like, viewed flag, favourite and install times) do not travel through a Parcel.
 * Getters return the stored JSON objects and arrays themselves, so changes made to them by a
 * caller are seen by this model.
 */
package gcd.bint.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import lombok.Getter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ModModel implements Parcelable {
    /**
     * Android uses this to rebuild instances from a Parcel; a JSONException during parsing is
     * logged and turned into a null result, so code reading a ModModel from a Parcel can receive
     * null.
     */
    public static final Creator<ModModel> CREATOR = new Creator<ModModel>() {
        @Override
        public ModModel createFromParcel(Parcel parcel) {
            try {
                return new ModModel(parcel);
            } catch (JSONException e) {
                Timber.e(e);
                return null;
            }
        }

        @Override
        public ModModel[] newArray(int i) {
            return new ModModel[i];
        }
    };
    /**
     * Source JSON for every field below; writeToParcel serialises only this object.
     */
    private JSONObject data;
    private long id;
    private JSONObject owner;
    private long archive_length;
    private String game;
    private int section;
    private String version;
    private JSONObject author;
    private JSONObject name;
    private JSONObject desc;
    private JSONArray images;
    private JSONArray videos;
    private JSONArray install_options;
    private String compatibility;
    private JSONObject links;
    private long counter_of_views;
    private long counter_of_likes;
    /**
     * Viewer's like state; -2 when the JSON has no usable value, which none of the Types constants
     * use (they use -1, 1 and 0).
     */
    private int user_like;
    private int requiredWaitingTime;
    private boolean is_premium;
    private boolean is_blocked;
    private long counter_of_dislikes;
    private long counter_of_comments;
    private boolean has_viewed_by_user;
    private long counter_of_installations;
    /**
     * Not read from the JSON: it starts false and changes only through setUserInstalled.
     */
    private boolean user_installed;
    private long counter_of_deletions;
    private long created_at;
    private long updated_at;
    private long deleted_at;
    /**
     * Like installed_at below, never filled from the JSON; both stay 0 until their setters run.
     */
    private long added_to_favorites_at;
    private long installed_at;

    /**
     * Each key is read only when present and not JSON null, so gaps never throw; a present value
     * that cannot be coerced still throws JSONException, e.g. "id":"abc" fails getLong, while
     * "id":"12" yields 12.
     */
    public ModModel(JSONObject data) throws JSONException {
        this.data = data;
        id = data.has("id") && !data.isNull("id") ? data.getLong("id") : 0;
        owner = data.has("owner") && !data.isNull("owner") ? data.getJSONObject("owner") : null;
        archive_length = data.has("archive_length") && !data.isNull("archive_length") ? data.getLong("archive_length") : 0;
        game = data.has("game") && !data.isNull("game") ? data.getString("game") : null;
        section = data.has("section") && !data.isNull("section") ? data.getInt("section") : 0;
        version = data.has("version") && !data.isNull("version") ? data.getString("version") : null;
        author = data.has("author") && !data.isNull("author") ? data.getJSONObject("author") : null;
        name = data.has("name") && !data.isNull("name") ? data.getJSONObject("name") : null;
        desc = data.has("desc") && !data.isNull("desc") ? data.getJSONObject("desc") : null;
        images = data.has("images") && !data.isNull("images") ? data.getJSONArray("images") : null;
        videos = data.has("videos") && !data.isNull("videos") ? data.getJSONArray("videos") : null;
        requiredWaitingTime = data.has("requiredWaitingTime") && !data.isNull("requiredWaitingTime") ? data.getInt("requiredWaitingTime") : 0;
        // The && chain short-circuits, so getBoolean runs only for a present, non-null value;
        // otherwise the flag is false.
        is_premium = data.has("is_premium") && !data.isNull("is_premium") && data.getBoolean("is_premium");
        is_blocked = data.has("is_blocked") && !data.isNull("is_blocked") && data.getBoolean("is_blocked");
        install_options = data.has("install_options") && !data.isNull("install_options") ? data.getJSONArray("install_options") : null;
        compatibility = data.has("compatibility") && !data.isNull("compatibility") ? data.getString("compatibility") : null;
        links = data.has("links") && !data.isNull("links") ? data.getJSONObject("links") : null;
        counter_of_views = data.has("counter_of_views") && !data.isNull("counter_of_views") ? data.getLong("counter_of_views") : 0;
        counter_of_likes = data.has("counter_of_likes") && !data.isNull("counter_of_likes") ? data.getLong("counter_of_likes") : 0;
        // -2 marks "no like state sent", keeping it apart from the real values.
        user_like = data.has("user_like") && !data.isNull("user_like") ? data.getInt("user_like") : -2;
        counter_of_dislikes = data.has("counter_of_dislikes") && !data.isNull("counter_of_dislikes") ? data.getLong("counter_of_dislikes") : 0;
        counter_of_comments = data.has("counter_of_comments") && !data.isNull("counter_of_comments") ? data.getLong("counter_of_comments") : 0;
        has_viewed_by_user = data.has("has_viewed_by_user") && !data.isNull("has_viewed_by_user") && data.getBoolean("has_viewed_by_user");
        counter_of_installations = data.has("counter_of_installations") && !data.isNull("counter_of_installations") ? data.getLong("counter_of_installations") : 0;
        counter_of_deletions = data.has("counter_of_deletions") && !data.isNull("counter_of_deletions") ? data.getLong("counter_of_deletions") : 0;
        created_at = data.has("created_at") && !data.isNull("created_at") ? data.getLong("created_at") : 0;
        updated_at = data.has("updated_at") && !data.isNull("updated_at") ? data.getLong("updated_at") : 0;
        deleted_at = data.has("deleted_at") && !data.isNull("deleted_at") ? data.getLong("deleted_at") : 0;
    }

    public JSONObject getData() {
        return data;
    }

    public long getId() {
        return id;
    }

    public JSONObject getOwner() {
        return owner;
    }

    public long getArchiveLength() {
        return archive_length;
    }

    public String getGame() {
        return game;
    }

    public int getSection() {
        return section;
    }

    public String getVersion() {
        return version;
    }

    public JSONObject getAuthor() {
        return author;
    }

    public JSONObject getName() {
        return name;
    }

    /**
     * optString yields an empty string when lang is missing; if the JSON had no name object this
     * throws NullPointerException.
     */
    public String getName(String lang) {
        return name.optString(lang);
    }

    // Without a combined "desc" object, falls back to the separate desc_small / desc_full fields
    public JSONObject getDesc(Desc type) {
        // The lowercased enum name selects the key, SMALL giving "small" and FULL giving "full";
        // optJSONObject returns null when that key is missing or not an object.
        if (desc != null) return desc.optJSONObject(type.name().toLowerCase());
        try {
            switch (type) {
                case SMALL:
                    // getJSONObject throws when the key is missing or not an object; the catch
                    // logs it and the method returns null.
                    return data.getJSONObject("desc_small");
                case FULL:
                    return data.getJSONObject("desc_full");
                default:
                    return null;
            }
        } catch (JSONException e) {
            Timber.e(e);
        }
        return null;
    }

    /**
     * Unlike getDesc(type), there is no fallback here: a null desc throws NullPointerException and
     * a missing "small" or "full" object throws JSONException.
     */
    public String getDesc(Desc type, String lang) throws JSONException {
        JSONObject joDesc = desc.getJSONObject(type.name().toLowerCase());
        // Uses "en" when lang is absent, so {"en":"Hi"} with lang "de" returns "Hi"; if "en" is
        // absent too, getString throws JSONException.
        return joDesc.getString(joDesc.has(lang)? lang: "en");
    }

    public JSONArray getImages() {
        return images;
    }

    public JSONArray getVideos() {
        return videos;
    }

    /**
     * This and the other setters change only the field; the value inside data stays as loaded.
     */
    public void setCounterOfLikes(long counter_of_likes) {
        this.counter_of_likes = counter_of_likes;
    }

    public long getCounterOfLikes() {
        return counter_of_likes;
    }

    public void setCounterOfDislikes(long counter_of_dislikes) {
        this.counter_of_dislikes = counter_of_dislikes;
    }

    public long getCounterOfDislikes() {
        return counter_of_dislikes;
    }

    public void setUserLike(int user_like) {
        this.user_like = user_like;
    }

    public int getUserLike() {
        return user_like;
    }

    public void setCounterOfComments(long counter_of_comments) {
        this.counter_of_comments = counter_of_comments;
    }

    public long getCounterOfComments() {
        return counter_of_comments;
    }

    public void setCounterOfViews(long counter_of_views) {
        this.counter_of_views = counter_of_views;
    }

    public long getCounterOfViews() {
        return counter_of_views;
    }

    public boolean isHasViewedByUser() {
        return has_viewed_by_user;
    }

    public void setCounterOfInstallations(long counter_of_installations) {
        this.counter_of_installations = counter_of_installations;
    }

    public long getCounterOfInstallations() {
        return counter_of_installations;
    }

    public void setUserInstalled(boolean user_installed) {
        this.user_installed = user_installed;
    }

    public boolean isUserInstalled() {
        return user_installed;
    }

    public long getCounterOfDeletions() {
        return counter_of_deletions;
    }

    public int getRequiredWaitingTime() {
        return requiredWaitingTime;
    }

    public boolean isPremium() {
        return is_premium;
    }

    public boolean isBlocked() {
        return is_blocked;
    }

    public JSONArray getInstallOptions() {
        return install_options;
    }

    public String getCompatibility() {
        return compatibility;
    }

    public JSONObject getLinks() {
        return links;
    }

    public long getCreatedAt() {
        return created_at;
    }

    public long getUpdatedAt() {
        return updated_at;
    }

    public long getDeletedAt() {
        return deleted_at;
    }

    public void setAddedToFavoritesAt(long added_to_favorites_at) {
        this.added_to_favorites_at = added_to_favorites_at;
    }

    public long getAddedToFavoritesAt() {
        return added_to_favorites_at;
    }

    public void setInstalledAt(long installed_at) {
        this.installed_at = installed_at;
    }

    public long getInstalledAt() {
        return installed_at;
    }

    public enum Desc {
        SMALL, FULL;
    }

    @Getter
    public enum Types{
        /**
         * Values overlap: LIKE and INSTALLED both hold 1, and DISLIKE and REMOVED both hold 0, so
         * numVal alone cannot tell which constant produced it.
         */
        WITHOUT_LIKE(-1), LIKE(1), DISLIKE(0), INSTALLED(1), REMOVED(0);
        private int numVal;
        Types(int numVal) {
            this.numVal = numVal;
        }
    }

    /**
     * Can only set the flag to true; nothing in this class clears it again.
     */
    public void setIsViewedByUser() {
        has_viewed_by_user = true;
    }

    /**
     * Reads back the single JSON string written by writeToParcel and parses its fields as the JSON
     * constructor does. A null string throws NullPointerException.
     */
    public ModModel(Parcel parcel) throws JSONException {
        this(new JSONObject(Objects.requireNonNull(parcel.readString())));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Only the raw JSON goes into the Parcel; the Parcel constructor parses the fields again.
        parcel.writeString(data.toString());
    }
}
