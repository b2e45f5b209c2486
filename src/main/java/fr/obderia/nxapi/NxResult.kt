package fr.obderia.nxapi

/**
 * The defaults describe a failed call: no item and code 400, so isSuccessful is false until a
 * response is copied in.
 */
data class NxResult<T>(
    var item: T? = null,

    /**
     * http response code
     */
    var httpResponseCode: Int = 400,

    /**
     * http response error
     */
    var httpResponseError: String? = "",

    var headers: Map<String, List<String>>? = null,

    /**
     * Server explainations when the server response isn't ok (between 200 and 299)
     */
     var errorBody: String? = null
){
    /**
     * NxTimestamp from server header (timestamp) or 0 if no timestamp
     */
    val nxTimestamp: Long get() = headers?.get("Nx-Timestamp")?.first()?.toLong() ?: 0L

    /**
     * true if the server response is ok (between 200 and 299) and no nx error code was sent
     */
    val isSuccessful: Boolean get() = (this.httpResponseCode in 200..299) && nxErrorCode == null

    /**
     * Error code from the Nx-Error-Code header, or null
     */
    val nxErrorCode: Long?
        get(){
            // Only the first header value is read. A non-numeric value or an empty list throws,
            // and isSuccessful throws with it.
            return headers?.get("Nx-Error-Code")?.first()?.toLong()
        }

    /**
     * Error message from the Nx-Error header, or null
     */
    val nxErrorMessage: String?
        get(){
            return headers?.get("Nx-Error")?.first()
        }

    val nxError : Pair<Long?,String?> get() = nxErrorCode to nxErrorMessage

}
