package gcd.bint.model;

import lombok.Getter;

import org.json.JSONObject;

@Getter
public class ModsLogModel {
    private final JSONObject data;
    private final long id;
    private final Game game;
    private final long itemId;
    private final int decor;
    private final JSONObject message;
    private final String nickname;
    private final long createdAt;

    public ModsLogModel(JSONObject data) {
        this.data = data;
        id = data.optLong("id");
        // Upper-cased before the lookup, so the stored value's letter case does not matter.
        game = Game.valueOf(data.optString("game").toUpperCase());
        itemId = data.optLong("itemId");
        decor = data.optInt("decor", 0);
        message = data.optJSONObject("message");
        // When the key is absent, the nickname is the literal text "null".
        nickname = data.optString("nickname", "null");
        createdAt = data.optLong("createdAt", 0);
    }

    public String getMessage(String lang) {
        // Uses the "en" text when lang is missing, and an empty string when neither exists or the
        // entry has no message object.
        return message == null ? "" : message.optString(lang, message.optString("en"));
    }

}
