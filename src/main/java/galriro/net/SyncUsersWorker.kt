/*
 * Runs a background user sync for one organization under WorkManager. doWork reads the
 * organization and a one-time flag from the input data, calls the companion's synchronizeUsers and
 * turns its Boolean into a WorkManager Result. synchronizeUsers makes the API call on the IO
 * dispatcher and reports through two suspend callbacks. The success callback stores the returned
 * users through UserDao and records SYNC_SUCCESS, while the error callback shows a toast and
 * records SYNC_FAILED. On failure, one-time work ends with failure() and other work ends with
 * retry().
 */
package galriro.net

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.firebase.crashlytics.FirebaseCrashlytics
import galriro.net.AppMonitoringState.SYNC_FAILED
import galriro.net.AppMonitoringState.SYNC_SUCCESS
import galriro.net.ais_tna.R
import galriro.net.ais_tna.TnaApplication
import galriro.net.ais_tna.database.UserDao
import galriro.net.networking.model.SyncUserResponse
import galriro.net.utility.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class SyncUsersWorker (context: Context, workerParams: WorkerParameters)
    : CoroutineWorker(context, workerParams) {

    /**
     * A missing "organization" key becomes an empty string, which is still passed on to the API
     * call.
     */
    val organization =  workerParams.inputData.getString("organization") ?: ""

    override suspend fun doWork(): Result {
        Log.d("appdebug->", "doWork: SyncUserWorker started for organization: $organization")
        // This flag picks the result on every failing path: true ends the work with failure(), and
        // false returns retry() so WorkManager schedules the work again.
        var isOneTimeWork = inputData.getBoolean("isOneTimeWork", false)
        Utils.logSyncStatusStarted("sync users " + organization)
        val msg = applicationContext.getString(R.string.sync_user_worker_started)
        showToast(msg)
        return try {
            var areUsersSynchronized = false
            coroutineScope {

                // The deferred is awaited at once, so the call runs in sequence.
                val syncUsersResponseDeferred = async {
                    synchronizeUsers(organization, { syncUserResponse ->
                        withContext(Dispatchers.IO) {
                            // Failures from updateUsers are logged and thrown on, so
                            // synchronizeUsers reports the error and returns false.
                            try {
                                UserDao.getInstance(applicationContext as TnaApplication).updateUsers(syncUserResponse.data)
                                withContext(Dispatchers.Main) {
                                    showToast(syncUserResponse.msg)
                                }
                                // This is recorded only after updateUsers and the toast complete,
                                // so a failed write never also produces SYNC_SUCCESS.
                                TnaApplication.recordAppMonitoringStateAsEvent(
                                    listOf(SYNC_SUCCESS),
                                    true
                                )
                            } catch (e: Exception) {
                                Log.e("appdebug->", "Error during user insertion: ${e.message}", e)
                                FirebaseCrashlytics.getInstance().recordException(e)
                                Utils.logGenericException(e)
                                throw e
                            }
                        }
                    }, { exception ->
                        Log.e("appdebug->", "ERROR", exception)
                        // This runs once per failed sync, whether from a non-2xx response, a body
                        // with success false, or an exception, including one rethrown by the
                        // success callback.
                        val msg = applicationContext.getString(R.string.sync_users_failed)
                        showToast(msg)
                        FirebaseCrashlytics.getInstance().recordException(exception)
                        Utils.logGenericException(exception)
                        TnaApplication.recordAppMonitoringStateAsEvent(
                            listOf(SYNC_FAILED),
                            true
                        )
                    })
                }

                areUsersSynchronized = syncUsersResponseDeferred.await()
            }

            // On false, the error callback has already reported the cause, and this branch adds a
            // generic record before choosing failure() or retry().
            if (areUsersSynchronized) {
                return Result.success()
            } else {

                val failureMsg = "Sync users failed, Work will retry"
                FirebaseCrashlytics.getInstance().recordException(Exception(failureMsg))
                Utils.logGenericException(Exception(failureMsg))

                return if (isOneTimeWork) {
                    Result.failure()
                } else {
                    Result.retry()
                }
            }
        } catch (e: Exception) {
            // Reached only for exceptions that escape synchronizeUsers, such as one thrown inside
            // the error callback, and it applies the same one-time/retry rule.
            Log.d("appdebug->", "ERROR", e)
            FirebaseCrashlytics.getInstance().recordException(e)
            Utils.logGenericException(e)
            if (isOneTimeWork) {
                Result.failure()
            } else {
                Result.retry()
            }
        }
    }

    private suspend fun showToast(message: String) {
        // The toast is posted on the main thread because doWork runs away from it.
        withContext(Dispatchers.Main) {
            Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {

        /**
         * Returns true only when the HTTP call succeeds, the body's success flag is true and the
         * success callback returns normally. For example, a 500 response calls the error callback
         * once with apiResponse.message() and returns false.
         */
        suspend fun synchronizeUsers(  organisation: String, onSynchronizeUsersSuccess: suspend (SyncUserResponse) -> Unit,
                                       onSynchronizeUsersError: suspend (error: Exception) ->Unit ) : Boolean{
            Log.d("appdebug->", "synchronizeUsers: Called")
            return withContext(Dispatchers.IO) {

                var result = false
                try {
                    val apiService = TnaAPIServerInterface.getApiService(TnaApplication.appContext)
                    val apiResponse = apiService.synchronizeUsers("synchronize", organisation)

                    if (apiResponse.isSuccessful) {
                        // An empty body makes !! throw, and the catch below passes that exception
                        // to the error callback.
                        val syncUsersResponse = apiResponse.body()!!
                        if (syncUsersResponse.success) {
                            onSynchronizeUsersSuccess(syncUsersResponse)
                            result = true
                        } else {
                            // The server's msg is wrapped in TNAException so the error callback
                            // can tell it apart from transport errors.
                            onSynchronizeUsersError(TNAException(syncUsersResponse.msg))
                        }
                    } else {
                        onSynchronizeUsersError(Exception(apiResponse.message()))
                    }

                } catch (e: Exception) {
                    onSynchronizeUsersError(e)
                }

                return@withContext  result
            }
        }


     }

}
