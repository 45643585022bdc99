/*
 * One editor menu row. Its name is fixed at construction, while required and selected change
 * through Lombok setters; selected starts false.
 */
package gcd.bint.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A menu row of the mod editor: the parameter name, whether it still needs a value, and whether it
 * is the selected row.
 */
@Getter
@Setter
public class ModModerationMenuModel {
    private final String name;
    private boolean required;
    private boolean selected;

    public ModModerationMenuModel(String name, boolean required) {
        this.name = name;
        this.required = required;
    }
}
