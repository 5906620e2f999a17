package app.main

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController

/**
 * Finds a [NavController] in the provided [Activity] instead of throwing an
 * [IllegalStateException].
 *
 * @return [NavController]
 */
fun Activity.findNavControllerOrNull(viewId: Int): NavController? =
    try {
      // Only IllegalStateException becomes null. Any other exception still propagates to the
      // caller.
      Navigation.findNavController(this, viewId)
    } catch (exception: java.lang.IllegalStateException) {
      null
    }

/**
 * Finds a [NavController] for the received [Fragment]
 * instead of throwing an [IllegalStateException].
 *
 * @return [NavController]
 */
fun Fragment.findNavControllerOrNull(): NavController? =
  try {
    // Same as above: an IllegalStateException becomes null, and other exceptions propagate.
    findNavController()
  } catch (exception: java.lang.IllegalStateException) {
    null
  }
