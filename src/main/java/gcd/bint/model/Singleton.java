/*
 * Process-wide holder for one account's profile and session values: nickname, clan, region,
 * session id, role, account id, premium, last update time and current platoon number. Every field
 * is a plain mutable value with a matching getter and setter and no checks, so whatever a caller
 * writes is what every later reader sees. Strings never set read as null and numbers never set
 * read as 0.
 */
package gcd.bint.model;

public enum Singleton {
    /**
     * Reach every value through Singleton.instance; as an enum constant it is the only instance
     * the JVM creates, even across serialization.
     */
    instance; // Singleton

    private String nickname, clanName, clanTag, region, sessionId, role;
    private long accountId, lastUpdated, premium;
    private int currentPlatoonNumber;


    public String getClanName() {
        return clanName;
    }

    public String getClanTag() {
        return clanTag;
    }

    public String getNickname() {
        return nickname;
    }

    public String getRegion() {
        return region;
    }

    public String getRole() {
        return role;
    }

    public String getSessionId() {
        return sessionId;
    }


    public void setClanName(String clanName) {
        this.clanName = clanName;
    }

    public void setClanTag(String clanTag) {
        this.clanTag = clanTag;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }


    public long getAccountId() {
        return accountId;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public long getPremium() {
        return premium;
    }


    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setPremium(long premium) {
        this.premium = premium;
    }


    public int getCurrentPlatoonNumber() {
        return currentPlatoonNumber;
    }

    public void setCurrentPlatoonNumber(int currentPlatoonNumber) {
        this.currentPlatoonNumber = currentPlatoonNumber;
    }
}
