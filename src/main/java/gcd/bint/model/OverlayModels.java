/*
 * Parsed form of one overlay chat text message, read from a JSON object; each field stays null
 * when its key is missing or holds JSON null.
 */
package gcd.bint.model;

import org.json.JSONException;
import org.json.JSONObject;

public class OverlayModels {
    public static final class Chat {
        public static final class Text {
            private final String nickname, chat_message, clan_tag;

            public Text(JSONObject args) throws JSONException {
                nickname = args.has("nickname") && !args.isNull("nickname") ? args.getString("nickname") : null;
                chat_message = args.has("chat_message") && !args.isNull("chat_message") ? args.getString("chat_message") : null;

                // The clan tag sits one level down, and getJSONObject throws JSONException when
                // "data" is absent, so the whole constructor then fails.
                args = args.getJSONObject("data");
                clan_tag = args.has("clan_tag") && !args.isNull("clan_tag") ? args.getString("clan_tag") : null;
            }

            public String getNickName() {
                return nickname;
            }

            public String getClanTag() {
                return clan_tag;
            }

            public String getChatMessage() {
                return chat_message;
            }
        }
    }
}
