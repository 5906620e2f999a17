/*
 * A scanner Module whose init loads the native library falxml.
 */
package app.scanner;

import com.lantavia.scanner.Module;

public final class FalxmlModule implements Module {
    @Override
    public void init() {
        // Throws UnsatisfiedLinkError if no library with this name can be found.
        System.loadLibrary("falxml");
    }
}
