/*
 * Adds and removes listeners that are handed MultiWindowModeInfo values.
 */
package app.window

import androidx.core.util.Consumer

public interface MultiWindowModeProvider {
    fun addOnMultiWindowModeChangedListener(listener: Consumer<MultiWindowModeInfo>)

    fun removeOnMultiWindowModeChangedListener(listener: Consumer<MultiWindowModeInfo>)
}
