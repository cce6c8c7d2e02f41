// Stands in for LitePal's org.litepal.LitePalApplication (LitePal: no registry here serves it).
package org.litepal;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for Connector.
 */
public class LitePalApplication extends Application {
    private static Context sContext;

    public LitePalApplication() {
        sContext = this;
    }

    public static Context getContext() {
        return sContext;
    }
}
