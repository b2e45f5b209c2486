/*
 * WorkManager job that asks the server which files to cache, given the device's available space,
 * and hands the returned list and total size to CacheFileManager. It authenticates with a JWT
 * built from the email and token in the input Data. Only a successful response with a non-null
 * body is cached and marked DONE in the request state, and nothing is posted on EventBus.
 */
package fr.obderia.sinimo.api.jobs

import android.content.Context

import androidx.work.Data
import androidx.work.WorkerParameters

import fr.obderia.sinimo.api.RestFileManager
import fr.obderia.sinimo.api.apidata.ApiCache
import fr.obderia.sinimo.api.apidata.ApiResult
import fr.obderia.sinimo.managers.CacheFileManager
import fr.obderia.sinimo.managers.data.RequestState

class GetCacheJob(context: Context, workerParameters: WorkerParameters) : SinImoJob<ApiCache>(context, workerParameters) {
    override var tag: String = "GetCacheTag"
    override val path: String = "/Cache"
    override val limit: Int = -1
    override val method: String = "GET"
    override var table: String = "Cache"
    override val jobMethod: SinImoJob.JobMethod<ApiCache> = GetCache()
    override var nxTimestamp: Long = 0

    inner class GetCache : SinImoJob.JobMethod<ApiCache> {
        override fun execute(calcRow: Int?, inputData: Data): ApiResult<ApiCache> {
            val apiResult =
                RestFileManager.getCache(getJWT(inputData.getString("input_data_email") ?: "", inputData.getString("input_data_jwt")),
                                         inputData.getLong("input_data_available_space", 0)
                )

            // The timestamp is stored before the success check, so it changes even when the
            // request fails.
            nxTimestamp = apiResult.nxTimestamp

            if (apiResult.isSuccessful) {
                val item = apiResult.item
                if (item != null) {
                    saveResponse(item, true)
                    saveRequestState(true,
                        RequestState.State.DONE,
                        apiResult,
                        nxTimestamp
                    )
                }
            }

            // The result returned to the base job is the same in both cases, so the outcome shows
            // only through the saved state and the cached files.
            return ApiResult(0, 0, apiResult)
        }
    }

    /**
     * canSend is ignored, because caching has no event to post.
     */
    override fun saveResponse(response: ApiCache, canSend: Boolean) {
        cache(response)
    }

    private fun cache(cache: ApiCache) {
        // The file list and the total_size reported by the server are passed together, and what
        // gets stored is decided inside CacheFileManager.
        CacheFileManager.cacheFiles(applicationContext, cache.files, cache.total_size)
    }
}
