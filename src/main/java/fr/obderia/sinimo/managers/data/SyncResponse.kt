package fr.obderia.sinimo.managers.data

/**
 * Use this class when receiving a response from a synchronization request.
 *
 * @property tag: tag to identify synchronization request.
 */
class SyncResponse(var tag: String = "",
                   success: Boolean = true,
                   code: Int = 200,
                   error: String = "",
                   data: String = "") : StandardResponse(success, code, error, data) {}
