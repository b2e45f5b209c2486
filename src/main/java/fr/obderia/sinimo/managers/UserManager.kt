/*
 * Keeps the signed-in account's credentials, login flag and token in Prefs, and drives login,
 * token refresh, the user-info fetch, logout and the full wipe. login fills the temporary
 * credential fields with the given or stored values and enqueues a unique PostMeJob;
 * saveIdentifiants later copies those fields into Prefs and sets the logged flag, so it depends on
 * a login call having run earlier in the same process. Every stored token passes through saveJwt,
 * which keeps the raw string and also saves the object decoded from it through Realm. Offline
 * logins and failed token saves report back as SyncResponse events tagged PostMeTag on the default
 * EventBus.
 */
package fr.obderia.sinimo.managers

import android.content.Context
import android.text.TextUtils

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.pixplicity.easyprefs.library.Prefs
import com.vicpin.krealmextensions.deleteAll
import com.vicpin.krealmextensions.queryFirst
import com.vicpin.krealmextensions.save

import fr.obderia.nxapi.NxResult
import fr.obderia.nxhelpers.utils.isOnline
import fr.obderia.sinimo.api.RestManager
import fr.obderia.sinimo.api.apidata.ApiString
import fr.obderia.sinimo.api.jobs.GetUserInfoJob
import fr.obderia.sinimo.api.jobs.PostMeJob
import fr.obderia.sinimo.api.services.data.DownloadData
import fr.obderia.sinimo.api.services.data.UploadData
import fr.obderia.sinimo.managers.data.AppClientModel
import fr.obderia.sinimo.managers.data.CacheFileObject
import fr.obderia.sinimo.managers.data.CachedRequest
import fr.obderia.sinimo.managers.data.JsonJWT
import fr.obderia.sinimo.managers.data.RequestState
import fr.obderia.sinimo.managers.data.SyncResponse
import fr.obderia.sinimo.managers.data.TableDefinition
import fr.obderia.sinimo.managers.data.UserModel
import fr.obderia.sinimo.notifications.getClientTopic
import fr.obderia.sinimo.notifications.unsubscribeFromTopic
import fr.obderia.sinimo.utils.PathFile
import fr.obderia.sinimo.utils.SinImoUtils

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

object UserManager {

    const val TAG = "UserManager"

    /**
     * Credentials of the login in progress, held only in memory; each online login call overwrites
     * them and saveIdentifiants is what writes them to Prefs.
     */
    private var tempUsername = ""
    private var tempPassword = ""

    private fun saveUsername(username: String) {
        Prefs.putString(PREFS_USERNAME, username)
    }

    fun getUsername() : String{
        return Prefs.getString(PREFS_USERNAME, "")
    }

    private fun savePassword(password: String) {
        Prefs.putString(PREFS_PASSWORD, password)
    }

    fun getPassword() : String{
        return Prefs.getString(PREFS_PASSWORD, "")
    }

    private fun setIsLogged(status: Boolean) {
        Prefs.putBoolean(PREFS_LOGGED, status)
    }

    fun isLogged() : Boolean{
        return Prefs.getBoolean(PREFS_LOGGED, false)
    }

    fun getJWT() : String{
        return Prefs.getString(SinImoUtils.PREFS_JWT, "")
    }

    /**
     * Stores the string first, then saves the object SinImoUtils.getObjectFromJwt returns through
     * the Realm save extension, so both copies change together.
     */
    private fun saveJwt(jwt: String) {
        Prefs.putString(SinImoUtils.PREFS_JWT, jwt)
        SinImoUtils.getObjectFromJwt(jwt).save()
    }

    /**
     * Writes whatever the last login call left in the temporary fields, empty strings if none ran
     * in this process, and marks the user as logged in without checking any result.
     */
    fun saveIdentifiants(){
        saveUsername(tempUsername)
        savePassword(tempPassword)
        setIsLogged(true)
    }

