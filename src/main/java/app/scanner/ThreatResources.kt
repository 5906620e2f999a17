/*
 * Maps detected malware entries to display resources: an icon bitmap loaded from the entry's
 * package archive on disk, and string resource IDs for a threat's name and description. Both ID
 * lookups classify the raw name with ThreatUtils.classifyThreat and fall back to the generic
 * string for a null name or a category they do not list.
 */
package app.scanner

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import app.scan.db.MalwareEntry

/**
 * Helpers for threat icons and threat string resources
 */
object ThreatResources {

    /**
     * Returns null when the archive can't be parsed, has no application info, gives no icon, or
     * gives an icon that is not a BitmapDrawable, because that cast throws and the exception is
     * swallowed.
     */
    @JvmStatic
    fun getAppIcon(packageData: MalwareEntry, context: Context): Bitmap? {
        val packageInfo = context.packageManager.getPackageArchiveInfo(packageData.filePath, PackageManager.GET_ACTIVITIES)
        var appIcon: Bitmap? = null
        if (packageInfo != null) {
            val appInfo = packageInfo.applicationInfo
            if (appInfo != null) {
                // loadIcon reads resources from these paths, so both are pointed at the archive
                // file before the icon is loaded.
                appInfo.sourceDir = packageData.filePath
                appInfo.publicSourceDir = packageData.filePath
                val icon = appInfo.loadIcon(context.packageManager)
                try {
                    if (icon != null) {
                        appIcon = (icon as BitmapDrawable).bitmap
                    }
                } catch (e: Exception) {
                    // Do nothing;
                }
            }
        }
        return appIcon
    }

    /**
     * Transforms raw input threat name into categorized threat_name resource ID
     * @param threatName raw threat name
     * @return corresponding threat_name resource ID
     */
    @JvmStatic
    fun getThreatNameId(threatName: String?): Int {
        // A null name skips classification and goes straight to the generic name.
        if (threatName == null) {
            return StringIds.threat_name_generic
        }
        // Nine category labels have their own strings; for example, a name classified as "banker"
        // gives threat_name_banker, and any other label gives threat_name_generic.
        return when (ThreatUtils.classifyThreat(threatName)) {
            "adware" -> StringIds.threat_name_adware
            "banker" -> StringIds.threat_name_banker
            "hidden" -> StringIds.threat_name_hidden
            "coinminer" -> StringIds.threat_name_coinminer
            "pua" -> StringIds.threat_name_pua
            "obfuscated" -> StringIds.threat_name_obfuscated
            "ransomware" -> StringIds.threat_name_ransomware
            "untrusted" -> StringIds.threat_name_untrusted
            "monitor" -> StringIds.threat_name_monitor
            else -> StringIds.threat_name_generic
        }
    }

    /**
     * Transforms raw input threat name into categorized threat_description resource ID
     * @param threatName raw threat name
     * @return corresponding threat_description resource ID
     */
    @JvmStatic
    fun getThreatDescriptionId(threatName: String?): Int {
        if (threatName == null) {
            return StringIds.threat_description_generic
        }
        // Uses the same labels as getThreatNameId, so adding a category means updating both
        // mappings.
        return when (ThreatUtils.classifyThreat(threatName)) {
            "adware" -> StringIds.threat_description_adware
            "banker" -> StringIds.threat_description_banker
            "hidden" -> StringIds.threat_description_hidden
            "coinminer" -> StringIds.threat_description_coinminer
            "pua" -> StringIds.threat_description_pua
            "obfuscated" -> StringIds.threat_description_obfuscated
            "ransomware" -> StringIds.threat_description_ransomware
            "untrusted" -> StringIds.threat_description_untrusted
            "monitor" -> StringIds.threat_description_monitor
            else -> StringIds.threat_description_generic
        }
    }
}
