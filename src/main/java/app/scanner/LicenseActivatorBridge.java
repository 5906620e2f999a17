/*
 * Adapts ILicenseActivator to LicenseActivator by passing each call, unchanged, to the instance
 * that LicenseActivator.getInstance() returns at the time of the call.
 */
package app.scanner;

import com.bd.android.shared.LicenseActivator;
import com.lantavia.scanner.ILicenseActivator;

public final class LicenseActivatorBridge implements ILicenseActivator {
    public static final LicenseActivatorBridge INSTANCE = new LicenseActivatorBridge();

    private LicenseActivatorBridge() {
    }

    @Override
    public int CanStartSDK() {
        // The instance is looked up on every call instead of being cached.
        return LicenseActivator.getInstance().CanStartSDK();
    }

    @Override
    public boolean moduleOK(int module) {
        return LicenseActivator.getInstance().moduleOK(module);
    }
}
