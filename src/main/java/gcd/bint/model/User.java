/*
 * Holds the current user's session, region, profile, clan, roles and premium expiry, and derives
 * permissions from them. instance() creates a shared object on first call, and unparceling a User
 * also replaces that shared object, so a user passed through a Parcel becomes the one instance()
 * returns. Role checks parse the stored role strings into Role values anew on every call.
 */
package gcd.bint.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashSet;
import java.util.Set;

public class User implements Parcelable {
    private String session_id, region, nickname, clan_tag, clan_name;
    private long account_id, premium, last_updated;
    private int currentPlatoonNumber;
    private String[] roles;
    private String platinumKey;

    private static User instance;

    public static User instance() {
        return instance == null ? instance = new User() : instance;
    }

    public User() {
    }

    public void setSessionId(String session_id) {
        this.session_id = session_id;
    }

    public String getSessionId() {
        return session_id;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }

    public void setAccountId(long account_id) {
        this.account_id = account_id;
    }

    public long getAccountId() {
        return account_id;
    }

    public void setNickName(String nickname) {
        this.nickname = nickname;
    }

    public String getNickName() {
        return nickname;
    }

    public void setClan(String clan_tag, String clan_name) {
        this.clan_tag = clan_tag;
        this.clan_name = clan_name;
    }

    public String getClanTag() {
        return clan_tag;
    }

    public String getClanName() {
        return clan_name;
    }

    public void setRoles(String[] roles) {
        this.roles = roles;
    }

    /**
     * Builds a fresh set each call, so duplicate strings collapse into one entry. Every stored
     * string must exactly match a Role constant name, or Role.valueOf throws
     * IllegalArgumentException, and roles must have been set, or the loop throws
     * NullPointerException.
     */
    public Set<Role> getRoles() {
        Set<Role> r = new HashSet<>();
        for (String role : roles)
            r.add(Role.valueOf(role));
        return r;
    }

    public boolean isPremium() {
        // premium holds an expiry time in epoch milliseconds; the account counts as premium only
        // while that time lies in the future, so 0 means not premium.
        return premium > System.currentTimeMillis();
    }

    public boolean isWarGaming() {
        return getRoles().contains(Role.WarGaming);
    }

    public boolean isDeveloper() {
        return getRoles().contains(Role.Developer);
    }

    public boolean isAdministrator() {
        return getRoles().contains(Role.Administrator);
    }

    public boolean isModerator() {
        return getRoles().contains(Role.Moderator);
    }

    public boolean isModMaker() {
        return getRoles().contains(Role.ModMaker);
    }

    public boolean isTester() {
        return getRoles().contains(Role.Tester);
    }

    public boolean isUser() {
        return getRoles().contains(Role.User);
    }

    /**
     * Mod moderation is open to developers, administrators and mod makers, but not to moderators
     * or testers.
     */
    public boolean isModModerationAllowed() {
        return isDeveloper() || isAdministrator() || isModMaker();
    }

    public void setPremium(long premium) {
        this.premium = premium;
    }

    public long getPremium() {
        return premium;
    }

    public boolean ads() {
        // Логика - если не разработчик, не администратор, не модератор и не моддер,
        // то проверка на премиум, если прем не активен - показывать рекламу.
        return !isDeveloper() && !isAdministrator() && !isModerator() && !isModMaker() && !isPremium();
    }

    /**
     * Returns this so a caller can chain further calls on the same object.
     */
    public User setLastUpdated(long last_updated) {
        this.last_updated = last_updated;
        return this;
    }

    public long getLastUpdated() {
        return last_updated;
    }

    public void setCurrentPlatoonNumber(int currentPlatoonNumber) {
        this.currentPlatoonNumber = currentPlatoonNumber;
    }

    public int getCurrentPlatoonNumber() {
        return currentPlatoonNumber;
    }

    public void setPlatinumKey(String platinumKey) {
        this.platinumKey = platinumKey;
    }

    public String getPlatinumKey() {
        return platinumKey;
    }

    ///////////////////////////////////////////////////
    // Parcelable
    ///////////////////////////////////////////////////

    private User(Parcel in) {
        // Reading a User from a Parcel makes it the object instance() returns, replacing any
        // earlier one.
        instance = this;

        // Fields are read in exactly the order writeToParcel writes them; adding or reordering a
        // field needs the same change in both places, or later values are read from the wrong
        // positions.
        session_id = in.readString();
        region = in.readString();
        nickname = in.readString();
        clan_tag = in.readString();
        clan_name = in.readString();
        roles = in.createStringArray();
        account_id = in.readLong();
        premium = in.readLong();
        last_updated = in.readLong();
        currentPlatoonNumber = in.readInt();

        platinumKey = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(session_id);
        parcel.writeString(region);
        parcel.writeString(nickname);
        parcel.writeString(clan_tag);
        parcel.writeString(clan_name);
        parcel.writeStringArray(roles);
        parcel.writeLong(account_id);
        parcel.writeLong(premium);
        parcel.writeLong(last_updated);
        parcel.writeInt(currentPlatoonNumber);

        parcel.writeString(platinumKey);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel parcel) {
            return new User(parcel);
        }

        @Override
        public User[] newArray(int i) {
            return new User[i];
        }
    };
}
