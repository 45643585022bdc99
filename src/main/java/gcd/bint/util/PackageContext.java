/*
 * Wraps a Context so that getApplicationContext returns this wrapper rather than the real
 * application.
 */
package gcd.bint.util;

import android.content.Context;
import android.content.ContextWrapper;

public class PackageContext extends ContextWrapper {
    public PackageContext(Context base) {
        super(base);
    }

    @Override
    public Context getApplicationContext() {
        return this;
    }
}
