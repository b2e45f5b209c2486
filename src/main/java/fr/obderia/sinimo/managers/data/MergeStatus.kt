/*
 * Pairs a NanoHTTPD response status with a path, which defaults to an empty string.
 */
package fr.obderia.sinimo.managers.data

import fi.iki.elonen.NanoHTTPD

class MergeStatus(var status: NanoHTTPD.Response.Status, var path: String = "") {}
