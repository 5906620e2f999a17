/*
 * Carries the picture-in-picture flag, optionally with the Configuration given to the second
 * constructor; that Configuration is private, with no getter here.
 */
package app.window

import android.content.res.Configuration

class PictureInPictureModeInfo {
    val inPictureInPictureMode: Boolean
    private var configuration: Configuration? = null

    constructor(inPictureInPictureMode: Boolean) {
        this.inPictureInPictureMode = inPictureInPictureMode
    }

    constructor(inPictureInPictureMode: Boolean, newConfig: Configuration) {
        this.inPictureInPictureMode = inPictureInPictureMode
        this.configuration = newConfig
    }
}
