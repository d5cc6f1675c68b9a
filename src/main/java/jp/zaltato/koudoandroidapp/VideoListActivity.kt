/*
 * Shows the lessons (Category rows) of the course whose id is saved under "quickplay" in the
 * "DataStore" preferences, and lets the user open or delete them. onResume sets the list's tap and
 * long-press handlers and then calls reloadListView, which queries Realm for that course and its
 * categories and gives detached copies to a new CategoryAdapter. A tap saves the lesson id to
 * preferences and opens MatchListActivity. A confirmed long-press deletes the lesson's video file
 * and its Limit record, then reloads the list. The first reload opens the single Realm instance,
 * and onDestroy closes it.
 */
package jp.zaltato.koudoandroidapp

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomnavigation.BottomNavigationView

import io.realm.Realm
import io.realm.RealmChangeListener

import java.io.File
import java.util.Date

class VideoListActivity : AppCompatActivity() {
    private lateinit var mCategoryAdapter: CategoryAdapter
    private lateinit var mRealm : Realm
    private val mRealmListener = object : RealmChangeListener<Realm> {
        override fun onChange(element: Realm) {
            reloadListView()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_list)

        val nav_view:BottomNavigationView = findViewById(R.id.nav_view)
        nav_view.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)
        nav_view.setSelectedItemId(R.id.navigation_dashboard); //NavigationViewの初期

    }
    /**
     * Returning true marks the tapped tab as selected. The home and notifications branches fall
     * through to false, so the dashboard tab stays highlighted while the other screen starts.
     */
    private val onNavigationItemSelectedListener = object: BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_dashboard -> {

                    return true
                }
                R.id.navigation_home -> {
                    val intent = Intent(applicationContext, MainActivity::class.java)
                    // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task is
                    // brought back with the screens above it cleared, and it receives this intent
                    // and its "mode" extra instead of a new instance being made.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    intent.putExtra("mode", "finish")
                    startActivity(intent)

                }
                R.id.navigation_notifications -> {
                    val intent = Intent(applicationContext, PushActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)


                }
            }
            return false
        }
    }




    override fun onResume() {
        super.onResume()
        val pref = getSharedPreferences("DataStore", Context.MODE_PRIVATE)

        val value1 = pref.getString("quickplay", "")
        Log.d("valuevalue", value1)
        // This adapter is soon replaced, because reloadListView at the end of onResume builds and
        // attaches its own.
        mCategoryAdapter = CategoryAdapter(this)

        val listViewList = findViewById(R.id.listView) as ListView
        listViewList.adapter = mCategoryAdapter

        (findViewById(R.id.listView) as ListView).setOnItemClickListener(object : android.widget.AdapterView.OnItemClickListener {
            override fun onItemClick(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                Log.d("UI_PARTS", "クリック " + id)
                var pref = getSharedPreferences("DataStore", Context.MODE_PRIVATE)

                var intent = Intent(applicationContext, MatchListActivity::class.java)
                val editor = pref.edit()
                // The player reads the tapped lesson from "quickplay2"; "quickplay" keeps the course.
                editor.putString("quickplay2", (parent!!.getItemAtPosition(position) as Category).course_to_download_id)
                editor.apply()

                // The adapter's row id goes along as an extra, while the lesson id goes through
                // preferences.
                intent.putExtra("tapid1", id)

                startActivity(intent)
            }
        })
        (findViewById(R.id.listView) as ListView).setOnItemLongClickListener(object : AdapterView.OnItemLongClickListener {

            // 項目クリック処理
            override fun onItemLongClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long):Boolean {
                Log.d("番号", id.toString())
                Log.d("ポジション", position.toString())

                val alertDialogBuilder = AlertDialog.Builder(this@VideoListActivity)
                //ダイアログの設定
                alertDialogBuilder.setMessage("削除しますか？")
                // On OK, the matching Limit is removed in one write transaction. If no Limit has
                // that lesson id, nothing is deleted, but the list still reloads and the toast
                // still shows.
                alertDialogBuilder.setPositiveButton("OK", DialogInterface.OnClickListener { _, _ ->
                    // The Limit of the tapped row's lesson: onWriteFile saves it under the lesson id.
                    val book = mRealm.where(Limit::class.java).equalTo("course_to_download_id",(parent!!.getItemAtPosition(position) as Category).course_to_download_id).findFirst()

                    mRealm.executeTransaction(object : Realm.Transaction {
                        override fun execute(realm: Realm) {
                            Log.d("daimei", book?.id.toString())
                            if(book != null ){
                                book.id
                                // The video is removed from its course folder before the Realm
                                // record, since the folder and filename are read from that record.
                                File(videoStoreFolder + book.contract_num, book.filename).delete()
                                book.deleteFromRealm()}
                            reloadListView()

                        }
                    })


                    Toast.makeText(this@VideoListActivity,"削除しました", Toast.LENGTH_SHORT).show()
                })
                alertDialogBuilder.setNegativeButton("キャンセル", null)
                    .setCancelable(true) // 背景タップ時のダイアログキャンセルを可能にする

                alertDialogBuilder.show()

                // Returning true consumes the long press, so the tap handler does not also run for
                // it.
                return true

            }

        })



        reloadListView()

    }

    override fun onDestroy() {
        super.onDestroy()
        mRealm.close()
    }

    fun reloadListView() {
        val pref = getSharedPreferences("DataStore", Context.MODE_PRIVATE)

        val quickplay = pref.getString("quickplay", "")
        mCategoryAdapter = CategoryAdapter(this)
        //Realm
        val myDate = Date()

            // The date is only logged and does not affect the query.
            Log.d("date1", myDate.toString())


        // One Realm instance serves every reload until the screen is destroyed; the delete's
        // transaction reloads through it too.
        if (!::mRealm.isInitialized) mRealm = Realm.getDefaultInstance()
        // "quickplay" must hold an integer Course id. An empty or non-numeric value makes toInt
        // throw, and a missing course makes quick!! throw. For example, "3" finds the Course with
        // id 3, and its course_id, such as 12, selects every Category with course_id 12.
        val quick = mRealm.where(Course::class.java).equalTo("id",quickplay!!.toInt()).findFirst()
        val categoryRealmResults = mRealm.where(Category::class.java).equalTo("course_id",quick!!.course_id).findAll()
        Log.d("limitRealmResults", quick.toString())
        // copyFromRealm returns unmanaged copies, so the adapter's list does not follow later
        // Realm changes. Each change needs another reload, as the delete path does.
        mCategoryAdapter.setCategoryList(mRealm.copyFromRealm(categoryRealmResults))

        Log.d("mRealm.copyFrom(limit",mRealm.copyFromRealm(categoryRealmResults).toString())

        //listView
        val listViewList = findViewById(R.id.listView) as ListView
        listViewList.adapter = mCategoryAdapter
        // Tells the list to redraw from the category list just set on the adapter.
        mCategoryAdapter.notifyDataSetChanged()


    }

}
