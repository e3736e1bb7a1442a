/*
 * Sets up the app's process-wide services at startup and schedules background sync of users, POIs
 * and access rights through WorkManager. onCreate fills the companion's lateinit singletons and
 * first cancels all existing work, so every sync schedule has to be set up again after each
 * launch. The two setup methods read the device ID, work mode and organization into one input Data
 * object and enqueue one request per worker. recordAppMonitoringStateAsEvent relies on those
 * singletons, so it must only run after onCreate.
 */
package galriro.net.ais_tna

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.common.apiutil.util.SDKUtil
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import galriro.net.AppMonitoringState
import galriro.net.DeviceWorkMode
import galriro.net.EncryptedPreferenceDataStore
import galriro.net.SyncAccessRightsWorker
import galriro.net.SyncPoisWorker
import galriro.net.SyncUsersWorker
import galriro.net.TNANetworkConnectionException
import galriro.net.ais_tna.database.EventsDao
import galriro.net.ais_tna.database.EventsRow
import galriro.net.login_and_register.LoginSessionManager
import galriro.net.ui.views.EventType
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TnaApplication : Application(), Configuration.Provider {

    /**
     * Lets WorkManager build itself from this configuration on demand, with debug-level logging.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setMinimumLoggingLevel(Log.DEBUG)
            .build()

    override fun onCreate() {
        super.onCreate()
        // Assigned before the services are built because the companion members used by them and by
        // recordAppMonitoringStateAsEvent read appContext.
        appContext = this
        encryptedSharedPreferences = EncryptedPreferenceDataStore.getInstance(this)
        locationService = LocationService(appContext, encryptedSharedPreferences)
        eventsService = EventsService(appContext)
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // Clears every enqueued request, including periodic sync left from an earlier run, so
        // nothing is scheduled until a setup method is called.
        WorkManager.getInstance(this)
            .cancelAllWork()
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        // 7200 seconds means remote values are fetched from the server at most once every two
        // hours.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(MINIMUM_REMOTE_CONFIG_FETCH_INTERVAL_IN_SEC)
            .build()
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings)
        SDKUtil.getInstance(this).initSDK()
    }


    /**
     * The stored interval is applied in the caller's timeUnit, so the default 1440 is one day only
     * when timeUnit is MINUTES; with HOURS it is 1440 hours.
     */
    fun setupPeriodicSyncDataWork(timeUnit: TimeUnit) {
        // A missing or non-numeric preference, such as "abc", gives null from toLongOrNull and
        // falls back to 1440.
        val intervalInMinutes: Long = encryptedSharedPreferences.getString(getString(R.string.PREF_KEY_DATA_SYNC_TIME_INTERVAL), "1440")?.toLongOrNull() ?: 1440

        // A stored ID that is empty or missing falls back to ImeiFactory's deviceID.
        var deviceId = encryptedSharedPreferences
            .getString(getString(R.string.PREF_KEY_DEVICE_ID), "")
            .takeIf { !it.isNullOrEmpty() }
            ?: ImeiFactory(applicationContext).deviceID

        // Both a missing preference and a null result fall back to the in/out work mode.
        var deviceMode = encryptedSharedPreferences
            .getString(getString(R.string.PREF_KEY_DEVICE_WORK_MODE), DeviceWorkMode.WORK_MODE_IN_OUT.stringValue) ?: DeviceWorkMode.WORK_MODE_IN_OUT.stringValue

        var organization = LoginSessionManager.getOrganization()

        val workManager = WorkManager.getInstance(this)


        val constraints = getNetworkConstraints()

        // isOneTimeWork false lets the workers tell periodic runs apart from the immediate ones
        // built below.
        val inputData = workDataOf(
            "organization" to organization,
            "imei" to deviceId,
            "workMode" to deviceMode,
            "isOneTimeWork" to false
        )

        // Create separate periodic work requests for each worker
        val periodicSyncUsersWork = PeriodicWorkRequestBuilder<SyncUsersWorker>(intervalInMinutes, timeUnit, 15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .setInputData(inputData)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .build()

        // Each worker repeats every interval, may run within the last 15 minutes of it, and
        // retries after 1, 2, 4… minutes when it asks to retry.
        val periodicSyncPoisWork = PeriodicWorkRequestBuilder<SyncPoisWorker>(intervalInMinutes, timeUnit, 15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .setInputData(inputData)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .build()

        val periodicSyncAccessRightsWork = PeriodicWorkRequestBuilder<SyncAccessRightsWorker>(intervalInMinutes, timeUnit, 15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .setInputData(inputData)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .build()

        // Enqueue each work request with a unique name and specific policy
        workManager.enqueueUniquePeriodicWork(
            PERIODIC_SYNC_USERS_WORK_NAME,
            ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
            periodicSyncUsersWork
        )

        // CANCEL_AND_REENQUEUE replaces a schedule of the same name, so repeated calls leave
        // exactly one periodic request per worker.
        workManager.enqueueUniquePeriodicWork(
            PERIODIC_SYNC_POIS_WORK_NAME,
            ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
            periodicSyncPoisWork
        )

        workManager.enqueueUniquePeriodicWork(
            PERIODIC_SYNC_ACCESS_RIGHTS_WORK_NAME,
            ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
            periodicSyncAccessRightsWork
        )
    }


    /**
     * Enqueues one run of each sync worker, with the same inputs as the periodic setup except
     * isOneTimeWork true.
     */
    fun setupImmediateSyncDataRequest() {
        var deviceId = encryptedSharedPreferences
            .getString(getString(R.string.PREF_KEY_DEVICE_ID), "")
            .takeIf { !it.isNullOrEmpty() }
            ?: ImeiFactory(applicationContext).deviceID
        var deviceMode = encryptedSharedPreferences
            .getString(getString(R.string.PREF_KEY_DEVICE_WORK_MODE), DeviceWorkMode.WORK_MODE_IN_OUT.stringValue) ?: DeviceWorkMode.WORK_MODE_IN_OUT.stringValue
        var organization = LoginSessionManager.getOrganization()

        val constraints = getNetworkConstraints()
        val inputData = workDataOf(
            "organization" to organization,
            "imei" to deviceId,
            "workMode" to deviceMode,
            "isOneTimeWork" to true
        )

        // The zero delay means the request waits only for its network constraint.
        var immediateUsersSyncWorkRequest = OneTimeWorkRequestBuilder<SyncUsersWorker>()
            .setInitialDelay(0, TimeUnit.SECONDS)
            .setConstraints(constraints)
            .setInputData(inputData)
            .build()
        var immediatePoisSyncWorkRequestSyncWorkRequest = OneTimeWorkRequestBuilder<SyncPoisWorker>()
            .setInitialDelay(0, TimeUnit.SECONDS)
            .setConstraints(constraints)
            .setInputData(inputData)
            .build()
        var immediateAccessRightsSyncWorkRequestSyncWorkRequest = OneTimeWorkRequestBuilder<SyncAccessRightsWorker>()
            .setInitialDelay(0, TimeUnit.SECONDS)
            .setConstraints(constraints)
            .setInputData(inputData)
            .build()

        // REPLACE cancels a pending or running request with the same name, so tapping sync twice
        // runs one fresh sync per worker.
        WorkManager.getInstance(this).enqueueUniqueWork(
            "UsersSyncOneTimeWork",
            ExistingWorkPolicy.REPLACE,
            immediateUsersSyncWorkRequest)

        WorkManager.getInstance(this).enqueueUniqueWork(
            "PoisSyncOneTimeWork",
            ExistingWorkPolicy.REPLACE,
            immediatePoisSyncWorkRequestSyncWorkRequest)

        WorkManager.getInstance(this).enqueueUniqueWork(
            "AccessRightsSyncOneTimeWork",
            ExistingWorkPolicy.REPLACE,
            immediateAccessRightsSyncWorkRequestSyncWorkRequest)
    }

    companion object {
        /**
         * These lateinit fields throw if read before onCreate has run.
         */
        lateinit var locationService: LocationService
        lateinit var eventsService: EventsService
        val PERIODIC_SYNC_USERS_WORK_NAME = "PeriodicSyncUsersWork"
        val PERIODIC_SYNC_POIS_WORK_NAME = "PeriodicSyncPoisWork"
        val PERIODIC_SYNC_ACCESS_RIGHTS_WORK_NAME = "PeriodicSyncAccessRightsWork"
        val PERIODIC_FETCH_CONFIG_WORK_NAME = "PeriodicFetchConfigWork"

        lateinit var appContext: TnaApplication
        lateinit var encryptedSharedPreferences: EncryptedPreferenceDataStore
        private val MINIMUM_REMOTE_CONFIG_FETCH_INTERVAL_IN_SEC: Long = 7200

        /**
         * Stores the given states as one local event and, if asked, sends it to the server in the
         * background.
         */
        fun recordAppMonitoringStateAsEvent(appState: List<AppMonitoringState>, withSendingToServer: Boolean){
            val event = EventsRow()
            val currentDate = Date()

            event.workMode = "reader"
            event.isMonitoring = 1
            event.uid = ""
            // States are joined by their flags, so [A, B] with flags "a" and "b" are stored as
            // "a,b".
            event.monitoringFlags = appState.joinToString(",") { it.flag }

            val deviceId = encryptedSharedPreferences
                .getString(appContext.getString(R.string.PREF_KEY_DEVICE_ID), "")
                .takeIf { !it.isNullOrEmpty() }
                ?: ImeiFactory(appContext).deviceID

            event.iMEI = deviceId
            event.setDateTimeObject(currentDate)
            event.eventType = EventType.REGULARNI_PROLAZ.stringValue
            event.entryType = ""
            // gPSX holds the latitude and gPSY the longitude.
            event.gPSX = locationService.getLatitude().toFloat()
            event.gPSY = locationService.getLongitude().toFloat()
            event.address = locationService.getLocationAddress()
            event.organisation = LoginSessionManager.getOrganization()

            Log.i("appdebug->", "recordAppMonitoringStateAsEvent: $event")

            // The insert runs on the caller's thread, and the returned ID is set on the row before
            // it is sent.
            event.id = EventsDao.getInstance(appContext).insert(event)
            if(withSendingToServer){
                // Sending runs on the IO dispatcher, so this method returns before the server call
                // ends.
                GlobalScope.launch(Dispatchers.IO) {
                    eventsService.sendEventToServer(event) {
                            e ->
                        if(e is TNANetworkConnectionException){
                            // The network-error event is recorded with sending off, so a failed
                            // send adds one local row and never recurses further.
                            recordAppMonitoringStateAsEvent(listOf(AppMonitoringState.NETWORK_ERROR), false)
                        }
                    }
                }
            }
        }
    }

    /**
     * Without an active network, work waits for a connection; with one, work waits for a
     * connection only if that network has validated internet.
     */
    fun getNetworkConstraints(): Constraints {
        val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork

        if (network == null) {
            Log.i("appdebug->", "No active network. Returning CONNECTED constraints.")
            return Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        }

        val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
        Log.i("appdebug->", "getNetworkConstraints: ${networkCapabilities?.capabilities}")
        // Each capability constant is logged for diagnosis only and does not change the result.
        networkCapabilities?.capabilities?.forEach {
            Log.i("appdebug->", "networkCapability: $it")
        }

        // A connection is required only when the active network has validated internet access
        return if (networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
            && networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true) {
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        } else {
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .build()
        }
    }

}
