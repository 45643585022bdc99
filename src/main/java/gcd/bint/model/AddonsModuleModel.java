/*
 * Pairs an addon module's fixed name and dbkey with a mutable enabled flag that stays false until
 * setEnabled is called.
 */
package gcd.bint.model;

public class AddonsModuleModel {
    private final String name;
    private final String dbkey;

    private boolean isEnabled;

    public AddonsModuleModel(String name, String dbkey) {
        this.name = name;
        this.dbkey = dbkey;
    }

    public String getName() {
        return name;
    }

    public String getDBKey() {
        return dbkey;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public boolean isEnabled() {
        return isEnabled;
    }
}
