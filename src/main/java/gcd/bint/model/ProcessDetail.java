/*
 * One app in a usage list. equals and hashCode use only packageName, so entries for the same
 * package collapse in a set even when their timestamps differ.
 */
package gcd.bint.model;

import android.graphics.drawable.Drawable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * An app from the usage stats; two details are equal when their package names are.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class ProcessDetail {
    @EqualsAndHashCode.Include
    private final String packageName;
    private final String applicationName;
    private final Drawable icon;
    private final long lastUsedTimestamp;
}
