/*
 * Wraps each remote endpoint in a single object that inherits its call helpers from
 * RestManagerParent, which is built with the shared AppRetrofit instance. Every method passes
 * RetrofitServices to a helper, receives a mutable headers map and the service, adds its own
 * headers and executes the call. The helper's result comes back as an NxResult of the typed body.
 * The blocking methods go through callSynchApi, and the suspend OTP check goes through callApi.
 */
package fr.obderia.sinimo.api

import fr.obderia.nxapi.NxResult
import fr.obderia.nxapi.RestManagerParent
import fr.obderia.sinimo.api.apidata.ApiAppClient
import fr.obderia.sinimo.api.apidata.ApiClient
import fr.obderia.sinimo.api.apidata.ApiClientCredit
import fr.obderia.sinimo.api.apidata.ApiClientData
import fr.obderia.sinimo.api.apidata.ApiForms
import fr.obderia.sinimo.api.apidata.ApiString
import fr.obderia.sinimo.api.apidata.ApiSuccess
import fr.obderia.sinimo.api.apidata.ApiTableDefinition
import fr.obderia.sinimo.api.apidata.ApiUser
import fr.obderia.sinimo.api.apidata.FinalizeLetRecoBody
import fr.obderia.sinimo.api.interface_.RetrofitServices
import okhttp3.ResponseBody

/**
 * The Retrofit instance is obtained once, when this object is first initialized.
 */
object RestManager : RestManagerParent(AppRetrofit.getInstance()) {

    /**
     * The username and password go as call arguments and no jwt header is added, unlike every
     * other method here.
     */
    fun postMe(username: String, password: String): NxResult<ApiString> = callSynchApi(RetrofitServices::class.java) { headers, service ->
        service.postMe(headers, username, password).execute()
    }

    fun getForms(lastUpdate: String, jwt: String, limit: String): NxResult<ApiForms> = callSynchApi(RetrofitServices::class.java) { headers, service ->
        headers["jwt"] = jwt
        // The lastUpdate value is copied into If-Modified-Since as given, with no format check.
        headers["If-Modified-Since"] = lastUpdate
        // The limit is passed as a String to the service call.
        service.getForms(headers, limit).execute()
    }

    fun postClientData(table: String, jwt: String, apiClientData: ApiClientData): NxResult<ApiSuccess> = callSynchApi(RetrofitServices::class.java) { headers, service ->
        headers["jwt"] = jwt
        service.postClientData(headers, table, apiClientData).execute()
    }

    fun getClientData(table: String, jwt: String, lastUpdate: String): NxResult<List<ApiClientData>> = callSynchApi(RetrofitServices::class.java) { headers, service ->
        headers["jwt"] = jwt
        headers["If-Modified-Since"] = lastUpdate
        service.getClientData(headers, table).execute()
    }

    fun getUserInfo(jwt: String, username: String): NxResult<List<ApiUser>> = callSynchApi(RetrofitServices::class.java) { headers, service ->
        headers["jwt"] = jwt
        // The filter is built as one string, so username "abc" gives "login,eq,abc"; commas in the
        // username are not escaped.
        service.getUser(headers, listOf("login,eq,$username")).execute()
    }

    fun getTableDefinition(jwt: String, lastUpdate: String): NxResult<List<ApiTableDefinition>> = callSynchApi(RetrofitServices::class.java) { headers, service ->
        headers["jwt"] = jwt
        headers["If-Modified-Since"] = lastUpdate
        service.getTableDefinitions(headers).execute()
    }

    fun getClient(jwt: String, clientId: Int): NxResult<ApiClient> = callSynchApi(RetrofitServices::class.java) { headers, service ->
        headers["jwt"] = jwt
        service.getClient(headers, clientId).execute()
    }

    fun getClientCredit(jwt: String, clientId: Int): NxResult<ApiClientCredit> = callSynchApi(RetrofitServices::class.java) { headers, service ->
        headers["jwt"] = jwt
        service.getClientCredit(headers, clientId).execute()
    }

    fun getAppClient(jwt: String, clientId: Int): NxResult<ApiAppClient> = callSynchApi(RetrofitServices::class.java) { headers, service ->
        headers["jwt"] = jwt
        service.getAppClient(headers, clientId).execute()
    }

    /**
     * The response body is returned raw as a ResponseBody rather than mapped to an api data class.
     */
    suspend fun checkOTPCode(jwt: String, secret: String, clientId: Int): NxResult<ResponseBody> = callApi(RetrofitServices::class.java) { headers, service ->
        headers["jwt"] = jwt
        // The secret is wrapped in a FinalizeLetRecoBody, while clientId is passed as a separate
        // argument.
        service.checkOTPCode(headers,FinalizeLetRecoBody(secret), clientId).execute()
    }
}
