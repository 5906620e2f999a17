package session

/**
 * Whether a dashboard view currently exists: started when the dashboard builds its view and
 * stopped when the view is destroyed.
 */
object DashboardSession {
    @Volatile
    var isActive = false
        private set

    fun start() {
        isActive = true
    }

    fun stop() {
        isActive = false
    }
}
