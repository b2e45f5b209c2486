/*
 * Builds and holds a Retrofit client configured from RetrofitData, together with the default
 * request headers the API expects. Instances come from the companion's SingletonHolder, so the
 * first getInstance argument fixes the install, version and package values. isProd picks the base
 * URL and isRelease turns off body logging, but both are read only when a client is built, so a
 * stored client reflects them only after changeHost or setTimeOut runs. The auth setters only
 * change mAuth, which getDefaultHeaders reads on each call.
 */
package fr.obderia.nxapi

import android.util.Base64
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

open class RetrofitCreator(data: RetrofitData) {
	private val mAppInstall: String = data.appInstall
	private val mAppVersion: String = data.appVersion
	private var mDebugPath: String = data.debugPath
	/**
	 * An empty prodPath falls back to the debug path once, at construction, so a later changeHost
	 * on the debug host alone leaves this value unchanged.
	 */
	private var mProdPath: String = if (data.prodPath.isNotEmpty()) data.prodPath else mDebugPath
	private val mPackageName: String = data.packageName
	private var mSecondReadTimeOut = data.secondReadTimeOut
	private var mSecondConnectTimeOut = data.secondConnectTimeOut
	
	var mRetrofit: Retrofit? = null
	var isRelease: Boolean = false
	var isProd: Boolean = false
	
	var mAuth: String = ""
		private set
	
	data class RetrofitData(
		val appInstall: String,
		val appVersion: String = "1.0.0",
		val packageName: String,
		var debugPath: String,
		var prodPath: String = "",
		val secondReadTimeOut: Long = 0,
		val secondConnectTimeOut: Long = 0
	)
	
	companion object : SingletonHolder<RetrofitCreator, RetrofitData>(::RetrofitCreator)
	
	fun getRetrofit(): Retrofit {
		/**
		 * While nothing is stored, this builds a new client on each call without keeping it,
		 * because only changeHost and setTimeOut assign mRetrofit.
		 */
		return mRetrofit ?: getBuildedRetrofit()
	}
	
	open fun getBuildedRetrofit(): Retrofit {
		// Log request and response bodies unless in release
		val interceptor = HttpLoggingInterceptor()
		interceptor.level = if (!isRelease) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
		
		val httpClient = OkHttpClient.Builder()
		httpClient.addInterceptor(interceptor)
		
		// A zero or negative value keeps OkHttp's own default timeout.
		if (mSecondReadTimeOut > 0) {
			httpClient.readTimeout(mSecondReadTimeOut, TimeUnit.SECONDS)
		}
		
		if (mSecondConnectTimeOut > 0) {
			httpClient.connectTimeout(mSecondConnectTimeOut, TimeUnit.SECONDS)
		}
		
		// create retrofit with callAdapter for coroutine
		return Retrofit.Builder()
				.baseUrl(if (isProd) mProdPath else mDebugPath)
				.client(httpClient.build())
				.addConverterFactory(GsonConverterFactory.create())
				.addCallAdapterFactory(CoroutineCallAdapterFactory()).build()
	}
	
	open fun getDefaultHeaders(): MutableMap<String, String> {
		val headers = LinkedHashMap<String, String>()
		headers["Accept"] = "application/json"
		headers["Nx-App-Install"] = mAppInstall
		headers["Nx-App-Identifier"] = "android-$mPackageName"
		headers["Nx-App-Version"] = mAppVersion
		headers["Connection"] = "keep-alive"
		
		if (mAuth.isNotEmpty()) {
			// Base64.DEFAULT output ends in a newline, which cannot appear inside a header value,
			// so it is removed here.
			headers["Authorization"] = mAuth.replace("\n", "")
		}
		
		return headers
	}
	
	open fun changeHost(newDebugHost: String? = null, newProdHost: String? = null) {
		// A null or empty argument keeps the current host, so either host can be changed on its
		// own.
		if (!newDebugHost.isNullOrEmpty()) {
			mDebugPath = newDebugHost
		}
		
		if (!newProdHost.isNullOrEmpty()) {
			mProdPath = newProdHost
		}
		
		// rebuild retrofit for new host
		mRetrofit = getBuildedRetrofit()
	}
	
	open fun setTimeOut(secondReadTimeOut: Long, secondConnectTimeOut: Long) {
		mSecondReadTimeOut = secondReadTimeOut
		mSecondConnectTimeOut = secondConnectTimeOut
		// rebuild retrofit for new timeout
		mRetrofit = getBuildedRetrofit()
	}
	
	open fun setBasicAuth(username: String, password: String) {
		val credentials = "$username:$password"
		mAuth = "Basic " + Base64.encodeToString(credentials.toByteArray(), Base64.DEFAULT)
	}
	
	/**
	 * The value becomes the whole Authorization header, with no scheme prefix added.
	 */
	open fun setJwt(jwt: String) {
		mAuth = jwt
	}
	
	open fun setBasicEncodedAuth(base64: String) {
		mAuth = "Basic $base64"
	}
	
	/**
	 * Unlike the two-argument overload, this stores the given header value exactly as passed.
	 */
	open fun setBasicAuth(basicAuth: String) {
		mAuth = basicAuth
	}
	
}
