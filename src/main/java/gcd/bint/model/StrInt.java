/*
 * Immutable pair with hand-written getters, where getInt reads the int. There is no equals or
 * hashCode, so instances compare by identity.
 */
package gcd.bint.model;

/**
 * A string with an int, e.g. a nickname with its tank id.
 */
public class StrInt {
    private final String string;
    private final int integer;

    public StrInt(String string, int integer) {
        this.string = string;
        this.integer = integer;
    }

    public String getString() {
        return string;
    }

    public int getInt() {
        return integer;
    }
}
