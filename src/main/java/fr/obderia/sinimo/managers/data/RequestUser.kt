package fr.obderia.sinimo.managers.data

import java.io.Serializable

// Used to identify a user for a request
class RequestUser (var jwt: String = "",
                   var email: String = ""): Serializable
