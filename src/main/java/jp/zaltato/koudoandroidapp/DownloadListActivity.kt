/*
 * Shows the stored Course records twice: listView uses a CourseAdapter and listView2 shows plain
 * names through an ArrayAdapter, both filled from one Realm query in onCreate. The default Realm
 * is opened in onCreate and kept open until onDestroy, so the query results used later by the
 * listView2 tap handler are still readable. Tapping a name stores that course's id under
 * "quickplay" in the "DataStore" preferences and opens VideoListActivity with the same id as
 * "word". onResume keeps the dashboard entry selected and closes the screen when it was started
 * with the mode "finish".
 */
package jp.zaltato.koudoandroidapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.realm.Realm
import io.realm.RealmChangeListener

class DownloadListActivity : AppCompatActivity() {
    private lateinit var mCourseAdapter: CourseAdapter
    private lateinit var mRealm: Realm
    private val mRealmListener = RealmChangeListener<Realm> {

    }
    var limitList: MutableList<Limit> = mutableListOf()

    var tmp2 = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download_list)
        var navview = findViewById<BottomNavigationView>(R.id.nav_view)
        navview.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)

        navview.selectedItemId = R.id.navigation_dashboard


        var pref = this.getSharedPreferences("DataStore", Context.MODE_PRIVATE)
        var tmpList = mutableListOf<String>()

        var limit
                = Limit()

        //Realmデータベース読み込み
        mRealm = Realm.getDefaultInstance()
        mRealm.addChangeListener(mRealmListener)
        val courseRealmResults = mRealm.where(Course::class.java).findAll()

        if (courseRealmResults != null){
            for (db in courseRealmResults){
                // Every double quote is removed from the name before display. tmpList is filled in
                // query order, so a position in listView2 is also the matching index in
                // courseRealmResults.
                tmpList.add(db.course_name.replace("\"", ""))
                // After the loop, tmp2 holds the id of the last Course in query order, or stays 0
                // when there are none.
                tmp2 = db.id
            }
        }

        mCourseAdapter = CourseAdapter(this)

        // copyFromRealm gives the adapter detached copies, so its rows do not change when the
        // Realm changes.
        mCourseAdapter.setCourseList(mRealm.copyFromRealm(courseRealmResults))

        var listView: ListView = findViewById<ListView>(R.id.listView)

        listView.adapter = mCourseAdapter
        //Listviewの取得
        listView = findViewById<ListView>(R.id.listView)

        //ListviewにAdaptor設定
        listView.adapter = mCourseAdapter

        //アイテムをタップすると
        findViewById<ListView>(R.id.listView).setOnItemClickListener{
            _,_, position, id ->  //IDがクリックされた
            Log.d("UI_PARTS", "クリック ${position}")

        }
        // reloadListView runs the query again and resets the adapter's list, so it needs mRealm
        // and mCourseAdapter to be set first, which the lines above do.
        reloadListView()
        var courseNameAdapter
                = ArrayAdapter(this, android.R.layout.simple_list_item_1, tmpList)
        var str = pref.getString("storedVideo", "")

        val listView2 = findViewById<ListView>(R.id.listView2)
        listView2.adapter = courseNameAdapter

        listView2.setOnItemClickListener{
                parent, view,position,id ->  //IDがクリックされた
            Log.d("position",position.toString())
            Log.d("parent", parent.toString())
            var tmp = tmpList[position]
            // Only the first six characters are kept, so "Biology101" becomes "Biolog"; the result
            // is only logged.
            var fullname = tmp.take(6)
            Log.d("data111",fullname)
            val intent = Intent(applicationContext, VideoListActivity::class.java)
            // VideoListActivity reads the course from "quickplay": the tapped row's Course.id.
            pref.edit().putString("quickplay", courseRealmResults[position]!!.id.toString()).apply()
            intent.putExtra("word",courseRealmResults[position]!!.id)
            startActivity(intent)
        }

    }

    override fun onResume() {
        super.onResume()
        var bottomBar = findViewById<BottomNavigationView>(R.id.nav_view)
        // Reselecting the dashboard entry on each resume runs the listener, which returns true for
        // it.
        bottomBar.selectedItemId = R.id.navigation_dashboard
        // A "finish" mode extra closes this screen as soon as it resumes.
        if(intent.getStringExtra("mode")=="finish"){
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            finish()
        }
        }

    // Closing the Realm also removes its change listener.
    override fun onDestroy() {
        super.onDestroy()
        mRealm.close()
    }

    private val onNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                // Home just closes this activity, revealing whatever lies beneath it in the back
                // stack.
                finish()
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

    /**
     * This reuses the Realm opened in onCreate instead of opening a new one, so it is only valid
     * between onCreate and onDestroy.
     */
    private fun reloadListView() {
        //Realmデータベース読み込み
        val courseRealmResults = mRealm.where(Course::class.java).findAll()
        Log.d("データ", courseRealmResults.toString())
        val courseList = mRealm.copyFromRealm(courseRealmResults)
        mCourseAdapter.setCourseList(courseList)

        //Listviewの取得
        val listView = findViewById<ListView>(R.id.listView)

        //ListviewにAdaptor設定
        listView.adapter = mCourseAdapter
        mCourseAdapter.notifyDataSetChanged()

    }


}
