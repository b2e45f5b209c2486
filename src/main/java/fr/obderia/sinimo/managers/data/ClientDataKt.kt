/*
 * Converts ClientData to RealmClientData and RealmClientData to ApiClientData, copying id, json,
 * deleted and change_dt in that order.
 */
@file:JvmName("ClientDataKt")

package fr.obderia.sinimo.managers.data

import fr.obderia.sinimo.api.apidata.ApiClientData

fun ClientData.toRealmObject(): RealmClientData {
    return RealmClientData(id, json, deleted, change_dt)
}

fun RealmClientData.toApiClientData(): ApiClientData {
    return ApiClientData(id, json, deleted, change_dt)
}
