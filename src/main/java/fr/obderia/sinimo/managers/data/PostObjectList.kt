/*
 * Typed list of ClientData entries: a plain ArrayList with nothing added.
 */
package fr.obderia.sinimo.managers.data

class PostObjectList : ArrayList<ClientData>()
