package app.dashboard

import android.view.View
import com.lantavia.antivirus.R
import androidx.lifecycle.ViewModel

/**
 * Holds the type and source of an overlay upsell and derives the overlay's strings, icon and view
 * visibility from the type. Type 1 selects the BMS resources and type 2 the VPN ones; any other
 * value gives resource id 0 and leaves both views GONE. The setters ignore 0 and null, so earlier
 * values stay in place.
 */
class OverlayUpsellConfig : ViewModel() {
    private var type: Int = 0
    /**
     * Has no initial value, so reading source before setSource receives a non-null string throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sourceValue: String

    val appNameRes: Int get() = when (type) {
        1 -> R.string.bms_app_name
        2 -> R.string.vpn_app_name
        else -> 0
    }

    val descriptionRes: Int get() = when (type) {
        1 -> R.string.bms_overlay_upsell_description
        2 -> R.string.vpn_overlay_upsell_description
        else -> 0
    }

    val ctaTextRes: Int get() {
        return when (type) {
            1 -> R.string.bms_upsell_cta_text
            2 -> R.string.vpn_overlay_upsell_cta_text
            else -> 0
        }
    }

    val iconRes: Int
        get() {
            return when (type) {
                1 -> R.drawable.ic_lantavia
                2 -> R.drawable.ic_lantavia_vpn
                else -> 0
            }
        }

    val overlayUpsellType: Int get() = type

    val bmsVisibility: Int
        get() {
            return if (type == 1) View.VISIBLE else View.GONE
        }

    val vpnVisibility: Int
        get() {
            return if (type == 2) View.VISIBLE else View.GONE
        }

    val source: String get() = sourceValue

    fun setOverlayUpsellType(value: Int) {
        // 0 means no type was given; keep the current one
        if (value == 0) return
        type = value
    }

    fun setSource(value: String?) {
        val newValue = value ?: return
        sourceValue = newValue
    }
}
