/*
 * Plays a downloaded course video next to a scrollable list of its slide images. onCreate reads
 * the "quickplay2" key from the "DataStore" preferences, finds the Chapter rows with that
 * course_to_download_id, picks one of three layouts depending on whether chapters exist and
 * whether the course's img folder holds files, and fills the ListView through CustomAdaptor.
 * onResume loads the video from the matching Category and wires four buttons: chapter jump, page
 * jump, material switch and playback speed. One Realm instance, opened in onCreate and closed in
 * onDestroy, serves every query, including those inside the dialog callbacks. Speed choices are
 * kept in itemCheck and changeSpeed and are applied by the prepared listeners on the VideoView.
 */
package jp.zaltato.koudoandroidapp

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Bundle
import android.os.Environment
import android.text.InputType
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.MediaController
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import io.realm.Realm
import java.io.File

class MatchListActivity : AppCompatActivity() {
    /**
     * Opened in onCreate and used by every query in onResume, the dialogs and playerFunc, so none
     * of them may run after onDestroy closes it.
     */
    private lateinit var mRealm : Realm
    lateinit var video: VideoView
    /**
     * The course_to_download_id read once in onCreate; playerFunc uses it instead of reading the
     * preferences again.
     */
    lateinit var name2: String
    /**
     * Speed applied by the prepared listener set in onResume; only the speed dialog changes it, to
     * 1.0, 1.5 or 2.0.
     */
    var changeSpeed = 1.0f
    var str : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        var fileFilter = File("/data/data/jp.zaltato.koudoandroidapp/files/")
        var files = fileFilter.listFiles()

        mRealm = Realm.getDefaultInstance()
        var arrayList = ArrayList<String>()

        val sharedPrefs = getSharedPreferences("DataStore", Context.MODE_PRIVATE)
        // A missing key falls back to the default, which then goes unchanged into the equalTo
        // query below.
        val tmpdata : String? = sharedPrefs.getString("quickplay2","")

        val sharedPrefs2 = getSharedPreferences("DataStore", Context.MODE_PRIVATE)
        name2 = sharedPrefs2.getString("quickplay2", "")!!
        Log.d("Match部分",name2)

        // Whether this query matches any row decides between the not-downloaded layout and the two
        // image layouts.
        val chapters = mRealm.where(Chapter::class.java).equalTo("course_to_download_id",tmpdata.toString()).findAll()

