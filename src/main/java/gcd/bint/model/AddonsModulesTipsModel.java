/*
 * Immutable pair of resource ids for a tip row, with Lombok getters and a constructor taking the
 * image id and then the text id.
 */
package gcd.bint.model;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One tip row: an image and its HTML text.
 */
@Getter
@AllArgsConstructor
public class AddonsModulesTipsModel {
    @DrawableRes
    private final int imageResId;
    @StringRes
    private final int textResId;
}
