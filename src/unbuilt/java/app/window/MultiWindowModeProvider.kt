package app.window

import f2.a_2

public interface MultiWindowModeProvider {
    /**
     * The listener receives a MultiWindowModeInfo with the new mode and, when available, the
     * configuration.
     */
    fun addOnMultiWindowModeChangedListener(listener: a_2<MultiWindowModeInfo>)

    fun removeOnMultiWindowModeChangedListener(listener: a_2<MultiWindowModeInfo>)
}
