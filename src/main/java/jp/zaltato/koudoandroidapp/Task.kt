/*
 * Realm model for one received message: title, contents, receipt date and an integer id serving as
 * primary key.
 */
package jp.zaltato.koudoandroidapp

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.io.Serializable
import java.util.Date

//CMSのタスクレコードを保存するためのRealmを作成
open class Task: RealmObject(), Serializable {

    var title: String = ""
    var contents: String = ""
    var date: Date = Date()

    // id をプライマリーキーとして設定
    @PrimaryKey
    var id: Int = 0


}
