package app.window

import f2.a_2

public interface PictureInPictureModeProvider {
    /**
     * The listener receives a PictureInPictureModeInfo with the new mode and, when available, the
     * configuration.
     */
    fun addOnPictureInPictureModeChangedListener(listener: a_2<PictureInPictureModeInfo>)

    fun removeOnPictureInPictureModeChangedListener(listener: a_2<PictureInPictureModeInfo>)
}
