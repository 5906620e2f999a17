package com.lantavia.antivirus;

import com.bd.android.shared.SharedUtils;

/** The app's state as screens see it. */
public final class AppState {
    /** The app is in a usable state once its terms have been accepted. */
    public boolean isValid() {
        return SharedUtils.getEulaAccepted();
    }
}
