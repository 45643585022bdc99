/*
 * A named on/off option paired with a storage key; name and key are fixed at construction, while
 * the enabled flag starts false and changes only through setEnabled.
 */
package gcd.bint.model;

public class ServiceStartUpOption {
    private final String name, dbkey;
    private boolean isEnabled;

    public ServiceStartUpOption(String name, String dbkey) {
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
