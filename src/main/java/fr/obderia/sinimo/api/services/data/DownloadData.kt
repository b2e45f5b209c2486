package fr.obderia.sinimo.api.services.data

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * @suppress
 * Class to store download data in database
 */
open class DownloadData(@PrimaryKey var id : String = "", var status : Int = 0 ) : RealmObject()
