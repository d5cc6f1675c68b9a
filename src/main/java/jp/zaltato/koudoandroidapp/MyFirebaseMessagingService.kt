/*
 * Receives Firebase Cloud Messaging tokens and messages. Each data message is saved as a new Task
 * row in the default Realm, with custom_title and custom_body as its title and contents and the
 * current time as its date. Notification payloads are only logged. Each message opens two Realm
 * instances: one to read the current ids and one to write, and both are closed before the method
 * returns. The private notification builder opens MainActivity when its notification is tapped.
 */
package jp.zaltato.koudoandroidapp

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.realm.Realm
import io.realm.RealmChangeListener
import java.util.Date

//メッセージの受信に使用するクラス
//MyFirebaseMessagingServiceはFireBaseMessagingServiceを継承

class MyFirebaseMessagingService : FirebaseMessagingService() {
  private lateinit var mRealm: Realm

  //トークンを受け取った際に呼ばれる
  override fun onNewToken(token: String) {
    Log.d("token", token.toString())
    Log.i("FIREBASE", "[SERVICE] Token = " + token)
  }

  private val mRealmListener = object : RealmChangeListener<Realm> {
    override fun onChange(element: Realm) {
    }
  }

  //メッセージを受け取った際に呼ばれる
  override fun onMessageReceived(remoteMessage: RemoteMessage) {

    // Realmのデフォルト設定内容でRealmインスタンスを作成
    val realm = Realm.getDefaultInstance()

    Log.d(ContentValues.TAG, "From: " + remoteMessage.from!!)
    //Notification 部分に内容がある場合はログに出す
    if (remoteMessage.notification != null) {
      Log.d(ContentValues.TAG, "Notification Message")
      // A notification without a title or body logs "null" for it.
      val title = remoteMessage.notification!!.title
      Log.d(ContentValues.TAG, "Notification Message Title: " + title)
      val body = remoteMessage.notification!!.body
      Log.d(ContentValues.TAG, "Notification Message Body: " + body) //body messageの本文

    }
    if (remoteMessage.data != null) {
      Log.d(ContentValues.TAG, "Data Message")

      // The data map carries the stored fields under the keys custom_title and custom_body. A
      // message without them still reaches the id calculation below.
      val binder: Map<String, String> = remoteMessage.data
      Log.d("dbdb", binder["custom_title"].toString())

      val title2: String? = binder["custom_title"]
      val contents2: String? = binder["custom_body"]


      var _task = Task()
      mRealm = Realm.getDefaultInstance()

      val taskRealmResults = realm.where(Task::class.java).findAll()
      var identifier: Int

      // The next id is one above the largest stored id, or 0 for an empty table. For example,
      // stored ids 0, 1 and 4 give 5, so copyToRealmOrUpdate adds a new row instead of overwriting
      // one.
      identifier = if (taskRealmResults.max("id") != null) {
        taskRealmResults.max("id")!!.toInt() + 1
      } else {
        0
      }




      _task.id = identifier
      // A missing custom_body is saved as empty contents; only the title is checked before saving.
      _task.title = title2.toString()
      _task.contents = contents2 ?: ""
      _task.date = Date()

      // Only a message with a custom_title is written. Realm writes must happen inside a
      // transaction on the instance that commits them.
      if (title2 != null) {
        mRealm.beginTransaction()
        mRealm.copyToRealmOrUpdate(_task)
        mRealm.commitTransaction()
      }
      // This instance was opened for this one message, so it is closed here, after the optional
      // write.
      mRealm.close()

    }
    realm.close()
  }

  //内部で用いる通知メソッド
  private fun sendNotification(title: String, messageBody: String) {

    //アプリを開くためのインテント
    val intent = Intent(this, MainActivity::class.java)
    // FLAG_ACTIVITY_CLEAR_TOP reuses a MainActivity that is already in the task and removes any
    // activities above it.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    // FLAG_ONE_SHOT lets the pending intent be sent only once.
    val pendingIntent = PendingIntent.getActivity(
      this, 0 /* Request code */, intent,
      PendingIntent.FLAG_ONE_SHOT
    )
    Log.d("send", "awnd")
    //通知音指定
    val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

    //通知の細かい内容を装飾する
    val notificationBuilder = NotificationCompat.Builder(this)
      .setSmallIcon(R.drawable.qqq)
      .setContentTitle(title)
      .setContentText(messageBody)
      .setSound(defaultSoundUri)
    Log.d("sendaaa", "awnd")
    // Each notification is posted with the fixed id 1, so a new one replaces the previous one.
    val notificationManager =
      getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    //通知の表示
    notificationManager.notify(1 /* ID of notification */, notificationBuilder.build())

  }
}
