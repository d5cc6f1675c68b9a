/*
 * Realm model for one chapter row with an integer primary key defaulting to 1; start_time and
 * every other field are plain strings.
 */
package jp.zaltato.koudoandroidapp

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.io.Serializable

open class Chapter : RealmObject(), Serializable {
    @PrimaryKey
    var id : Int = 1
    var section_id : String = ""
    var section_name : String = ""
    var start_time : String = ""
    var disp_order : String = ""
    var course_to_download_id : String = ""
    var course_id : String = ""
}
