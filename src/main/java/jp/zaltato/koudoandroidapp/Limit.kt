/*
 * Realm-stored record with a contract number, start and end dates kept both as strings and as Date
 * values, a file name, a display order and a download id. The no-argument constructor gives every
 * field a default value.
 */
package jp.zaltato.koudoandroidapp

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.io.Serializable
import java.util.Date

open class Limit : RealmObject,Serializable{
    var contract_num: String
    var random_string: String
    var start_date: String
    var end_date: String
    var start_date_date: Date
    var end_date_date: Date
    var filename: String
    var date: Date
    var disp_order: Int    //表示順
    var course_to_download_id: String   //どのファイルを取得するか

    @PrimaryKey
    var id: Int

    constructor(){
        contract_num = ""
        random_string = ""
        start_date= ""
        end_date= ""
        start_date_date= Date()
        end_date_date= Date()
        filename=""
        date= Date()
        disp_order= 1
        course_to_download_id=""

        id=1
    }


}
