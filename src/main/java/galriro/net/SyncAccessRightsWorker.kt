/*
 * Runs a WorkManager job that fetches access rights for an organization, imei and work mode from
 * the server and stores them locally. doWork starts the fetch in a child coroutine and waits for
 * its Boolean. The companion's synchronizeAccessRights makes the call on the IO dispatcher and
 * reports through two suspend callbacks: the success one inserts the data through AccessRightsDao
 * and shows the server message, and the error one logs and reports. A false result or an escaping
 * exception ends as failure for one-time work and as retry otherwise.
 */
package galriro.net

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.firebase.crashlytics.FirebaseCrashlytics
import galriro.net.ais_tna.R
import galriro.net.ais_tna.TnaApplication
import galriro.net.ais_tna.database.AccessRightsDao
import galriro.net.networking.model.SyncAccessRightsResponse
import galriro.net.utility.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class SyncAccessRightsWorker(val context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {
    /**
     * A missing input key becomes an empty string, which is still sent to the server as it is.
     */
    private val organization = workerParams.inputData.getString("organization") ?: ""
    private val imei = workerParams.inputData.getString("imei") ?: ""
    private val workMode = workerParams.inputData.getString("workMode") ?: ""

    override suspend fun doWork(): Result {
        Log.d("appdebug->", "doWork: SyncAccessRightsWorker started for organization: $organization")
        // Chooses failure over retry on every failing path below; work started without this flag
        // defaults to false, so it is retried.
        val isOneTimeWork = inputData.getBoolean("isOneTimeWork", false)
        showToast(applicationContext.getString(R.string.sync_access_rights_worker_started))

        return try {
            coroutineScope {
                val syncAccessRightsDeferred =
                    async {
                        // The success callback runs inside synchronizeAccessRights's try block, so
                        // an exception it rethrows is caught there, passed to the error callback
                        // and turned into a false result.
                        synchronizeAccessRights(organization, imei, workMode,
                            onSynchronizeAccessRightsSuccess = { syncAccessRightsResponse ->
                                withContext(Dispatchers.IO) {
                                    // A failed insert is logged, reported and thrown on, so the
                                    // sync counts as failed and the work fails or is retried.
                                    try {
                                        // Needs the application context to be a TnaApplication;
                                        // any other type throws ClassCastException, which the
                                        // catch below handles like a failed insert.
                                        AccessRightsDao.getInstance(applicationContext as TnaApplication)
                                            .insert(syncAccessRightsResponse.data, true)

                                        withContext(Dispatchers.Main) {
                                            showToast(syncAccessRightsResponse.msg)
                                        }
                                    } catch (e: Exception) {
                                        Log.e("appdebug->", "Error during access rights insertion: ${e.message}", e)
                                        FirebaseCrashlytics.getInstance().recordException(e)
                                        Utils.logGenericException(e)
                                        throw e
                                    }
                                }
                            },
                            onSynchronizeAccessRightsError = { exception ->
                                Log.e("appdebug->", "ERROR", exception)
                                showToast(applicationContext.getString(R.string.sync_access_rights_failed))
                                FirebaseCrashlytics.getInstance().recordException(exception)
                                Utils.logGenericException(exception)
                            }
                        )
                    }

                // await rethrows any exception from the async block, which the outer catch then
                // handles.
                val success = syncAccessRightsDeferred.await()
                if (success) {
                    Result.success()
                } else {
                    // Reached when the server refused the request, the HTTP call failed, or an
                    // exception inside synchronizeAccessRights was turned into false.
                    FirebaseCrashlytics.getInstance().recordException(Exception("Sync AccessRights failed, Work will retry"))
                    Utils.logGenericException(Exception("Sync AccessRights failed, Work will retry"))
                    if (isOneTimeWork) Result.failure() else Result.retry()
                }
            }
        } catch (e: Exception) {
            Log.d("appdebug->", "ERROR", e)
            FirebaseCrashlytics.getInstance().recordException(e)
            Utils.logGenericException(e)
            if (isOneTimeWork) Result.failure() else Result.retry()
        }
    }

    /**
     * Switches to Main because a Toast must be shown from a looper thread, and callers run on any
     * dispatcher.
     */
    private suspend fun showToast(message: String) {
        withContext(Dispatchers.Main) {
            Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {

        /**
         * Returns true only when the HTTP response is successful and its body's success flag is
         * set. Both callbacks are invoked on the IO dispatcher, so any UI work in them must switch
         * threads itself.
         */
        suspend fun synchronizeAccessRights(
            organisation: String, imei: String, workMode: String,
            onSynchronizeAccessRightsSuccess: suspend (syncAccessRightsResponse: SyncAccessRightsResponse) -> Unit,
            onSynchronizeAccessRightsError: suspend (exception: Exception) -> Unit
        ): Boolean {

                Log.d("appdebug->", "synchronizeAccessRights: Called")
                return withContext(Dispatchers.IO) {
                    return@withContext try {
                        val tnaAPIServerInterface =
                            TnaAPIServerInterface.getApiService(TnaApplication.appContext)
                        val response = tnaAPIServerInterface.syncAccessRights(
                            "sync_access_rights", organisation, imei, workMode
                        )

                        // isSuccessful holds only for HTTP status codes from 200 to 299.
                        if(response.isSuccessful)
                        {
                            // A successful response with an empty body throws NullPointerException
                            // here, which the catch below reports as an error.
                            val syncAccessRightsResponse = response.body()!!
                            if(syncAccessRightsResponse.success)
                            {
                                onSynchronizeAccessRightsSuccess(syncAccessRightsResponse)
                                true
                            }
                            else
                            {
                                // A refusal from the server is wrapped in TNAException carrying
                                // the server's msg.
                                onSynchronizeAccessRightsError(TNAException(syncAccessRightsResponse.msg))
                                false
                            }
                        }
                        else
                        {
                            // response.message() is the HTTP status text, for example "Not Found"
                            // for a 404.
                            onSynchronizeAccessRightsError(Exception(response.message()))
                            false
                        }
                    } catch (e: Exception) {
                        onSynchronizeAccessRightsError(e)
                        false
                    }
                }

        }
    }


}
