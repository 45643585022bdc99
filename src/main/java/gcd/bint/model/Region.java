/*
 * Regions, each tied to the domain part that getDomain returns; NA's domain is "com", not "na".
 */
package gcd.bint.model;

public enum Region {
    NULL(""),
    RU("ru"),
    EU("eu"),
    NA("com"),
    ASIA("asia");

    private final String domain;

    public String getDomain() {
        return domain;
    }

    Region(String domain) {
        this.domain = domain;
    }
}
