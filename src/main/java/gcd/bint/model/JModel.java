/*
 * Builds JSON messages on a JSONObject subclass: each method stores one or more keys through _put
 * and returns this, so calls can be chained. Calling the same method twice overwrites its key
 * rather than adding a second one.
 */
package gcd.bint.model;

import org.json.JSONException;
import org.json.JSONObject;

public class JModel extends JSONObject {

    public static final String ROOM_SECTION_ALL = "all";
    public static final String ROOM_SECTION_TEAM = "team";
    public static final String ROOM_SECTION_CHAT_GENERAL = "chat-general";
    public static final String ROOM_SECTION_PLATOON = "platoon";

    private static final String KEY_DEVICE_INFO = "device_info";
    private static final String KEY_BITMAP_BYTE_ARRAY = "bitmap_byte_array";
    private static final String KEY_CONFIG_ERROR = "config_error";
    private static final String KEY_CHAT_MESSAGE = "chat_message";
    private static final String KEY_PACKAGE_NAME = "packageName";
    private static final String KEY_NICKNAMES = "nicknames";
    private static final String KEY_PRODUCT_ID = "product_id";
    private static final String KEY_TOKEN = "token";

    public JModel() {
        super();
    }

    public JModel type(ChatType type) {
        _put("type", type.getValue());
        return this;
    }

    public JModel message(Object message) {
        _put("message", message);
        return this;
    }

    /**
     * Joins room and section with a hyphen, e.g. room "r1" with ROOM_SECTION_TEAM gives "r1-team";
     * a null section stores the room alone.
     */
    public JModel putRoom(String room, String section) {
        if (section != null) {
            _put("room", room + "-" + section);
        } else {
            _put("room", room);
        }
        return this;
    }

    public JModel putDeviceInfo(JSONObject deviceInfo) {
        _put(KEY_DEVICE_INFO, deviceInfo);
        return this;
    }

    public JModel putBitmapByteArray(String bitmapByteArray) {
        _put(KEY_BITMAP_BYTE_ARRAY, bitmapByteArray);
        return this;
    }

    public JModel putConfigError(String configError) {
        _put(KEY_CONFIG_ERROR, configError);
        return this;
    }

    public JModel putGetGeneralChatMessage() {
        _put("get_general_chat_messages", "");
        return this;
    }

    public JModel putChatMessage(Object message) {
        _put(KEY_CHAT_MESSAGE, message);
        return this;
    }

    public JModel putNicknames(String nicknames) {
        _put(KEY_NICKNAMES, nicknames);
        return this;
    }

    public JModel putPackageName(String packageName) {
        _put(KEY_PACKAGE_NAME, packageName);
        return this;
    }

    public JModel putProductId(String productId) {
        _put(KEY_PRODUCT_ID, productId);
        return this;
    }

    /**
     * Writes five top-level keys rather than a nested object, so they share one namespace with any
     * other keys set on this model.
     */
    public JModel putBanInfo(long accountId, int rule_section, int rule_item, long time, String comment) {
        _put("account_id", accountId);
        _put("rule_section", rule_section);
        _put("rule_item", rule_item);
        _put("time", time);
        _put("comment", comment);
        return this;
    }

    public JModel putToken(String token) {
        _put(KEY_TOKEN, token);
        return this;
    }

    /**
     * Removes any existing value first, then stores the new one; org.json drops the key when
     * object is null, so a null argument leaves the key absent. A JSONException, such as for a
     * non-finite number, is printed and swallowed, so the chain continues without that key.
     */
    private void _put(String key, Object object) {
        try {
            if (has(key)) remove(key);
            put(key, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
