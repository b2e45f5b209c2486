/*
 * Response holder whose defaults describe a success: code 200, with empty error and data.
 */
package fr.obderia.sinimo.managers.data

open class StandardResponse(var success: Boolean = true,
                            var code: Int = 200,
                            var error: String = "",
                            var data: String = "")
