/*
 * Application class for this build; it always reports itself as not a developer version.
 */
package com.talsafen.offline;

import com.talsafen.offlinelib.PMTApplication;

public class PMTOfflineApplication extends PMTApplication {
    @Override
    public boolean isDeveloperVersion() {
        return false;
    }
}
