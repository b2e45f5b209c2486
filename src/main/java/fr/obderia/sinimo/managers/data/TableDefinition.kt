/*
 * Realm record keyed uniquely by table name, holding that table's list of index strings.
 */
package fr.obderia.sinimo.managers.data

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class TableDefinition(
    @PrimaryKey
    var table: String = "",
    var indexes: RealmList<String> = RealmList()
) : RealmObject()
