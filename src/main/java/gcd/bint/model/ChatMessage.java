/*
 * Holds one chat message and its sender's details, built from a JSON map or restored from an
 * Android Parcel. The JSON constructor fills every field except background, which the caller
 * passes in, and substitutes -1 or "NULL" for absent keys. Parceling carries nine fields in a
 * fixed order, so stats, background and isDonate come back as null, 0 and false after a round
 * trip. equals and hashCode both use all twelve fields, and a setter exists for each field so code
 * can adjust a message afterwards.
 */
package gcd.bint.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class ChatMessage implements Parcelable {

    private long id;
    private long owner;
    private long premium;
    private String userAgent;
    private String nickname;
    private String message;
    private String ip;
    private int createdAt;
    private int background;
    private String[] roles;
    private JSONObject stats;
    private boolean isDonate;

    public enum Channel {GENERAL, MOD, BATTLE}

    public ChatMessage() {

    }

    public ChatMessage(JSONObject map, int background) {
        // Logs the entire incoming map at debug level before parsing.
        Timber.d("test: %s", map.toString());

        // Missing numeric keys become -1 and missing text keys the literal string "NULL", so
        // callers see a marker value instead of null for these fields.
        id = map.optLong("id", -1);
        owner = map.optLong("owner", -1);
        nickname = map.optString("nickname", "NULL");
        // roles stays null when the key is absent; if the key exists but its value is not a JSON
        // array, optJSONArray returns null and requireNonNull throws NullPointerException.
        if (map.has("roles")) {
            JSONArray rolesMap = Objects.requireNonNull(map.optJSONArray("roles"));
            roles = new String[rolesMap.length()];
            for (int x = 0; x < rolesMap.length(); x++) {
                roles[x] = rolesMap.optString(x);
            }
        }
        ip = map.optString("ip", "NULL");
        userAgent = map.optString("userAgent", "NULL");
        premium = map.optLong("premium", -1);
        createdAt = map.optInt("createdAt", -1);
        message = map.optString("message", "NULL");
        // Unlike the fields above, stats has no default and is null when absent or not an object.
        stats = map.optJSONObject("stats");
        // Only the key's presence counts, so "isDonate": false still sets the flag to true.
        isDonate = map.has("isDonate");

        this.background = background;
    }

    public long getId() {
        return id;
    }

    public long getOwner() {
        return owner;
    }

    public String getNickname() {
        return nickname;
    }

    public String[] getRoles() {
        return roles;
    }

    public String getIp() {
        return ip;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public long getPremium() {
        return premium;
    }

    public int getCreatedAt() {
        return createdAt;
    }

    public String getMessage() {
        return message;
    }

    public JSONObject getStats() {
        return stats;
    }

    public int getBackground() {
        return background;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    private ChatMessage(Parcel p) {
        id = p.readLong();
        owner = p.readLong();
        nickname = p.readString();
        roles = p.createStringArray();
        ip = p.readString();
        userAgent = p.readString();
        premium = p.readLong();
        createdAt = p.readInt();
        message = p.readString();
    }

    /**
     * The factory Android uses to rebuild messages, singly through the private Parcel constructor
     * or as empty arrays.
     */
    public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
        public ChatMessage createFromParcel(Parcel p) {
            return new ChatMessage(p);
        }

        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // Each write here must match a read in the Parcel constructor in both type and position.
        p.writeLong(id);
        p.writeLong(owner);
        p.writeString(nickname);
        p.writeStringArray(roles);
        p.writeString(ip);
        p.writeString(userAgent);
        p.writeLong(premium);
        p.writeInt(createdAt);
        p.writeString(message);
    }

    public boolean isDonate() {
        return isDonate;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ChatMessage)) return false;
        ChatMessage other = (ChatMessage) o;
        // canEqual lets a subclass that overrides it refuse equality with a plain ChatMessage,
        // keeping equals symmetric.
        if (!other.canEqual(this)) return false;
        if (this.getId() != other.getId()) return false;
        if (this.getOwner() != other.getOwner()) return false;
        if (this.getPremium() != other.getPremium()) return false;
        final Object this$userAgent = this.getUserAgent();
        final Object other$userAgent = other.getUserAgent();
        if (this$userAgent == null ? other$userAgent != null : !this$userAgent.equals(other$userAgent))
            return false;
        final Object this$nickname = this.getNickname();
        final Object other$nickname = other.getNickname();
        if (this$nickname == null ? other$nickname != null : !this$nickname.equals(other$nickname))
            return false;
        final Object this$message = this.getMessage();
        final Object other$message = other.getMessage();
        if (this$message == null ? other$message != null : !this$message.equals(other$message))
            return false;
        final Object this$ip = this.getIp();
        final Object other$ip = other.getIp();
        if (this$ip == null ? other$ip != null : !this$ip.equals(other$ip)) return false;
        if (this.getCreatedAt() != other.getCreatedAt()) return false;
        if (this.getBackground() != other.getBackground()) return false;
        // Arrays.deepEquals treats two null role arrays as equal and compares non-null ones
        // element by element.
        if (!Arrays.deepEquals(this.getRoles(), other.getRoles())) return false;
        final Object this$stats = this.getStats();
        final Object other$stats = other.getStats();
        if (this$stats == null ? other$stats != null : !this$stats.equals(other$stats))
            return false;
        if (this.isDonate() != other.isDonate()) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof ChatMessage;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $id = this.getId();
        // Folds the 64-bit id into 32 bits by XOR-ing its high half into its low half, e.g. id
        // 2^32 + 1 gives (2^32 + 1) ^ 1 = 2^32, which casts to 0, while id 5 gives 5.
        result = result * PRIME + (int) ($id ^ ($id >>> 32));
        final long $owner = this.getOwner();
        result = result * PRIME + (int) ($owner ^ ($owner >>> 32));
        final long $premium = this.getPremium();
        result = result * PRIME + (int) ($premium ^ ($premium >>> 32));
        result = result * PRIME + this.getCreatedAt();
        result = result * PRIME + this.getBackground();
        // Booleans and null fields add fixed constants (79 or 97, and 43 for null), keeping the
        // hash tied to the same twelve fields equals compares.
        result = result * PRIME + (this.isDonate() ? 79 : 97);
        final Object $userAgent = this.getUserAgent();
        result = result * PRIME + ($userAgent == null ? 43 : $userAgent.hashCode());
        final Object $nickname = this.getNickname();
        result = result * PRIME + ($nickname == null ? 43 : $nickname.hashCode());
        final Object $message = this.getMessage();
        result = result * PRIME + ($message == null ? 43 : $message.hashCode());
        final Object $ip = this.getIp();
        result = result * PRIME + ($ip == null ? 43 : $ip.hashCode());
        result = result * PRIME + Arrays.deepHashCode(this.getRoles());
        final Object $stats = this.getStats();
        result = result * PRIME + ($stats == null ? 43 : $stats.hashCode());
        return result;
    }

    public void setBackground(int background) {
        this.background = background;
    }

    public void setCreatedAt(int createdAt) {
        this.createdAt = createdAt;
    }

    public void setDonate(boolean donate) {
        isDonate = donate;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setOwner(long owner) {
        this.owner = owner;
    }

    public void setPremium(long premium) {
        this.premium = premium;
    }

    public void setRoles(String[] roles) {
        this.roles = roles;
    }

    public void setStats(JSONObject stats) {
        this.stats = stats;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public String toString() {
        return "ChatMessage(id=" + this.getId() + ", owner=" + this.getOwner() + ", premium=" + this.getPremium() + ", userAgent=" + this.getUserAgent() + ", nickname=" + this.getNickname() + ", message=" + this.getMessage() + ", ip=" + this.getIp() + ", createdAt=" + this.getCreatedAt() + ", background=" + this.getBackground() + ", roles=" + Arrays.deepToString(this.getRoles()) + ", stats=" + this.getStats() + ", isDonate=" + this.isDonate() + ")";
    }
}
