package fr.obderia.sinimo.managers.data

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/*
  Realm model with 'id' as primary key
 */
open class UserModel(
    @PrimaryKey
    var id: Int = -1,
    var clientId: Int? = -1,
    var login: String? = "",
    var firstName: String? = "",
    var lastName: String? = "",
    var accessLevel: Int? = 0,
    var owner: Boolean? = false,
    var changeDt: String? = null,
    var deleted: Boolean = false,
    var phoneNumber: String? = "",
    var civility: String? = "",
    var rsacNumber: String? = "",
    var canConnect: Boolean? = false,
    var title: String? = "",
    var credits: Int? = 0
) : RealmObject()
