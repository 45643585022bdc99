/*
 * Carries one player's row for display: identity, platoon, clan, statistics already formatted as
 * strings, and the tank being played. The raw integer status is stored and also mapped once, in
 * the constructor, to a Status value. After construction only the allies flag can change, and only
 * from false to true through allies().
 */
package gcd.bint.model;

public class PlayerModel {
    private int status, platoon_number;
    private boolean isAllies;

    private String
            nickname,
            clan_tag,
            battles,
            winrate,
            damage,
            eff,
            wn6,
            wn7,
            wn8,
            selected_rating;

    private TankModel tank;

    private Status enum_status;


    public PlayerModel(int status, String nickName, int platoonNumber, String clanTag, String battles, String winrate, String damage, String eff, String wn6, String wn7, String wn8, String selected_rating, TankModel tank) {
        this.status = status;
        // Mapped here so getEnumStatus needs no switch; the raw int is still kept for getStatus.
        this.enum_status = initEnumStatus(status);
        this.nickname = nickName;
        this.platoon_number = platoonNumber;
        this.clan_tag = clanTag;
        this.battles = battles;
        this.winrate = winrate;
        this.damage = damage;
        this.eff = eff;
        this.wn6 = wn6;
        this.wn7 = wn7;
        this.wn8 = wn8;
        this.selected_rating = selected_rating;
        this.tank = tank;
    }

    /**
     * Codes 0, 1 and 2 map to the matching constants, and any other int becomes USER_NOT_FOUND,
     * whose own value is 3. For example, a player built with status 7 reports getStatus() as 7 but
     * getEnumStatus().getValue() as 3.
     */
    private Status initEnumStatus(int status) {
        switch (status) {
            case 0:
                return Status.NO_BINT_USER;
            case 1:
                return Status.IS_BINT_USER_NO_ONLINE;
            case 2:
                return Status.IS_BINT_USER_ONLINE;
            default:
                return Status.USER_NOT_FOUND;
        }
    }

    public Status getEnumStatus() {
        return enum_status;
    }


    /**
     * One-way switch: nothing clears the flag, so a model marked as allied stays so.
     */
    public void allies() {
        isAllies = true;
    }

    public boolean isAllies() {
        return isAllies;
    }


    public int getStatus() {
        return status;
    }

    public String getNickName() {
        return nickname;
    }

    public int getPlatoonNumber() {
        return platoon_number;
    }

    public String getClanTag() {
        return clan_tag;
    }

    public String getBattles() {
        return battles;
    }

    public String getWinrate() {
        return winrate;
    }

    public String getDamage() {
        return damage;
    }

    public String getEFF() {
        return eff;
    }

    public String getWN6() {
        return wn6;
    }

    public String getWN7() {
        return wn7;
    }

    public String getWN8() {
        return wn8;
    }

    public String getSelectedRating() {
        return selected_rating;
    }

    public TankModel getTank() {
        return tank;
    }

    /**
     * Each constant carries the int code that initEnumStatus maps from, returned by getValue.
     */
    public enum Status {
        NO_BINT_USER(0),                    // нет юзера в БД Bint
        IS_BINT_USER_NO_ONLINE(1),          // есть юзер в БД Bint, но нет в онлайне
        IS_BINT_USER_ONLINE(2),             // юзер есть и он онлайн
        USER_NOT_FOUND(3);                  // любой другой статус

        private int value;

        Status(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }
}
