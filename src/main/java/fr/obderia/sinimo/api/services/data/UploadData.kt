package fr.obderia.sinimo.api.services.data

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * @suppress
 * Class saving upload data in database
 */
open class UploadData(@PrimaryKey var id : String = "", var path : String = "",
                      var fileName : String = "", var status : Int = 0) : RealmObject()
