/*
 * Builds the navigation action to the global dashboard destination, putting the optional source
 * string under the key "source" in its argument Bundle. Callers create it only through the
 * companion factory.
 */
package app.main

import android.os.Bundle
import androidx.navigation.NavDirections
import com.lantavia.antivirus.R

class MainNavDirections {

  private data class ActionGlobalDashboardFragment(val source: String? = null) : NavDirections {
    override val actionId = R.id.action_global_dashboardFragment
    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("source", source)
        return result
      }
  }

  companion object {
    fun actionGlobalDashboard(source: String?): NavDirections =
        ActionGlobalDashboardFragment(source)
  }
}
