/*
 * Maps each upsell feature to a numeric type id, an icon and a description string, so callers can
 * store only the integer and look the resources up later. The companion lookups scan the values in
 * declaration order and take the first entry whose id matches.
 */
package com.lantavia.antivirus.dashboard

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.lantavia.antivirus.R

enum class BmsFeature(
    val typeId: Int,
    @DrawableRes
    val iconResource: Int,
    @StringRes
    val descriptionResource: Int
) {
    APPLOCK(
        0,
        R.drawable.ic_bms_applock,
        R.string.bms_small_upsell_applock
    ),
    WEB_PROTECTION(
        1,
        R.drawable.ic_bms_web_protection,
        R.string.bms_small_upsell_web_protection
    ),
    ACCOUNT_PRIVACY(
        2,
        R.drawable.ic_bms_account_privacy,
        R.string.bms_small_upsell_account_privacy
    ),
    ANTI_THEFT(
        3,
        R.drawable.ic_bms_anti_theft,
        R.string.bms_small_upsell_anti_theft
    ),
    AUTOPILOT(
        4,
        R.drawable.ic_bms_autopilot,
        R.string.bms_small_upsell_autopilot
    ),
    AWARD_WINNING(
        5,
        R.drawable.ic_bms_award_winning,
        R.string.bms_small_upsell_award_winning
    ),
    APP_ANOMALY(
        6,
        R.drawable.ic_bms_app_anomaly,
        R.string.bms_small_upsell_app_anomaly
    ),
    SCAM_ALERT(
        7,
        R.drawable.ic_bms_scam_alert,
        R.string.bms_small_upsell_scam_alert
    );

    companion object {
        /**
         * Throws NoSuchElementException when no entry has the id, so any type outside 0 to 7 fails
         * here; type 3, for example, gives the anti-theft description.
         */
        fun descriptionResourceForType(type: Int): Int {
            return values().first { it.typeId == type }.descriptionResource
        }

        fun iconResourceForType(type: Int): Int {
            return values().first { it.typeId == type }.iconResource
        }
    }
}
