/*
 * Models a vehicle asset that round-trips through JSON. Tank's JSON constructor reads seventeen
 * string keys through the get helper, which yields null for absent or JSON-null keys, and
 * toJSONObject writes the same seventeen keys back, so a Tank rebuilt from its own output carries
 * the same strings, while number and selected are held only in memory. The nation and tags strings
 * are turned on demand into a numeric code, a directory name, a Type and a two-letter label, each
 * switch falling back to a default for any unlisted value.
 */
package gcd.bint.model;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class AssetsModels {

    public final static class Tank {

        /**
         * Kept as the raw JSON text; isNotInShop turns it into a boolean only when asked.
         */
        private String notInShop;

        /**
         * Neither number nor selected is read from or written to JSON, so they are 0 and false on
         * a Tank rebuilt from toJSONObject output.
         */
        private int number;
        private boolean selected;

        private String fileName;
        private String id;
        private String level;
        private String tags;
        private String combatRole;
        private String configurationModes;
        private String nation;

        private String userString;
        private String shortUserString;
        private String description;

        private String smallIconPath;
        private String bigIconPath;

        private String blitzModelPath;

        private String price;
        private String gold;
        private String enrichmentPermanentCost;

        public Tank() {
        }

        public void setNumber(int number) {
            this.number = number;
        }

        public int getNumber() {
            return number;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public void setLevel(String level) {
            this.level = level;
        }

        public String getLevel() {
            return level;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }

        public void setNation(String nation) {
            this.nation = nation;
        }

        public String getNation() {
            return nation;
        }

        /**
         * Maps the lowercase nation string to a fixed code, e.g. "china" gives 1 and "usa" gives
         * 7, and any unlisted string falls to 8. nation must be non-null, since switching on a
         * null String throws NullPointerException.
         */
        public int getNationNumber() {
            switch (nation) {
                case "other":
                    return 5;
                case "china":
                    return 1;
                case "usa":
                    return 7;
                case "uk":
                    return 6;
                case "france":
                    return 2;
                case "germany":
                    return 3;
                case "japan":
                    return 4;
                default:
                    return 8;
            }
        }

        /**
         * Uses the same keys as getNationNumber but gives a directory name instead: "uk" maps to
         * "GB" and every unlisted nation to "USSR". A null nation throws here too.
         */
        public String getNationDir() {
            switch (nation) {
                case "other":
                    return "Other";
                case "china":
                    return "China";
                case "usa":
                    return "USA";
                case "uk":
                    return "GB";
                case "france":
                    return "France";
                case "germany":
                    return "German";
                case "japan":
                    return "Japan";
                default:
                    return "USSR";
            }
        }

        public void setSmallIconPath(String smallIconPath) {
            this.smallIconPath = smallIconPath;
        }

        public String getSmallIconPath() {
            return smallIconPath;
        }

        public void setBigIconPath(String bigIconPath) {
            this.bigIconPath = bigIconPath;
        }

        public String getBigIconPath() {
            return bigIconPath;
        }

        public void setUserString(String userString) {
            this.userString = userString;
        }

        public String getUserString() {
            return userString;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public String getPrice() {
            return price;
        }

        @SuppressWarnings("unused")
        public void setGold() {
            this.gold = "";
        }

        public String getGold() {
            return gold;
        }

        /**
         * Tests only that gold is non-null, not its content, so any gold value read from JSON, or
         * the value setGold stores, makes this true.
         */
        public boolean isPremium() {
            return gold != null;
        }

        public void setEnrichmentPermanentCost(String enrichmentPermanentCost) {
            this.enrichmentPermanentCost = enrichmentPermanentCost;
        }

        public String getEnrichmentPermanentCost() {
            return enrichmentPermanentCost;
        }

        public void setNotInShop(String notInShop) {
            this.notInShop = notInShop;
        }

        public String getNotInShop() {
            return notInShop;
        }

        /**
         * Boolean.parseBoolean returns true only for "true" in any letter case; null or any other
         * text, such as "yes", gives false.
         */
        public boolean isNotInShop() {
            return Boolean.parseBoolean(notInShop);
        }

        public void setTags(String tags) {
            this.tags = tags;
        }

        public String getTags() {
            return tags;
        }

        /**
         * Takes the first space-separated token of tags, e.g. "heavyTank premium" gives
         * "heavyTank"; tags must be non-null, and a tags string starting with a space yields an
         * empty token.
         */
        public String getType() {
            return tags.split(" ")[0];
        }

        /**
         * Only the three listed tokens get their own Type; any other first token, including an
         * empty one, is treated as AT_SPG.
         */
        public Type getEnumType() {
            switch (getType()) {
                case "mediumTank":
                    return Type.MEDIUM;
                case "lightTank":
                    return Type.LIGHT;
                case "heavyTank":
                    return Type.HEAVY;
                default:
                    return Type.AT_SPG;
            }
        }

        /**
         * Numbers the types light 1, medium 2, heavy 3 and everything else 4, e.g. tags
         * "lightTank" give 1.
         */
        public int getTypeNumber() {
            switch (getEnumType()) {
                case MEDIUM:
                    return 2;
                case HEAVY:
                    return 3;
                case LIGHT:
                    return 1;
                default:
                    return 4;
            }
        }

        /**
         * Short labels follow the same fallback: a type that is not medium, heavy or light gets
         * "AT".
         */
        public String getTypeName() {
            switch (getEnumType()) {
                case MEDIUM:
                    return "ST";
                case HEAVY:
                    return "TT";
                case LIGHT:
                    return "LT";
                default:
                    return "AT";
            }
        }

        public void setCombatRole(String combatRole) {
            this.combatRole = combatRole;
        }

        public String getCombatRole() {
            return combatRole;
        }

        public void setConfigurationModes(String configurationModes) {
            this.configurationModes = configurationModes;
        }

        public String getConfigurationModes() {
            return configurationModes;
        }

        public void setShortUserString(String shortUserString) {
            this.shortUserString = shortUserString;
        }

        public String getShortUserString() {
            return shortUserString;
        }

        public void setBlitzModelPath(String blitzModelPath) {
            this.blitzModelPath = blitzModelPath;
        }

        public String getBlitzModelPath() {
            return blitzModelPath;
        }

        public enum Type {LIGHT, MEDIUM, HEAVY, AT_SPG}

        /**
         * New Tank from json object
         */
        public Tank(JSONObject json) {
            // Every field goes through get, so a missing or JSON-null key leaves its field null
            // rather than failing. If a lookup throws, the exception is only logged and the fields
            // after it stay null, so the caller gets a partly filled Tank instead of an exception.
            try {
                fileName = get(json, "fileName");
                id = get(json, "id");
                level = get(json, "level");
                price = get(json, "price");
                gold = get(json, "gold");
                enrichmentPermanentCost = get(json, "enrichmentPermanentCost");
                notInShop = get(json, "notInShop");
                description = get(json, "description");
                tags = get(json, "tags");
                combatRole = get(json, "combatRole");
                configurationModes = get(json, "configurationModes");
                nation = get(json, "nation");
                smallIconPath = get(json, "smallIconPath");
                bigIconPath = get(json, "bigIconPath");
                userString = get(json, "userString");
                shortUserString = get(json, "shortUserString");

                if (json.has("shortUserString") && !json.isNull("shortUserString")) {
                    shortUserString = json.getString("shortUserString");
                }

                blitzModelPath = get(json, "blitzModelPath");
            } catch (JSONException e) {
                Timber.e(e);
            }
        }

        /**
         * has() guards against a missing key and isNull() against JSON null, so getString is
         * reached only when a non-null value exists.
         */
        private String get(JSONObject json, String key) throws JSONException {
            return json.has(key) && !json.isNull(key) ? json.getString(key) : null;
        }

        /**
         * Writes the same keys the JSON constructor reads. org.json's put drops a key whose value
         * is null, so null fields are simply absent in the result, and the get helper reads them
         * back as null. Returns null, after logging, if building fails.
         */
        public JSONObject toJSONObject() {
            try {
                return new JSONObject()
                        .put("fileName", fileName)
                        .put("id", id)
                        .put("level", level)
                        .put("price", price)
                        .put("gold", gold)
                        .put("enrichmentPermanentCost", enrichmentPermanentCost)
                        .put("notInShop", notInShop)
                        .put("description", description)
                        .put("tags", tags)
                        .put("combatRole", combatRole)
                        .put("configurationModes", configurationModes)
                        .put("nation", nation)
                        .put("smallIconPath", smallIconPath)
                        .put("bigIconPath", bigIconPath)
                        .put("userString", userString)
                        .put("shortUserString", shortUserString)
                        .put("blitzModelPath", blitzModelPath);
            } catch (JSONException e) {
                Timber.e(e);
                return null;
            }
        }

    }

}
