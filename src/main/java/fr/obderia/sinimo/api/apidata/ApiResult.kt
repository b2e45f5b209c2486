/*
 * Pairs a wrapped result with two row counts, the total and the returned size.
 */
package fr.obderia.sinimo.api.apidata

import fr.obderia.nxapi.NxResult

data class ApiResult<T>(
    val totalRows: Int = 0,
    val resultSize: Int = 0,
    val nxResult: NxResult<T>
)
