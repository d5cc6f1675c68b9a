/*
 * Shows the courses whose end date has not yet passed, and opens ButtonListActivity for the tapped
 * course. Each resume opens the default Realm and records every stored course's course_id in
 * tmpcourseid. reloadListView then reopens the Realm, queries Course by end_date_date and hands
 * detached copies to a fresh CourseAdapter bound to listView. A row tap saves the row id under
 * "quickplay" in the DataStore preferences and passes the course's course_id as the "courseid"
 * extra. onPause closes whichever Realm the latest reload opened, and the bottom bar switches to
 * MainActivity or PushActivity.
 */
package jp.zaltato.koudoandroidapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.AdapterView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.course_list.*

class CourseList2Activity : AppCompatActivity() {

    private lateinit var mRealm: Realm
    private val mRealmListener = object : RealmChangeListener<Realm> {
        override fun onChange(element: Realm) {
            reloadListView()
        }
    }

    lateinit var courseRealmResults2: RealmResults<Course>

    // Keyed by Realm id minus one, so the course with id 1 is stored under key 0; entries are
    // overwritten but never removed across resumes.
    var tmpcourseid: MutableMap<Int, String> = mutableMapOf()
    lateinit var courseRealmResults3: RealmResults<Course>

    private lateinit var mCourseAdapter: CourseAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.course_list)

        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        navView.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)
    }

    override fun onResume() {
        super.onResume()

        // This instance is closed and replaced in reloadListView, and mRealmListener is never
        // registered here.
        mRealm = Realm.getDefaultInstance()

        courseRealmResults2 = mRealm.where(Course::class.java).findAll()
        // Covers every Course, including ended ones that the list itself filters out.
        courseRealmResults2.forEach {
            tmpcourseid[it.id - 1] = it.course_id
        }

        reloadListView()
        // Must come after reloadListView, which is what initializes the lateinit mCourseAdapter;
        // swapping the two lines fails on the first resume with an uninitialized property error.
        listView.adapter = mCourseAdapter

        //コースボタンの処理
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            Log.d("UI_PARTS", "クリック " + id.toString())
            val sharedPreferences = getSharedPreferences("DataStore", Context.MODE_PRIVATE)//保存先
            val intent = Intent(getApplicationContext(), ButtonListActivity::class.java)
            // 保存された値を書き込むEditorを作成し、値を保存
            val editor = sharedPreferences.edit()
            // The row id is kept as text in shared preferences, while the course id travels only
            // in the intent.
            editor.putString("quickplay", id.toString())
            var savedCourseId = sharedPreferences.getString("courseid", "")
            editor.apply()
            intent.putExtra("courseid", (mCourseAdapter.getItem(position) as Course).course_id)//コースidをタップした行から取得して、持っていく。
            Log.d("UI_PARTS", "tmpcourseid " + tmpcourseid.toString())
            startActivity(intent)
        }


    }

    // onResume opens the Realm again.
    override fun onPause() {
        super.onPause()
        mRealm.close()
    }

    private fun reloadListView() {
        val word = intent.getStringExtra("word")

        // Closes the instance opened in onResume or by an earlier reload before opening a new one,
        // so repeated reloads do not pile up open references.
        mRealm.close()
        mRealm = Realm.getDefaultInstance()
        // A new adapter is built on every reload and replaces the one listView shows.
        mCourseAdapter = CourseAdapter(this)

        val date1 = Date()
        Log.d("date1", date1.toString())

        //現在日時を取得
        val current = Calendar.getInstance()
        current.time = Date() //Date型を格納
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss") //時分秒を含むフォーマット

        val date = "current: " + sdf.format(current.time)
        println(date)

        //ここに入る日時と同じか後に並んだコースを取得する
        val courseRealmResults = mRealm.where(Course::class.java)
            .greaterThanOrEqualTo("end_date_date", current.time)  //現在日時以降
            .findAll()

        val date5 = "current: " + sdf.format(current.time)
        println(date5)

        Log.d("courseRealmResults", courseRealmResults.toString())

        val formatter: DateFormat = SimpleDateFormat.getDateInstance(
            SimpleDateFormat.LONG,
            Locale.JAPAN
        )
        // copyFromRealm returns detached objects, so the adapter's list stays readable after
        // onPause closes the Realm.
        mCourseAdapter.setCourseList(mRealm.copyFromRealm(courseRealmResults))
        listView.adapter = mCourseAdapter
        mCourseAdapter.notifyDataSetChanged()
    }

    private val onNavigationItemSelectedListener =
        BottomNavigationView.OnNavigationItemSelectedListener {

            when (it.itemId) {
                R.id.navigation_dashboard -> {
                    // Returning true lets the bar show this item as selected without starting
                    // anything.
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_home -> {
                    val intent = Intent(getApplicationContext(), MainActivity::class.java)

                    intent.flags =
                        Intent.FLAG_ACTIVITY_CLEAR_TOP

                    // With CLEAR_TOP plus SINGLE_TOP an existing MainActivity instance is reused
                    // and gets the "mode" extra through onNewIntent, while activities above it are
                    // finished.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    intent.putExtra("mode", "finish")

                    startActivity(intent)
                }
                R.id.navigation_notifications -> {
                    val intent = Intent(getApplicationContext(), PushActivity::class.java)
                    intent.flags =
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                }
            }
            // Home, notifications and any other item fall through to false, so the bar does not
            // move its selection to them.
            false
        }
}
