/*
 * Pairs an int name value with a section; only the int has a getter.
 */
package gcd.bint.model;

public final class ModsSectionItem {
    private final int name;
    private final ModsSection section;

    public ModsSectionItem(int name, ModsSection section) {
        this.name = name;
        this.section = section;
    }

    public int getName() {
        return name;
    }

}
