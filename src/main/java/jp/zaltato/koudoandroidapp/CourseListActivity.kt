/*
 * Shows every stored Course record in a list and opens the video list for the one tapped. Each
 * resume runs reloadListView, which opens a fresh default Realm into mRealm, copies all Course
 * rows out of it into a new CourseAdapter and attaches that adapter to the list. onPause closes
 * that Realm, so opening and closing follow the resume and pause cycle. The tap handler queries
 * that open Realm again, saves the tapped id under "quickplay" in the "DataStore" preferences and
 * passes the course's course_id as "tapcourseid". The bottom bar keeps the dashboard entry current
 * and sends the other two entries to MainActivity or PushActivity.
 */
package jp.zaltato.koudoandroidapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.realm.Realm
import io.realm.RealmChangeListener
import java.util.Date

class CourseListActivity : AppCompatActivity() {
    private lateinit var mCourseAdapter: CourseAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.course_list)
        //ボトムナビゲーションリスナー
        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        navView.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)

        // Setting the selected item in code also runs the listener, which returns true for the
        // dashboard entry, so that entry shows as selected.
        navView.selectedItemId = R.id.navigation_dashboard
    }
    override fun onResume() {
        super.onResume()
        // This must come before the adapter is read below, because reloadListView is what sets
        // both mCourseAdapter and mRealm, and reading either lateinit field first would throw.
        reloadListView()
        val listView = findViewById<ListView>(R.id.listView)
        listView.adapter = mCourseAdapter
        findViewById<ListView>(R.id.listView).setOnItemClickListener{
                _,_,position,id ->  //IDがクリックされた
            Log.d("UI_PARTS", "クリック ${id}")
            val pref = this.getSharedPreferences("DataStore", Context.MODE_PRIVATE)
            val intent: Intent = Intent(applicationContext, VideoListActivity::class.java)
            val editor = pref.edit()
            // The row id is stored as text; for example, id 3 is saved as "3".
            editor.putString("quickplay", "${id}")
            editor.apply()
            // Course rows are matched by their "id" field against the tapped row's id.
            val courseRealmResults = mRealm.where(Course::class.java).equalTo("id",id).findAll()
            // The first matching Course is used both for the log and for the extra sent to
            // VideoListActivity.
            Log.d("courseRealmResults",courseRealmResults[0]!!.course_id)
            intent.putExtra("tapcourseid",courseRealmResults[0]!!.course_id)
            startActivity(intent)
        }
    }
    /**
     * Home and notifications return false, so the dashboard entry stays highlighted while the
     * other screen opens; only the dashboard entry returns true.
     */
    private val onNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener{ item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                val intent: Intent = Intent(applicationContext, MainActivity::class.java)
                // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity forward
                // instead of stacking a new one, and the "finish" extra goes along with it.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.putExtra("mode","finish")
                startActivity(intent)
                return@OnNavigationItemSelectedListener false
            }
            R.id.navigation_dashboard -> {
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_notifications -> {
                val intent: Intent = Intent(applicationContext, PushActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
                return@OnNavigationItemSelectedListener false
            }
        }
        false
    }
    private lateinit var mRealm: Realm
    private val mRealmListener = RealmChangeListener<Realm> {
        reloadListView()
    }

    // reloadListView opens the Realm again on resume.
    override fun onPause() {
        super.onPause()
        mRealm.close()
    }

    private fun reloadListView() {
        intent.getStringExtra("word")
        //Realmデータベース読み込み
        mRealm = Realm.getDefaultInstance()
        mCourseAdapter = CourseAdapter(this)
        val date1 = Date()
        Log.d("date1",date1.toString())
        val courseRealmResults = mRealm.where(Course::class.java).findAll()

        Log.d("courseRealmResults", courseRealmResults.toString())


        // copyFromRealm hands the adapter detached objects, so its rows stay readable after
        // onPause closes the Realm.
        val courseList = mRealm.copyFromRealm(courseRealmResults)
        mCourseAdapter.setCourseList(courseList)

        //Listviewの取得
        val listView = findViewById<ListView>(R.id.listView)

        //ListviewにAdaptor設定
        listView.adapter = mCourseAdapter
        // A new adapter is built on every call, so this refresh applies to that fresh instance.
        mCourseAdapter.notifyDataSetChanged()

    }
}
