/*
 * Realm model for one stored category row, keyed by an integer id that defaults to 1; every other
 * field, dates included, is kept as text defaulting to empty.
 */
package jp.zaltato.koudoandroidapp

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.io.Serializable

open class Category : RealmObject(), Serializable {
    @PrimaryKey
    var id : Int = 1
    var title : String = ""
    var course_title : String = ""
    var its_id : String = ""
    var start_date : String = ""
    var end_date : String = ""
    var random_string : String = ""
    var course_to_download_id : String = ""
    var disp_order : String = ""
    var download_url : String = ""
    var course_id : String = ""
}
