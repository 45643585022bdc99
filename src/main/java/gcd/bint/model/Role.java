/*
 * Seven roles in a fixed order; ordinal() follows this order, so inserting a constant shifts the
 * ordinals after it.
 */
package gcd.bint.model;

/**
 * Constant names are the role names the server sends (User.roles).
 */
public enum Role {
    User,
    Tester,
    ModMaker,
    Moderator,
    Administrator,
    WarGaming,
    Developer
}
