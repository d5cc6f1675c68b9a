/*
 * Lists the stored Task records, newest first, and clears every notification this app has posted
 * each time the screen opens or resumes. A change listener on the default Realm rebuilds the list
 * whenever the Realm commits a change, such as a Task saved by the messaging service. The bottom
 * navigation keeps the notifications tab selected. Its other tabs start the home screen or the
 * course list. The Realm opened in onCreate stays open for the activity's whole lifetime and is
 * closed in onDestroy.
 */
package jp.zaltato.koudoandroidapp

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.Sort
import kotlinx.android.synthetic.main.activity_push.*

class PushActivity : AppCompatActivity() {
  private lateinit var mRealm: Realm

  // The listener fires after any commit to this Realm instance, not only Task changes, and each
  // time re-queries and redraws the whole list.
  private val mRealmListener =
    RealmChangeListener<Realm> { element -> reloadListView() }

  private lateinit var mTaskAdapter: TaskAdapter




  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_push)

    //通知をすべてクリアする
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.cancel(-1)
    // cancelAll removes every notification this app has posted, including any left by the
    // messaging service.
    nm.cancelAll()



    //通知タブを選択状態にする
    val navView2: BottomNavigationView = findViewById(R.id.nav_view)
    // The listener is attached before the selection is set so that the selection below goes
    // through it and is accepted.
    navView2.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)
    navView2.selectedItemId = R.id.navigation_notifications



    val task = Task()

    // DBの初期設定
    // Realmの設定
    mRealm = Realm.getDefaultInstance()
    mRealm.addChangeListener(mRealmListener)
    val taskRealmResults = mRealm.where(Task::class.java).findAll()

    // ListViewの準備
    mTaskAdapter = TaskAdapter(this)
    var taskList: MutableList<Task>
    // copyFromRealm returns detached copies that the adapter can keep independently of this Realm.
    // This first list is unsorted and is replaced by the sorted one at the end of onCreate.
    taskList = mRealm.copyFromRealm(taskRealmResults)

    mTaskAdapter.setTaskList(taskList)
    listView.adapter = mTaskAdapter

    Log.d("DB: ", taskRealmResults.toString())

    listView.adapter = mTaskAdapter

    // ListViewをタップしたときの処理
    listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
      Log.d("UI_PARTS", "クリック $position")
    }
    reloadListView()


  }

  // Closing the Realm also removes its change listener.
  override fun onDestroy() {
    super.onDestroy()
    mRealm.close()
  }
  override fun onResume() {
    super.onResume()

    //通知タブを選択状態にする
    val navView2: BottomNavigationView = findViewById(R.id.nav_view)
    navView2.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)
    navView2.selectedItemId = R.id.navigation_notifications

    //通知をすべてクリアする
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.cancel(-1)
    nm.cancelAll()

    // A launch intent with the extra mode set to finish makes this activity close itself as soon
    // as it resumes.
    if(intent.getStringExtra("mode") == "finish"){
      intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
      finish()

    }


  }
  // The home and course-list items return false, so the notifications item stays highlighted while
  // the other activity starts. Only the notifications item returns true.
  private val onNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->

    when (item.itemId) {

      R.id.navigation_home -> {
        val intent = Intent(applicationContext, MainActivity::class.java)
        intent.flags =  Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent)
        return@OnNavigationItemSelectedListener false
      }

      R.id.navigation_dashboard -> {
        //コースリストに移動
        val intent = Intent(applicationContext, CourseList2Activity::class.java)
        startActivity(intent)
        return@OnNavigationItemSelectedListener false
      }
      R.id.navigation_notifications -> {
        return@OnNavigationItemSelectedListener true
      }
    }
    false
  }

  // Re-reads every Task sorted by date, newest first, and gives the adapter detached copies. It
  // then tells the adapter the data changed so the rows are redrawn.
  private fun reloadListView() {
    //リストビューに情報追加
    //タスクを日付の降順でデータベースから取得する
    val taskRealmResults = mRealm.where(Task::class.java).findAll().sort("date", Sort.DESCENDING)
    Log.d("データ", taskRealmResults.toString())


    // 上記の結果を、TaskList としてセットする
    val listView = findViewById<ListView>(R.id.listView)

    mTaskAdapter.setTaskList(mRealm.copyFromRealm(taskRealmResults))

    // TaskのListView用のアダプタに渡す
    listView.adapter = mTaskAdapter

    // 表示を更新するために、アダプターにデータが変更されたことを知らせる
    mTaskAdapter.notifyDataSetChanged()



  }


}
