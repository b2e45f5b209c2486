@file:JvmName("UserModelKt")

package fr.obderia.sinimo.managers.data

import fr.obderia.sinimo.managers.UserManager

fun UserModel.toUserWebModel(): UserWebModel {
    // Arguments are positional, so they must follow UserWebModel's parameter order; the token
    // comes from UserManager.getJWT() at call time, not from this model.
    return UserWebModel(this.id,
        this.clientId,
        this.login,
        this.firstName,
        this.lastName,
        this.accessLevel,
        this.owner,
        this.changeDt,
        this.deleted,
        this.phoneNumber,
        this.civility,
        this.rsacNumber,
        this.canConnect,
        this.title,
        this.credits,
        UserManager.getJWT())
}
