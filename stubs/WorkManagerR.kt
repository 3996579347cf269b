/*
 * Stand-in for the R class that a Gradle build generates for WorkManager's AAR (an AAR's classes
 * hold none): WorkManager reads this one bool, "use an in-memory database for tests", and this
 * points it at a framework bool that reads false. The host part (tests, example) has it on its
 * class path; it is not part of the library.
 */
package androidx.work

object R {
    object bool {
        const val workmanager_test_configuration = android.R.bool.config_perDisplayFocusEnabled
    }
}
