package app.dashboard

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * Carries the threats screen's single navigation argument, a source string that may be null but
 * must be present in the bundle. fromBundle reads it, and equality and hashing depend on that
 * source alone.
 */
public class ThreatsFragmentArgs(
  public val source: String?,
) : NavArgs {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): ThreatsFragmentArgs {
        bundle.setClassLoader(ThreatsFragmentArgs::class.java.classLoader)
        val __source : String?
        if (bundle.containsKey("source")) {
            __source = bundle.getString("source")
        } else {
            throw IllegalArgumentException("Required argument \"source\" is missing and does not have an android:defaultValue")
        }
        return ThreatsFragmentArgs(__source)
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || this::class != other::class) return false

    other as ThreatsFragmentArgs

    if (source != other.source) return false

    return true
  }

  override fun hashCode(): Int {
    var result = source?.hashCode() ?: 0
    return result
  }

  override fun toString(): String {
    return "ThreatsFragmentArgs(source=$source)"
  }
}
