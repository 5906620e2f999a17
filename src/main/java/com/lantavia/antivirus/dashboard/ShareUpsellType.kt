/*
 * Maps stored share-type ids to the icon and description that the share card shows.
 */
package com.lantavia.antivirus.dashboard

import com.lantavia.antivirus.R

enum class ShareUpsellType(val typeId: Int, val iconResource: Int, val descriptionResource: Int) {
    SHARE_FREE_PROTECTION(0, R.drawable.ic_share_upsell, R.string.share_upsell_card_description_1),
    KEEP_SAFE_FOR_FREE(1, R.drawable.ic_share_upsell_2, R.string.share_upsell_card_description_2),
    HELP_FAMILY_AND_FRIENDS(2, R.drawable.ic_share_upsell_3, R.string.share_upsell_card_description_3);

    companion object {
        fun iconResourceFor(typeId: Int): Int {
            // first throws NoSuchElementException when no entry has the id, so only 0, 1 or 2 may
            // be passed to either lookup.
            return values().first { it.typeId == typeId }.iconResource
        }

        fun descriptionResourceFor(typeId: Int): Int {
            return values().first { it.typeId == typeId }.descriptionResource
        }
    }
}
