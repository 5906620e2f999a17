package app.dashboard

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * Carries the overlay upsell screen's navigation arguments: an upsell type defaulting to 0 and an
 * optional source. fromBundle rebuilds an instance from a Bundle, and equality, hashing and the
 * string form cover both fields.
 */
public class OverlayUpsellFragmentArgs(
  public val overlayUpsellType: Int = 0,
  public val source: String? = null,
) : NavArgs {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): OverlayUpsellFragmentArgs {
        bundle.setClassLoader(OverlayUpsellFragmentArgs::class.java.classLoader)
        val __overlayUpsellType : Int
        // A missing key falls back to the constructor default, 0 or null, so an empty bundle
        // yields a value equal to OverlayUpsellFragmentArgs().
        if (bundle.containsKey("overlay_upsell_type")) {
            __overlayUpsellType = bundle.getInt("overlay_upsell_type")
        } else {
            __overlayUpsellType = 0
        }
        val __source : String?
        if (bundle.containsKey("source")) {
            __source = bundle.getString("source")
        } else {
            __source = null
        }
        return OverlayUpsellFragmentArgs(__overlayUpsellType, __source)
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || this::class != other::class) return false

    other as OverlayUpsellFragmentArgs

    if (overlayUpsellType != other.overlayUpsellType) return false
    if (source != other.source) return false

    return true
  }

  override fun hashCode(): Int {
    var result = overlayUpsellType
    // Combines the fields with factor 31, and a null source counts as 0; for example, type 2 with
    // a null source hashes to 62.
    result = 31 * result + (source?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    return "OverlayUpsellFragmentArgs(overlayUpsellType=$overlayUpsellType, source=$source)"
  }
}