        //ダウンロードしていないデータはmatch_list3を呼ぶ
        if(chapters.size < 1){
            setContentView(R.layout.activity_match_list3)
        }else{
            Log.d("tmpData.toString()", chapters.toString())

            // The first chapter's course_id names the folder files/<course_id>/img that holds the
            // slide images.
            val tmpdata2 = chapters.get(0)!!.course_id
            // listFiles returns null when the folder is missing, which counts as no files.
            files = File("/data/data/jp.zaltato.koudoandroidapp/files/" + tmpdata2 + "/img").listFiles() ?: arrayOf()

            Log.d("tmpdata2", tmpdata2.toString())

            Log.d("tmpdata2", "test")

            Log.d("imgSource", files.size.toString())

            // Comparing the size as a string to "0" is the same as checking for a non-empty array;
            // images give activity_match_list, an empty folder gives activity_match2_list.
            if(files.size.toString() != "0"){
                Log.d("資料あり", "資料あり")
                setContentView(R.layout.activity_match_list)
            }else{
                Log.d("資料なし", "資料なし")
                setContentView(R.layout.activity_match2_list)
            }

            if(files.size.toString() != "0"){

                // Paths containing "._" or ".zip" anywhere are skipped; for example
                // ".../img/._p1.png" and ".../img/slides.zip" are left out. The test runs on the
                // whole absolute path, so a parent folder with "._" in its name would drop every
                // file. File.listFiles guarantees no ordering, so the list follows whatever order
                // the file system returns.
                for (it in files) {
                    val check = it.absolutePath.toString().contains("._")
                    val check2 = it.absolutePath.toString().contains(".zip")
                    if (check or check2) {

                    } else {
                        Log.d("it.absolutePath", it.absolutePath)
                        arrayList.add(it.absolutePath.toString())
                    }
                }
                // The adapter gets the unfiltered file count, which is larger than arrayList when
                // entries were skipped.
                val adp = CustomAdaptor(this,arrayList,files.size,tmpdata2)

                val listView = findViewById<ListView>(R.id.listview)
                listView.adapter = adp
            }else{
                arrayList.add("/res/drawable/koudo_logo.png")

            }

        }

        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

    }

    /**
     * Index 0 to 2 of the checked speed row; it starts at 0, which is 1.0 speed, and outlives each
     * dialog because it is a field.
     */
    var itemCheck = 0

    override fun onResume() {
        super.onResume()

        Log.d("動画ファイル0", "ここにきた")

        var button = findViewById<Button>(R.id.button1)
        // Captured by the speed dialog's callbacks, so the row tapped in the dialog is what the 決定
        // button applies.
        var selectedSpeed: Int = itemCheck
        var button2 = findViewById<Button>(R.id.button2)
        var button3 = findViewById<Button>(R.id.button3)
        var button4 = findViewById<Button>(R.id.button4)

        val sharedPrefs = getSharedPreferences("DataStore", Context.MODE_PRIVATE)
        val tmpdata : String? = sharedPrefs.getString("quickplay2","")

        val chapters = mRealm.where(Chapter::class.java).equalTo("course_to_download_id",tmpdata.toString()).findAll()

        Log.d("quickplay2", tmpdata.toString())

        // The !! makes a Category row for the stored key a precondition of onResume; without one
        // it throws.
        val category = mRealm.where(Category::class.java).equalTo("course_to_download_id",tmpdata.toString()).findFirst()!!
        val tmpdata2 = category.course_id

        // listFiles returns null only when the "_2" folder is missing, which disables the material
        // switch; an existing but empty folder leaves the button enabled.
        val file = File("/data/data/jp.zaltato.koudoandroidapp/files/" + tmpdata2 + "_2" + "/img").listFiles()
        if(file == null){
            button3.setEnabled(false)}

        val intent = this.getIntent()

        val sharedPrefs2 = getSharedPreferences("DataStore", Context.MODE_PRIVATE)
        val tmpdata3: String? = sharedPrefs2.getString("quickplay2", "")

        Log.d("position1", tmpdata3.toString())

        // Builds one row per chapter and seeks the video to the chosen chapter's start.
        button.setOnClickListener() {
            Log.d("動画ファイル0", "ここにきた２")

            var view = findViewById(R.id.videoview_id) as VideoView
            var ss = arrayOf<String>()
            var times = arrayOf<String>()

            var j: Int = 0
            val result = mRealm.where(Chapter::class.java).equalTo("course_to_download_id", tmpdata3.toString()).findAll()
            for(cat : Chapter in result) {
                // start_time is parsed as whole seconds; for 3725, h = 1, m = 125 / 60 = 2 and s =
                // 5, giving "name 1:2:5" with no zero padding. A value that does not parse as an
                // integer throws here.
                val h = (cat.start_time.toInt().div(3600))
                val m = (cat.start_time.toInt().rem(3600).div(60))
                val s = (cat.start_time.toInt().rem(60))


                Log.d("cat22",cat.section_name)
                ss = ss.plus(cat.section_name + " " + h + ":" + m + ":" + s)
                // times stays index-aligned with ss, so the dialog's `which` picks the start time
                // of the row shown at that position.
                times = times.plus(cat.start_time)
            }
            // The first row is preselected, so 決定 without a tap jumps to the first chapter.
            if (times.isNotEmpty()) j = times[0].toInt()

            val alertDialogBuilder = AlertDialog.Builder(this@MatchListActivity)
            alertDialogBuilder.setTitle("タイトル").setSingleChoiceItems(ss,0, DialogInterface.OnClickListener {
                    dialog, which ->
                Log.d("which",which.toString())

                // times holds start_time in seconds, and j is multiplied by 1000 on 決定 because
                // seekTo takes milliseconds.
                j = times.get(which).toInt()

            }).setPositiveButton("決定", DialogInterface.OnClickListener {
                dialog, which ->
                Log.d("which決定",which.toString())
                Log.d("j",j.toString())
                //ここにdurationをつかった時間移動処理
                view.seekTo(j * 1000)

            }).setNegativeButton("キャンセル", DialogInterface.OnClickListener {
                dialog, which ->
            }).show()
        }

        // Row positions 0, 1 and 2 match the keys of the speed maps below.
        var items2 = arrayOf("1.0 speed", "1.5 speed", "2.0 speed")

        val sharedPrefs3 = getSharedPreferences("DataStore", Context.MODE_PRIVATE)
        val tmpdata5: String? = sharedPrefs3.getString("quickplay2", "")

        //再生速度切り替えの処理
        button4.setOnClickListener {
            Log.d("倍速再生", "倍速再生")
            val alertDialogBuilder = AlertDialog.Builder(this)
            alertDialogBuilder.setTitle("倍速モード")
            // itemCheck is an activity field, so the checked row survives between dialogs, and
            // selectedSpeed starts from it on each onResume.
            alertDialogBuilder.setSingleChoiceItems(items2,itemCheck, DialogInterface.OnClickListener { dialog, which ->
                Log.d("which", which.toString())
                selectedSpeed = which
                itemCheck = which

            }).setPositiveButton("決定", DialogInterface.OnClickListener {
                    dialog, which ->
                Log.d("選択した倍速", which.toString())

                // Turns the row index into a speed, for example index 1 to 1.5f.
                val speedMap = mutableMapOf(0 to 1.0f, 1 to 1.5f, 2 to 2.0f)

                // playerFunc is called before changeSpeed is updated. It resets the video path and
                // seeks back to the current position at the chosen speed.
                playerFunc(selectedSpeed)

//                チェックで初期値を0に設定してあるため１・１５・２を格納

                changeSpeed = speedMap[selectedSpeed]!!
//                チェックで０～２で絶対値が得られるので、Mapをつかって変換を行う


                val param = PlaybackParams()
            }).setNegativeButton("キャンセル", DialogInterface.OnClickListener {
                    dialog, which ->
                    })
                    .show()
        }

        //page移動の処理
        button2.setOnClickListener() {
            Log.d("動画ファイル0", "ここにきた３")

            val listView = findViewById<ListView>(R.id.listview)

            val alertDialogBuilder = AlertDialog.Builder(this@MatchListActivity)
            alertDialogBuilder.setTitle("ページ数を入力して下さい。");

            val editText = EditText(this@MatchListActivity)
            editText.setInputType(InputType.TYPE_CLASS_NUMBER)
            // setRawInputType changes only the content type reported to the keyboard, so a
            // phone-style pad is shown while the number input set on the line above stays in
            // force.
            editText.setRawInputType(InputType.TYPE_CLASS_PHONE)
            alertDialogBuilder.setView(editText)
            alertDialogBuilder.setPositiveButton("決定", DialogInterface.OnClickListener {
                    dialog, which ->
                if(editText.text.toString() != ""){
                    Log.d("which決定",editText.text.toString())
                    Log.d("editText", editText.toString())
                    // The entered number is used directly as a list position, matching the "p.N"
                    // labels. TYPE_CLASS_PHONE input lets non-digit characters through; such input
                    // is ignored.
                    editText.text.toString().toIntOrNull()?.let { listView.setSelection(it) }
                }
            })
            alertDialogBuilder.setNegativeButton("キャンセル", DialogInterface.OnClickListener {
                    dialog, which ->           })
            alertDialogBuilder.show()
        }

        //  資料切り替えの処理
        button3.setOnClickListener() {
            Log.d("動画ファイル0", "ここにきた２")

            val alertDialogBuilder = AlertDialog.Builder(this@MatchListActivity)
            var ss = arrayOf<String>("資料1","資料2")

            // Defaults to 0 to match the row preselected in the dialog, so 決定 without a tap loads
            // 資料1.
            var shiryo: Int = 0
            alertDialogBuilder.setTitle("タイトル").setSingleChoiceItems(ss,0, DialogInterface.OnClickListener {
                    dialog, which ->
                Log.d("which",which.toString())
                shiryo = which

            }).setPositiveButton("決定", DialogInterface.OnClickListener {
                    dialog, which ->
                val arrayList = ArrayList<String>()
                Log.d("which",which.toString())

                Log.d("決定ボタン押下時の処理","決定ボタン押下時の処理")

                // A video saved from the lessons screen has no Limit; its Category's course_id names
                // the same folder.
                val limit = mRealm.where(Limit::class.java).equalTo("course_to_download_id",tmpdata3.toString()).findFirst()
                // This shadows the Category course_id from onResume, so folder names come from
                // Limit.contract_num when a Limit exists; for example, contract_num "A1" reads
                // files/A1_2/img for 資料2.
                val tmpdata2 = limit?.contract_num ?: tmpdata2
                Log.d("image3",arrayList.toString())
                Log.d("which3333",shiryo.toString())


                if(shiryo == 1){
                    // This "_2" folder is keyed by Limit.contract_num, while the check that
                    // enables button3 uses Category.course_id; a missing folder has no files.
                    val files = File("/data/data/jp.zaltato.koudoandroidapp/files/" + tmpdata2 + "_2" + "/img").listFiles() ?: arrayOf()
                    if(files.size.toString() != "0"){

                        for (it in files) {
                            val check = it.absolutePath.toString().contains("._")
                            val check2 = it.absolutePath.toString().contains(".zip")
                            if (check or check2) {

                            } else {
                                Log.d("it.absolutePath", it.absolutePath)
                                arrayList.add(it.absolutePath.toString())
                            }
                        }
                    }
                    // The folder key handed to the adapter carries the "_2" suffix of the set that
                    // was listed.
                    val adp = CustomAdaptor(this@MatchListActivity,arrayList,files.size, tmpdata2 + "_2")
                    val listView = findViewById<ListView>(R.id.listview)
                    listView.adapter = adp


                }
                if(shiryo == 0) {
                    // Choice 0 lists the folder without the suffix, the same kind of path that
                    // onCreate lists.
                    val files = File("/data/data/jp.zaltato.koudoandroidapp/files/" + tmpdata2 + "/img").listFiles() ?: arrayOf()
                    if(files.size.toString() != "0"){
                        for (it in files) {
                            val check = it.absolutePath.toString().contains("._")
                            val check2 = it.absolutePath.toString().contains(".zip")
                            if (check or check2) {

                            } else {
                                Log.d("it.absolutePath", it.absolutePath)
                                arrayList.add(it.absolutePath.toString())
                            }
                        }
                    }

                    val adp = CustomAdaptor(this@MatchListActivity,arrayList,files.size, tmpdata2 + "_2")

                    val listView = findViewById<ListView>(R.id.listview)
                    listView.adapter = adp

                }

                Log.d("決定ボタン押下時の処理2","決定ボタン押下時の処理2")

            }).setNegativeButton("キャンセル", DialogInterface.OnClickListener {
                    dialog, which ->
                    })
                    .show()

        }

        //videoviewを選択されたコースに設定する処理

        Log.d("getExternal",Environment.getExternalStorageDirectory().toString())

        val sharedPrefs4 = getSharedPreferences("DataStore", Context.MODE_PRIVATE)
        val tmpdata6 = sharedPrefs4.getString("quickplay","")

        var videoView = findViewById(R.id.videoview_id) as VideoView

        // Asks for the layout to extend under the status bar and for the status bar to be hidden
        // while this view is shown.
        videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN)

        var mc = android.widget.MediaController(this);
        videoView.setMediaController(mc);

        Log.d("position", "ここをとおった")

        // The video path is files/<course_id>/<title>.mp4 with double quotes removed from the
        // title; a title of "\"Lesson 1\"" gives "Lesson 1.mp4".
        val tmpdata4 = mRealm.where(Category::class.java).equalTo("course_to_download_id", tmpdata3.toString()).findFirst()!!


        val tmpd: String = tmpdata4.title

        //ここは再生するファイル名(tag2)を動的に変更している場所
        var tag2 = tmpd.replace("\"","") + ".mp4"
        
       videoView.setVideoPath("/data/data/jp.zaltato.koudoandroidapp/files/" + tmpdata4.course_id + "/" + tag2.toString())

        val param = PlaybackParams()

        // The listener runs each time a file finishes preparing, so every reload starts at the
        // current changeSpeed.
        videoView.setOnPreparedListener(

                MediaPlayer.OnPreparedListener { mp ->
                    mp.setPlaybackParams(
                            param.setSpeed(changeSpeed)
                    )
                }
        )

    }

    /**
     * Reloads the current video at the speed for index 0 to 2 and keeps the playback position; any
     * other index makes the map lookup throw.
     */
    fun playerFunc(data: Int) {
        Log.d("再生", data.toString())
        Log.d("再生", name2.toString())

        val speedMap = mutableMapOf(0 to 1.0f, 1 to 1.5f,2 to 2.0f)

        video = findViewById(R.id.videoview_id) as VideoView
        var videoSource : String ?= ""
        val category = mRealm.where(Category::class.java).equalTo("course_to_download_id",name2.toString()).findFirst()!!

        //ここが再生したファイル名を決定している場所
        videoSource = "${category.title.replace("\"", "")}.mp4"

        val tmpdata = category.course_id

        // Read before setVideoPath, because loading the path again starts the video from the
        // beginning.
        val position = video.currentPosition
        video.setVideoPath("/data/data/jp.zaltato.koudoandroidapp/files" +"/"+ tmpdata.toString() +"/"+ videoSource.toString())
        // VideoView keeps a seek requested before preparation and applies it once the reloaded
        // file is prepared.
        video.seekTo(position)
        val param = PlaybackParams()
        // Replaces the listener set in onResume, so later prepares in this session use this speed
        // until onResume runs again.
        video.setOnPreparedListener(
                MediaPlayer.OnPreparedListener { mp ->
                    mp.setPlaybackParams(
                            param.setSpeed(speedMap[data]!!)
                    )
                }
        )

    }

    /**
     * Closes the Realm instance opened in onCreate; any query after this point would fail.
     */
    override fun onDestroy() {
        super.onDestroy()
        mRealm.close()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action bar's up arrow closes this screen; the item is still passed on to the
        // superclass.
        if(item.itemId == android.R.id.home){
            finish()
        }
        return super.onOptionsItemSelected(item)
    }


    val listener: View.OnClickListener = View.OnClickListener { }

    /**
     * Only logs the clicked index and the dialog; it changes no state.
     */
    class SampleDialogClick : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            Log.d("クリックのクリッック", "クリックのクリッック")
            Log.d("which", which.toString())
            Log.d("dialog", dialog.toString())
        }
    }

}
