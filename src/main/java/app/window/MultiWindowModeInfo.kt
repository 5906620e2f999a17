/*
 * Carries the multi-window flag, optionally with the Configuration given to the second
 * constructor; that Configuration is private, with no getter here.
 */
package app.window

import android.content.res.Configuration

class MultiWindowModeInfo {
    val inMultiWindowMode: Boolean
    private var configuration: Configuration? = null

    constructor(inMultiWindowMode: Boolean) {
        this.inMultiWindowMode = inMultiWindowMode
    }

    constructor(inMultiWindowMode: Boolean, newConfig: Configuration) {
        this.inMultiWindowMode = inMultiWindowMode
        this.configuration = newConfig
    }
}
