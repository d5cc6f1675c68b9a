/*
 * Shows a course's lessons as a list and opens a lesson only when its video is already stored on
 * the device. onCreate first starts AsyncFileWriteTask2 to fetch and unpack the course zip when
 * the course's img folder is missing or holds only .zip files. It then reads the course id stored
 * under "quickplay" in the DataStore preferences, finds that Course in Realm, and fills
 * MyArrayAdapter and maps keyed by row position from the course's Category rows. A tap saves the
 * row's download id as "quickplay2" and starts MatchListActivity if
 * <files>/<course_id>/<title>.mp4 exists.
 */
package jp.zaltato.koudoandroidapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

import io.realm.Realm

import java.io.File

import kotlin.math.absoluteValue

class ButtonListActivity : AppCompatActivity() {

    private lateinit var mRealm: Realm

    /**
     * Keyed by row index in insertion order, so the position from a tap finds the same row the
     * adapter shows.
     */
    var tmpArray = mutableMapOf<Int,String>()

    /**
     * Download ids in row order; this same list object is passed into every ListItem.
     */
    var tmpArray2 = mutableListOf<String>()
    var tmpArray4 = mutableMapOf<Int,String>()
    var tmpArray3 = mutableMapOf<Int,String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.button_main)



        // courseid comes from the launching Intent; if it is absent, the text "null" ends up in
        // the paths and the URL.
        val courseid = intent.getStringExtra("courseid")
        val path2 ="/data/data/jp.zaltato.koudoandroidapp/files/${courseid}/img"
         var file2 = File(path2);
        // The zip is fetched when img is missing or holds only files ending in .zip, such as an
        // archive that was never unpacked; all returns true on an empty array, so an empty img
        // folder also triggers it.
        if (!file2.exists()) {
            //ダウンロード
            val module : String ="api/zip/${courseid}"
            var url = "https://learning.example/$module";
            val task = AsyncFileWriteTask2(applicationContext)
            Log.d("通信成功！2",module)
            // The URL contains "zip", so the zip branch of doInBackground runs whenever courseid
            // is non-empty.
            task.execute(url,"${courseid}.zip",courseid);

        }else{
            //ダウンロード済み
            val fileList = file2.listFiles()
            //zip以外のファイルがひとつもなかったらダウンロード
            if(fileList.all { it.name.endsWith(".zip") }){
                //ダウンロード
                val module : String ="api/zip/${courseid}"
                var url = "https://learning.example/$module";
                val task = AsyncFileWriteTask2(applicationContext)
                Log.d("通信成功！2",module)
                task.execute(url,"${courseid}.zip",courseid);
            }
        }
        val pref = getSharedPreferences("DataStore", Context.MODE_PRIVATE)
        var courseid2 = pref.getString("courseid","")

        val sharedPref = getSharedPreferences("DataStore", Context.MODE_PRIVATE)
        val login_id = sharedPref.getString("login_id", "")

        val adapter2 = MyArrayAdapter(this@ButtonListActivity, 0, login_id!!)

//クイックプレイ用


        val quickplay = sharedPref.getString("quickplay", "")

        mRealm = Realm.getDefaultInstance()
        // quickplay must hold an integer string: the empty default makes toInt throw, and a
        // missing Course makes coursemodel!! throw.
        val coursemodel = mRealm.where(Course::class.java).equalTo("id",quickplay!!.toInt()).findFirst()

        // Categories are matched on the course's course_id field, not on the id used in the lookup
        // above.
        var quickplayRealm = mRealm.where(Category::class.java).equalTo("course_id",coursemodel!!.course_id).findAll()

        var int : Int =0

        // Each category adds one adapter row and one entry under the same index in each map; for
        // example, the third category goes to index 2.
        for(i in quickplayRealm)
        {

            tmpArray2.add(i.course_to_download_id)
            adapter2.add(ListItem(i.title, i.course_to_download_id, i.download_url, i.course_id,tmpArray2,i.end_date))//レッスン
            tmpArray.put(int,i.course_to_download_id)
            tmpArray3.put(int,i.course_id)
            tmpArray4.put(int,i.title)
            int = int +1
            Log.d("tmpArrayBefore", tmpArray.toString())


        }

    val list1 = findViewById<ListView>(R.id.listView)


    list1.adapter = adapter2

        list1.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            /**
             * @param parent タップ位置の親
             * @param view タップ位置のView
             * @param position 位置の位置
             * @param id 行単位での順番
             */
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                Log.d("UI_PARTS", "クリック " + id)
                Log.d("UI_PARTS", "position クリック " + position)
                Log.d("tmpArray", tmpArray.toString())

                val text: String = tmpArray2[position]
                Log.d("tmpArray2[position]", tmpArray2[position].toString())

                val sharedPref = getSharedPreferences("DataStore",Context.MODE_PRIVATE)
                val intent = Intent(applicationContext, MatchListActivity::class.java)
                val editor = sharedPref.edit()
                // The preference holds the download id, while the extra under the same key carries
                // the Long row id.
                editor.putString("quickplay2", tmpArray2[position])
                editor.apply()
                intent.putExtra("quickplay2", id)



                Log.d("position.absoluteValue",position.absoluteValue.toString())
                Log.d("tmpArray4",tmpArray4.toString())
                // Quotes are stripped from the title and the course_id, so a title "Lesson 1"
                // stored with its quotes becomes Lesson 1.mp4.
                var videoFileName = tmpArray4[position]!!.replace("\"","") +".mp4"
                var tmpcourse_id =tmpArray3[position]!!.replace("\"","")
                Log.d("tzmpvideo", videoFileName.toString() )
                Log.d("tmpcourse_id", tmpcourse_id.toString() )
                // 動画ファイルが保存済みのときだけ画面遷移する
                var videoSource2 = File("/data/data/jp.zaltato.koudoandroidapp/files/${tmpcourse_id}/${videoFileName}")
                Log.d("videoSource2", videoSource2.toString() )
                // Without the video file, a tap does nothing beyond logging.
                if(videoSource2.exists()){
                    Log.d("あった",tmpArray4.toString())
                    startActivity(intent)
                }else{
                    Log.d("なかった",tmpArray4.toString())
                }
            }
        })

    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the Realm instance opened in onCreate.
        mRealm.close()
    }

}
