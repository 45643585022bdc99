/*
 * Lists four game identifiers as plain constants carrying no data.
 */
package gcd.bint.model;

public enum Game {
    WOT,
    WOTB,
    WOWP,
    WOWS,
}
