package com.talsafen.start;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host as a device has it (robolectric.properties names it for all tests): an activity's
 * current focus is the focused view of its window, as a device reports it. Robolectric's own
 * shadow only returns the view a test set with setCurrentFocus.
 */
@Implements(Activity.class)
public class WindowFocusShadowActivity extends ShadowActivity {

    @Implementation
    @Override
    protected View getCurrentFocus() {
        View set = super.getCurrentFocus();
        return set != null || realActivity.getWindow() == null ? set : realActivity.getWindow().getCurrentFocus();
    }
}
