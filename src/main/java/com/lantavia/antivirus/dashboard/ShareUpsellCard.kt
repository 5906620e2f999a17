/*
 * Dashboard card that invites the user to share the app. Its title and icon follow the share type
 * held in settings, and a tap opens the system share sheet with a message and a link read from
 * remote config.
 */
package com.lantavia.antivirus.dashboard

import android.content.Intent
import androidx.fragment.app.Fragment
import com.lantavia.antivirus.R
import com.lantavia.antivirus.ec.EventTracker
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class ShareUpsellCard : DashboardCard() {
    override fun getButtonTextRes(): Int {
        return R.string.share_upsell_card_cta_text
    }

    override fun getTitleRes(): Int {
        // Uses the share type's description string as the card title.
        return ShareUpsellType.descriptionResourceFor(settings.getShareType())
    }

    override fun getIconRes(): Int {
        return ShareUpsellType.iconResourceFor(settings.getShareType())
    }

    override fun navigate(fragment: Fragment) {
        // A detached fragment has no context, so the tap is dropped before anything is tracked.
        val context = fragment.context ?: return

        EventTracker.getInstance().trackRecommendationActionTaken(
            "share",
            null,
            "interacted"
        )

        val titleText = context.getString(getTitleRes())
        val subjectText = context.getString(R.string.share_message)
        val shareLinkString = FirebaseRemoteConfig.getInstance().getString("share_avfree")

        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        // The link follows the message after a blank line.
        shareIntent.putExtra(Intent.EXTRA_TEXT, "$subjectText\n\n$shareLinkString")

        context.startActivity(Intent.createChooser(shareIntent, titleText))
    }

    companion object
}
