/*
 * Gives a list of form records its own class, so deserializers can see the element type despite
 * generic erasure.
 */
package fr.obderia.sinimo.api.apidata

import java.io.Serializable
import java.util.ArrayList

class ApiForms : ArrayList<ApiForm>(), Serializable
