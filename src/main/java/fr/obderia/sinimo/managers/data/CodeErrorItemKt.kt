/*
 * Turns a nullable pair into a CodeErrorItem, so (null, null) gives (400, "unknown error").
 */
@file:JvmName("CodeErrorItemKt")

package fr.obderia.sinimo.managers.data

fun Pair<Long?, String?>.toCodeErrorItem(): CodeErrorItem{
    return CodeErrorItem(first ?: 400L, second ?: "unknown error")
}
