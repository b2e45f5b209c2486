/*
 * Typed list of strings: a plain ArrayList with nothing added.
 */
package fr.obderia.sinimo.managers.data

class StringList : ArrayList<String>()
