/*
 * Holds mutable progress for one scan, written only through its setters and reset. reset restores
 * the same values the fields start with, so progress is back at -1 and every count is back at
 * zero.
 */
package app.scanner

class ScanProgress {
    var actionType: Int = 0
        private set
    var progress: Int = -1
        private set
    var file: String? = null
        private set
    var filesCount: Int = 0
        private set
    var totalCount: Int = 0
        private set

    fun reset() {
        progress = -1
        file = null
        actionType = 0
        filesCount = 0
        totalCount = 0
    }

    fun setActionType(actionType: Int) {
        this.actionType = actionType
    }

    fun setProgress(progress: Int) {
        this.progress = progress
    }

    /**
     * A null file is ignored, so the last file name reported stays until reset clears it.
     */
    fun setFile(file: String?) {
        if (file != null) {
            this.file = file
        }
    }

    fun setFilesCount(filesCount: Int) {
        this.filesCount = filesCount
    }

    fun setTotalCount(totalCount: Int) {
        this.totalCount = totalCount
    }
}
