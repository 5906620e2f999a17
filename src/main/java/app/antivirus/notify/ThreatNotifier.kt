package app.antivirus.notify

import app.scanner.ThreatResources
import com.lantavia.antivirus.R
import androidx.databinding.BaseObservable

class ThreatNotifier : BaseObservable() {

    private var flags: Int = 0

    private var mountType: Int? = null

    /**
     * Keeps the threat code with the highest priority seen so far.
     *
     * Threat codes, in order of priority, are:
     * - 1 for malicious threats
     * - 8 for potentially unwanted threats
     * - 2 for aggressive adware
     * - 4 for adware
     *
     * @param threatCode
     */
    fun mergeFlags(threatCode: Int) {
        // Keeps one bit in flags, by priority 1, 8, 2, 4. A lower code never replaces a higher
        // one: 4, then 2, then 4 gives 2. A code with several bits, such as 6, keeps its highest,
        // here 2. A code with none of these bits leaves flags unchanged.
        flags = when {
            threatCode and 1 != 0
                    || flags and 1 != 0 -> 1
            threatCode and 8 != 0
                    || flags and 8 != 0 -> 8
            threatCode and 2 != 0
                    || flags and 2 != 0 -> 2
            threatCode and 4 != 0
                    || flags and 4 != 0 -> 4
            else -> flags
        }
    }

    /**
     * Returns 0 when the mount type is on access, 8 otherwise.
     *
     * @return
     */
    fun onMountFlag(): Int {
        // A null mount type, never set, counts as on mount and gives 8.
        return if (mountType == 0) 0
        else 8
    }

    /**
     * Return the dialog title corresponding to on access or on mount case
     *
     */
    fun onMountDialogTitle(): Int {
        // As in onMountFlag, a null mount type takes the on-mount title.
        return if (mountType == 0)
            R.string.malware_notification_on_access_dialog_title
        else R.string.malware_notification_on_mount_dialog_title
    }

    /**
     * Gets the current mount type
     *
     * @return a nullable type representing a mount type. The possible mount types are
     * 0 (on access) and 1 (on mount).
     */
    fun getMountType() = mountType

    /**
     * Sets a mount type based on if it is on mount installation
     *
     * @param onMountType
     */
    fun setMountType(onMountType: Boolean) {
        mountType = if (onMountType) 1
        else 0
    }

    /**
     * Return the string resource for the threat
     *
     * @param name
     * @return
     */
    fun getOnMountName(name: String): Int {
        if (mountType == 0) {
            return ThreatResources.getThreatNameId(name)
        }
        // Gives 0 while flags is 0, meaning no known threat bit was merged.
        return mapCodeToResource(flags)
    }

    fun onAccessFlag(): Int {
        return if (mountType == 0)
            0 else 8
    }

    fun onMountActionText(): Int {
        return if (mountType == 0)
            R.string.malware_notification_uninstall
        else R.string.malware_notification_view_items
    }

    companion object {
        /**
         * Maps a threat code to a string resource ID.
         *
         * @param threatCode The threat code to map.
         * @return The string resource ID corresponding to the threat code.
         */
        @JvmStatic
        fun mapCodeToResource(threatCode: Int): Int {
            // Expects one bit, as mergeFlags keeps it. 0 or a combined value such as 3 maps to 0.
            return when (threatCode) {
                1 -> R.string.malware_notification_on_mount_malicious
                2 -> R.string.malware_notification_on_mount_aggressive_adware
                4 -> R.string.malware_notification_on_mount_adware
                8 -> R.string.malware_notification_on_mount_pua
                else -> 0
            }
        }
    }
}