    fun login(context: Context, username: String = "", password: String = "") {

        // The connection state picks the path: online sends the credentials through WorkManager,
        // offline compares them with the stored ones.
        if (context.isOnline()) {

            tempUsername = username
            tempPassword = password

            // Fall back to the stored credentials when logged in and called without a username
            if (isLogged() && username.isEmpty() && TextUtils.isEmpty(username)) {
                tempUsername = getUsername()
            }

            // The password fallback is also keyed on an empty username: when logged in, login(ctx)
            // reuses both stored values, while login(ctx, "", "x") keeps "x" as the password.
            if(isLogged() && username.isEmpty() && TextUtils.isEmpty(password)){
                tempPassword = getPassword()
            }

            // With KEEP, a call made while a PostMeTag chain is still pending or running is
            // ignored, so that call's credentials are never sent.
            WorkManager
                    .getInstance(context)
                    .beginUniqueWork(
                            "PostMeTag",
                            ExistingWorkPolicy.KEEP,
                            getPostMeRequest(tempUsername, tempPassword))
                    .enqueue()
        } else {
            // Called without a username, a logged-in user is checked against the stored credentials.
            val isSuccess = (isLogged() && username.isEmpty()) ||
                    (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) &&
                    getUsername() == username && getPassword() == password)
            // Example: offline and not logged in, login(ctx, "a", "b") with stored "a" and "b"
            // succeeds with code -1; any mismatch or blank field gives 1024, and the message text
            // comes from getStringErrorByCode.
            val errorCode = if (isSuccess) -1 else 1024
            val errorMessage = SinImoUtils.getStringErrorByCode(context, errorCode)
            // The offline answer is posted at once under the same PostMeTag tag that
            // savePostMeResponse uses, so one subscriber can handle both.
            EventBus.getDefault().post(SyncResponse("PostMeTag", isSuccess, errorCode, errorMessage))
        }
    }

    /**
     * The username is passed under the email key.
     */
    private fun getPostMeInputData(email: String, password: String): Data {
        val builder = Data.Builder()
        builder.putString("input_data_email", email)
        builder.putString("input_data_password", password)
        return builder.build()
    }

    private fun getPostMeRequest(email: String, password: String): OneTimeWorkRequest {
        // The job waits for a network connection before it runs, and the tag lets the request be
        // looked up or cancelled by tag.
        return OneTimeWorkRequest.Builder(PostMeJob::class.java)
                .setConstraints(
                        Constraints
                                .Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build()
                )
                .addTag("post_me_job")
                .setInputData(
                        getPostMeInputData(
                                email,
                                password
                        )
                )
                .build()
    }

    /**
     * Unlike login, this calls RestManager.postMe on the caller's thread with the stored
     * credentials and returns the outcome directly; a null item or an empty token value leaves the
     * result false and nothing is saved.
     */
    fun syncLogin(): Boolean {
        var isSuccess = false
        val nxResult = RestManager.postMe(getUsername(), getPassword())
        nxResult.item?.let { jwt ->
            isSuccess = nxResult.isSuccessful && !jwt.value.isNullOrEmpty()
            if (isSuccess) {
                saveJwt(jwt.value)
            }
        }
        Timber.d("Merge - login $isSuccess")
        return isSuccess
    }

    /**
     * Saves the "value" field of the JSON body as the token, an empty string when the field is
     * missing, and returns true whenever the parse succeeds; malformed JSON throws JSONException.
     */
    @Throws(JSONException::class)
    private fun parseLoginResponse(response: String): Boolean {
        saveJwt(
                JSONObject(response)
                        .optString("value", "")
        )
        return true
    }

    /**
     * Unsubscribes the first stored user's client topic when one exists, cancels all unfinished
     * WorkManager work and clears only the logged flag; credentials, token and Realm data stay
     * until clear runs.
     */
    fun logout(context: Context) {
        UserModel().queryFirst()?.also {
            it.id.toString().getClientTopic().unsubscribeFromTopic()
        }
        WorkManager.getInstance(context).cancelAllWork()
        setIsLogged(false)
    }

    /**
     * Empties all of Prefs, including the credentials, token and logged flag, then calls
     * TableManager.clear, empties the Realm tables listed below and deletes the contents of both
     * SinImo folders.
     */
    fun clear(context: Context) {
        Prefs.clear()
        TableManager.clear()
        clearRealm()
        SinImoUtils.clearFolder(PathFile.getSinImoFilesFolder(context))
        SinImoUtils.clearFolder(PathFile.getSinImoTempFolder(context))
    }

    private fun clearRealm() {
        UploadData().deleteAll()
        UserModel().deleteAll()
        AppClientModel().deleteAll()
        TableDefinition().deleteAll()
        DownloadData().deleteAll()
        RequestState().deleteAll()
        CachedRequest().deleteAll()
        JsonJWT().deleteAll()
        CacheFileObject().deleteAll()
    }

    /**
     * Reads the stored credentials and token when the request is built; with KEEP, a call made
     * while an earlier GetUserInfoTag chain is pending or running is ignored.
     */
    fun callUser(context: Context){
        WorkManager
                .getInstance(context)
                .beginUniqueWork(
                        "GetUserInfoTag",
                        ExistingWorkPolicy.KEEP,
                        getUserInfoRequest(getUsername(), getPassword(), getJWT()))
                .enqueue()
    }

    private fun getUserInfoInputData(email: String, password: String, jwt: String): Data {
        val builder = Data.Builder()
        builder.putString("input_data_email", email)
        builder.putString("input_data_password", password)
        builder.putString("input_data_jwt", jwt)
        return builder.build()
    }

    private fun getUserInfoRequest(email: String, password: String, jwt: String): OneTimeWorkRequest {
        return OneTimeWorkRequest.Builder(GetUserInfoJob::class.java)
                .setConstraints(
                        Constraints
                                .Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build()
                )
                .addTag("get_user_info_job")
                .setInputData(
                        getUserInfoInputData(
                                email,
                                password,
                                jwt
                        )
                )
                .build()
    }


    /**
     * Keys in the default Prefs store, all removed by clear.
     */
    const val PREFS_USERNAME = "prefs_username"
    private const val PREFS_PASSWORD = "prefs_password"
    private const val PREFS_LOGGED = "prefs_logged"

    ///////////////////////////////////////////// USER MANAGEMENT //////////////////////////////////////////////


    fun checkJwt() {
        // Does nothing when no token is stored.
        getJWT().takeIf { it.isNotEmpty() }?.let {
            // Refresh the token when it expires within ten minutes
            val refreshJwt = SinImoUtils.getObjectFromJwt(it).exp - (System.currentTimeMillis() / 1000) <= 10 * 60

            // Times are in seconds: with exp 10000 and now 9500 the gap of 500 is at most 600, so
            // a new token is requested, while with now 9000 the gap of 1000 skips it; an already
            // expired token gives a negative gap and is refreshed too.
            if (refreshJwt) {
                val nxResult = RestManager.postMe(getUsername(), getPassword())

                nxResult.item?.let { jwt ->
                    if (nxResult.isSuccessful && jwt.value.isNotEmpty()) {
                        // success is passed as true because it was checked above, so only the save
                        // branch can run here; a failed refresh posts no event.
                        savePostMeResponse(
                                jwt.value,
                                true,
                                nxResult
                        )
                    }
                }
            }
        }
    }


    /**
     * On failure the event carries code 200, the NxResult error message or else its HTTP error or
     * else an empty string, and the raw response or an empty string.
     */
    fun savePostMeResponse(response: String?, success: Boolean, nxResult: NxResult<ApiString>) {
        if (success && !response.isNullOrEmpty()) {
            saveJwt(response)
        } else {
            EventBus.getDefault().post(
                    SyncResponse(
                            "PostMeTag",
                            false,
                            200,
                            nxResult.nxErrorMessage ?: nxResult.httpResponseError ?: "",
                            response ?: ""
                    )
            )
        }
    }
}
