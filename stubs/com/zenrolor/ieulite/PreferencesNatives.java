/*
 * STAND-IN for the SDK's native library: the natives of IEU_Preferences, as a Robolectric shadow. The library kept
 * nothing of its own here: every preference lives in Java (the default SharedPreferences), so both are no-ops.
 * Not part of the app or the SDK.
 */
package com.zenrolor.ieulite;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IEU_Preferences.class)
public class PreferencesNatives {

    @Implementation
    protected void init() {
    }

    @Implementation
    protected void release() {
    }
}
