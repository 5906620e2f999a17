/*
 * Lazily creates one DashboardRepository on the first getRepository call and returns that same
 * instance afterward, whatever context is passed later.
 */
package app.dashboard

import android.content.Context

object DashboardRepositoryProvider{
    private var dashboardRepository: DashboardRepository? = null
    fun getRepository(context: Context): DashboardRepository{
        if (dashboardRepository == null) {
            dashboardRepository = DashboardRepository(context)
        }
        return dashboardRepository as DashboardRepository
    }
}
