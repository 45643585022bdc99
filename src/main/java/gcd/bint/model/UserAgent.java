/*
 * Two client kinds, desktop and Android, as plain constants with no data.
 */
package gcd.bint.model;

public enum UserAgent {
    DESKTOP,
    ANDROID;
}
