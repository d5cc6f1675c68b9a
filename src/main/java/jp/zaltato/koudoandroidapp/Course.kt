/*
 * Realm model for one course row, keyed by an integer id that defaults to 1.
 */
package jp.zaltato.koudoandroidapp

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.io.Serializable
import java.util.Date

open class Course : RealmObject(), Serializable {
    @PrimaryKey
    var id : Int = 1
    var course_name : String = ""
    var start_date : String = ""
    var end_date : String = ""
    /**
     * Starts as the moment the object is constructed; CourseList2Activity lists only courses whose
     * value is at or after the current time, while start_date and end_date stay as text.
     */
    var end_date_date : Date? = Date()
    var course_id : String = ""
}
