/*
 * Three chat kinds, each carrying the lowercase string that is sent as the message type.
 */
package gcd.bint.model;

import lombok.Getter;

/**
 * Chat kinds; value is what goes into the "type" field of a message (JModel.type).
 */
public enum ChatType {
    GENERAL("general"),
    MOD("mod"),
    BATTLE("battle");

    @Getter
    private final String value;

    ChatType(String value) {
        this.value = value;
    }
}
