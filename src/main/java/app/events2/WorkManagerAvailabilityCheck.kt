package app.events2

/**
 * Whether the WorkManager classes are present on the classpath.
 */
internal val isWorkManagerAvailable: Boolean by lazy {
    // All three classes must load, so a partial WorkManager artifact still yields false.
    try {
        Class.forName("androidx.work.WorkManager")
        Class.forName("androidx.work.Data")
        Class.forName("androidx.work.CoroutineWorker")
        true
    } catch (_: ClassNotFoundException) {
        false
    }
}
