/*
 * Initializes Realm at application start, before any component opens an instance.
 */
package jp.zaltato.koudoandroidapp

import android.app.Application
import io.realm.Realm

//タスク保存のための処理
class TaskApp : Application() {
    override fun onCreate() {
        super.onCreate()

        Realm.init(this)
    }
}
