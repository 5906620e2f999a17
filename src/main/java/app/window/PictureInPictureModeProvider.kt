/*
 * Adds and removes listeners that are handed PictureInPictureModeInfo values.
 */
package app.window

import androidx.core.util.Consumer

public interface PictureInPictureModeProvider {
    fun addOnPictureInPictureModeChangedListener(listener: Consumer<PictureInPictureModeInfo>)

    fun removeOnPictureInPictureModeChangedListener(listener: Consumer<PictureInPictureModeInfo>)
}
