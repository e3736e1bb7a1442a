/*
 * Runs as a WorkManager coroutine worker that downloads points of interest for one organization
 * from the API and saves them in the local database. doWork shows a start toast, then hands
 * synchronizePOIs two callbacks: the success one inserts the returned data through PoiDao and
 * toasts the server message, and the error one logs, toasts a failure and reports to Crashlytics.
 * synchronizePOIs returns true only when the HTTP call, the body's success flag and the success
 * callback all succeed. doWork turns true into Result.success, and turns false or any thrown
 * exception into failure for one-time work or retry otherwise.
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
import galriro.net.ais_tna.database.PoiDao
import galriro.net.networking.model.SyncPoisResponse
import galriro.net.utility.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class SyncPoisWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {


    /**
     * Falls back to "" when the input key is missing, and is passed to the API unchanged.
     */
    private val organization: String =
        workerParams.inputData.getString("organization") ?: ""

    override suspend fun doWork(): Result {
            Log.d("appdebug->", "doWork: SyncPoisWorker started for organization: $organization")
            // Defaults to false, so any run without this flag asks WorkManager to retry instead of
            // failing.
            val isOneTimeWork = inputData.getBoolean("isOneTimeWork", false)
            val synPoisWorkerToastMessage =
                applicationContext.getString(R.string.sync_poi_worker_started)

            //show toast
            showToast(synPoisWorkerToastMessage)

            return try {
              // The async block is awaited straight away, so the sync runs in sequence, and
              // anything it throws reaches the outer catch.
              coroutineScope {

                //Start job
                val isJobDone = async {

                    synchronizePOIs(
                        organisation = organization,
                        onSynPoisSuccess = { syncPoisResponse ->
                            //Insert to DB
                            withContext(Dispatchers.IO) {
                                // Insert errors are logged here and thrown on, so synchronizePOIs
                                // reports the error and returns false.
                                try {
                                    // The cast needs the application to be a TnaApplication; if it
                                    // is not, the exception takes the catch below.
                                    PoiDao.getInstance(applicationContext as TnaApplication)
                                        .insert(syncPoisResponse.data, true)


                                    //insert done
                                    withContext(Dispatchers.Main) {
                                        // Shows the message text from the server response, not a
                                        // local string.
                                        showToast(syncPoisResponse.msg)
                                    }
                                } catch (e: Exception) {
                                    //Insert DB error
                                    Log.e("appdebug->", "Error during POI insertion: ${e.message}", e)
                                    FirebaseCrashlytics.getInstance().recordException(e)
                                    Utils.logGenericException(e)
                                    throw e
                                }
                            }
                        },
                        onSynPoisError = { e ->
                            //Error
                            Log.e("appdebug->", "ERROR", e)
                            showToast(applicationContext.getString(R.string.sync_poi_failed))

                            FirebaseCrashlytics.getInstance()
                                .recordException(e)

                            Utils.logGenericException(e)
                        },
                    )

                }.await()

                //job's done, set task result
                if(isJobDone){

                    return@coroutineScope Result.success()

                }else{
                    // Reached when synchronizePOIs returned false; its error callback has already
                    // reported the cause, and this records that the run as a whole failed.
                    val msg="Sync POIS failed, Work will retry"

                    FirebaseCrashlytics.getInstance()
                        .recordException(Exception(msg))

                    Utils.logGenericException(Exception(msg))

                    return@coroutineScope if (isOneTimeWork) Result.failure() else Result.retry()
                }
              }

            } catch (e: Exception) {

                // CancellationException is also an Exception, so a cancelled run lands here too
                // and is turned into failure or retry.
                Log.d("appdebug->", "ERROR", e)

                FirebaseCrashlytics.getInstance().recordException(e)

                Utils.logGenericException(e)

                if (isOneTimeWork) Result.failure() else Result.retry()
            }
        }

    /**
     * Switches to the main thread, because Toast has to be shown from there even though doWork
     * runs on a background dispatcher.
     */
    private suspend fun showToast(message: String) {
        withContext(Dispatchers.Main) {
            Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {

        //call api get pois
        suspend fun synchronizePOIs(
            organisation: String,
            onSynPoisSuccess: suspend (SyncPoisResponse) -> Unit,
            onSynPoisError: suspend (Exception) -> Unit,
        ) :Boolean {
            Log.d("appdebug->", "synchronizePOIs: Called")
            // The network call and both callbacks run on the IO dispatcher.
            return withContext(Dispatchers.IO){
                try {
                    // Get POIs from API
                    val response = TnaAPIServerInterface.getApiService(TnaApplication.appContext)
                        .syncPOIs("get_pois", organisation)

                    //check response
                    if (response.isSuccessful) {

                        // A null body throws here and goes to the catch below, so it is reported
                        // as an error.
                        val syncPoisResponse = response.body()!!



                        // An HTTP success can still carry success = false; its msg is then wrapped
                        // in a TNAException for the error callback.
                        if(syncPoisResponse.success){

                            //on success
                            onSynPoisSuccess(syncPoisResponse)

                            true
                        }else{
                            onSynPoisError(TNAException(syncPoisResponse.msg))
                            false
                        }



                    } else {
                        //unsuccessful response
                        onSynPoisError(Exception(response.message()))
                        false


                    }
                } catch (e: Exception) {
                    //error fetching pois from api
                    onSynPoisError(e)
                    // If onSynPoisError throws here, that exception escapes synchronizePOIs and is
                    // handled by doWork's outer catch.
                    return@withContext false
                }

            }
          }

    }
}
