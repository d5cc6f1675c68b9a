/*
 * Hosts the site's pages in a WebView, logs the user in by posting the stored credentials, and
 * reacts to navigation by opening PDFs, the login screen, or starting zip and video downloads
 * through AsyncFileWriteTask. The task reports back through onWriteFile, which reads the
 * "storedVideo" value that shouldOverrideUrlLoading put in the "DataStore" preferences and, for
 * videos, records Limit, Course and Chapter rows in Realm. onCreate and onResume each post the
 * login id to the course list API and copy new courses and categories into Realm, then rebuild
 * tmpcourseid from the stored courses. mRealm is shared by all of these paths and is closed and
 * reopened many times, so every use assumes onResume has already opened it.
 */
package jp.zaltato.koudoandroidapp

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import kotlinx.android.synthetic.main.activity_main.*
import me.akatkov.kotlinyjson.JSON
import me.leolin.shortcutbadger.ShortcutBadger
import org.json.JSONObject
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Implements AsyncFileWriteTask.Observer so that each download started from the WebView reports
 * its outcome through onWriteFile.
 */
class MainActivity : AppCompatActivity(), AsyncFileWriteTask.Observer {


    /**
     * Empty until the Firebase instance-id callback in onCreate succeeds; the token is also
     * written to preferences as fcm_token.
     */
    var token = ""

    /**
     * Overwritten with every address passed to shouldOverrideUrlLoading; the initial value only
     * stands until the first intercepted navigation.
     */
    var currentUrl = "https://koudo.jp"

    /**
     * The back key walks back through the WebView's history while it has any; only when there is
     * none does the default handling run.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (findViewById(R.id.webView) as WebView).canGoBack()) {
            (findViewById(R.id.webView) as WebView).goBack()
            // Returning true consumes the key so the activity is not closed while pages remain to
            // go back to.
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Has an empty body, so registering it on mRealm in onWriteFile reacts to no change.
     */
    private val mRealmListener = RealmChangeListener<Realm> {  }
    /**
     * Only logs; the delivered intent is neither stored nor read, and the WebView keeps its
     * current page.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d("onNewIntent", "onNewIntent")
    }

    /**
     * Has no override modifier, so AsyncFileWriteTask.Observer does not reach it; it only logs the
     * result.
     */
    fun onWriteFile2(result: Boolean?) {
        // ダウンロードの結果を出力
        Log.d("result", result.toString())
    }


    /**
     * Called by AsyncFileWriteTask when a download ends. true records and announces success, false
     * shows a failure toast, and null only hides the progress views.
     */
    override fun onWriteFile(result: Boolean?) {
        // ダウンロードの結果を出力
        Log.d("result", result.toString())
        // Every outcome first hides both spinners and the percentage bar and resets the bar to 0
        // and the text to 0%, so the next download starts from a clean display.
        progressBar.setVisibility(View.GONE);
        movieProgressBar.setVisibility(View.GONE);
        findViewById<android.widget.ProgressBar>(R.id.progressbar).setVisibility(View.GONE);
        findViewById<android.widget.ProgressBar>(R.id.progressbar).setProgress(0);
        findViewById<android.widget.TextView>(R.id.textView1).setVisibility(View.GONE);
        findViewById<android.widget.TextView>(R.id.textView1).setText("0%");

        if (result == true) {
            // セーブデータを処理
            val sp = getSharedPreferences("DataStore", Context.MODE_PRIVATE);
            // Holds either the marker "zip", written before a material download, or the raw
            // /api/download response text, written before a video download. A zip download that
            // finishes after a video request overwrote the value would be handled as a video.
            val storedVideo = sp.getString("storedVideo", "");

            Log.d("ここでnameの値",storedVideo)

            // Material downloads only get a toast; nothing is recorded in Realm for them.
            if (storedVideo == "zip") {

                Toast.makeText(
                    this,
                    "資料のダウンロードが完了しました。",
                    Toast.LENGTH_LONG
                ).show()

            } else {

            Log.d("nameの中身",storedVideo)
            // The response is a backtick-separated record. Field 0 is the file name, 1 the start
            // date, 2 the end date, 3 the course or contract number, 4 the section list, 5
            // course_to_download_id, and 7 the course name. For example, v1`s`e`12`[..]`34`x`Name
            // gives file v1, course 12 and download id 34. Fewer than six fields throws here or
            // below.
            val nameSplit = storedVideo!!.split("`")
            Log.d("nameSplit[4]",nameSplit[4].toString())
            val mapper = jacksonObjectMapper()

            // Strips every square bracket and splits on "},", so every element except the last
            // loses its closing brace. For example, [{a:1},{b:2}] becomes "{a:1" and "{b:2}".
            val sections = nameSplit[4].replace("[","").replace("]","").split("},")

            var tmp13 = mutableListOf("")

            var jsonString = ""

            // Json形式の文字列データをを変換してみる（Daata）
            val chapterData = mapper.readValue<ChapterData>("{\"course_to_download_id\":259,\"section_id\":1,\"section_name\":\"\\u6f14\\u7fd2\\uff08\\u554f15\\uff5e21\\uff09\",\"start_time\":\"0\"}")
            Log.d("name3の個数",sections.size.toString())

            for (element in sections) {
                Log.d("name3の値",element.toString())
                jsonString = element.replace("""\"""","'")
                jsonString = jsonString.replace("""\\u""","\\u")
                jsonString = jsonString.replace("'","\"")

                // Restores the brace that the "}," split removed from every element but the last.
                if(!jsonString.contains("}"))
                {
                    jsonString += "}"
                }

                val parser : Parser = Parser()
                val stringBuilder:StringBuilder = StringBuilder(jsonString)
                // An empty section list "[]" leaves a single empty element, which the brace repair
                // turns into "}". That element is skipped before any Realm instance is opened, so
                // no close is needed for it.
                if(jsonString == "}"){continue}
                // Klaxon parses the repaired text; anything that is not a JSON object makes the
                // cast throw and ends onWriteFile.
                val json = parser.parse(stringBuilder) as JsonObject
                val section_name:String = json.string("section_name").toString()
                println("section_name : $section_name")
                var chapter = Chapter()
                // Each section opens its own default Realm instance and closes it at the end of
                // the iteration.
                var mRealmChapter = Realm.getDefaultInstance()
                // Chapters are matched on both ids stored as strings. A missing key gives a null
                // Int, whose toString() is "null".
                var chapterData = mRealmChapter.where(Chapter::class.java).equalTo("course_to_download_id", json.int("course_to_download_id").toString()).equalTo("section_id", json.int("section_id").toString()).findAll()

                // Only a new course_to_download_id and section_id pair is inserted; an existing
                // chapter row is left unchanged.
                if (chapterData.size < 1) {
                    // 動画保存したよIDを与えるためにそれ以前の情報の最大IDを取得し＋1している
                    chapterData = mRealmChapter.where(Chapter::class.java).findAll()

                    // Next id is the table maximum plus one, or 0 when the table is empty; for
                    // example, a maximum of 4 gives 5.
                    val id = if (chapterData.max("id") != null) chapterData.max("id")!!.toInt() + 1 else 0

                    // DBに保存する
                    chapter.id = id
                    chapter.section_id = json.int("section_id").toString()
                    chapter.section_name = json.string("section_name").toString()
                    Log.d("save時のsection_name", json.string("section_name").toString())
                    chapter.start_time = json.string("start_time").toString()
                    chapter.disp_order = "1"
                    chapter.course_to_download_id = json.int("course_to_download_id").toString()
                    chapter.course_id = nameSplit[3].toString()

                    // Realm にデータを追加する
                    // begin〜endまでトランザクションとして扱う
                    // （updata:データの更新 insert:データの登録）

                    mRealmChapter.beginTransaction()
                    mRealmChapter.copyToRealmOrUpdate(chapter)
                    mRealmChapter.commitTransaction()
                }
                mRealmChapter.close()
            }

            Log.d("chapterData4",chapterData.toString())



            // Set after the first readValue, so this option only affects the Jackson read further
            // down.
            mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true)
            Log.d("jsonString",jsonString)
            Log.d("jsonString2","{\"course_to_download_id\":261,\"section_id\":1,\"section_name\":\"\\u6f14\\u7fd2\\uff08\\u554f28\\uff5e33\\uff09\",\"start_time\":\"0\"}")
            Log.d("jsonString3",sections[0].toString() + "}")
            var tmp12 = sections[0]
            Log.d("tmp13",tmp13[0].toString())
            val tmp13Json = sections[0] + "}"
            // Gson serialises the string itself, giving a quoted and escaped JSON string literal,
            // not an object.
            var json = Gson().toJson(tmp13Json)

            // Parses another fixed literal; the result is only logged.
            var jackson = mapper.readValue<ChapterData>("{\"course_to_download_id\":261,\"section_id\":1,\"section_name\":\"\\u6f14\\u7fd2\\uff08\\u554f28\\uff5e33\\uff09\",\"start_time\":\"0\"}")
            Log.d("jackson",jackson.toString())
            Toast.makeText(
                this,
                nameSplit[0] + ".mp4 動画ダウンロード完了！",
                Toast.LENGTH_LONG
            ).show()


            // Open the realm for the UI thread.

            // 1.動画有効期限の保存

            // id (0orserialId)
            // filename(nameSplit[0])
            // 開始日 (nameSplit[1])
            // 終了日 (nameSplit[2])
            // 契約番号(nameSplit[3])

            // データベースから読込処理
            mRealm.close()
            // Closing assumes mRealm was already opened by onResume, because closing an
            // uninitialised lateinit throws. The listener is then attached to the fresh instance.
            mRealm = Realm.getDefaultInstance()
            mRealm.addChangeListener(mRealmListener)
            val limit = Limit()

            var limitData = mRealm.where(Limit::class.java).findAll()

            // This max+1 id is replaced below by field 5, so the stored Limit id equals its
            // course_to_download_id. Downloading the same item again produces the same id.
            val id = if (limitData.max("id") != null) limitData.max("id")!!.toInt() + 1 else 0

            // DBに保存する
            limit.id = id
            // Quote marks are stripped because the stored response text can carry them around the
            // first field; for example, "lesson becomes lesson.mp4.
            limit.filename = nameSplit[0].replace("\"","") + ".mp4"
            limit.start_date = nameSplit[1]
            // end_date keeps a display label with the 視聴期限: prefix, while end_date_date, set
            // below, holds the parsed Date.
            limit.end_date = "視聴期限:" + nameSplit[2]
            limit.contract_num = nameSplit[3]
            limit.id = nameSplit[5].toInt()
            limit.course_to_download_id = nameSplit[5]


            // start_date date型
            val end_date_str = nameSplit[2]
            val start_date_str = nameSplit[1]


            // Fields 1 and 2 must start with a yyyy-MM-dd date. parse throws ParseException when
            // they don't, and ignores any text after the date.
            val df = SimpleDateFormat("yyyy-MM-dd")

            val end_date = df.parse(end_date_str)
            val start_date = df.parse(start_date_str)
            limit.end_date_date = end_date
            limit.start_date_date = start_date

            // Stamps the moment this Limit row was written.
            limit.date = Date()

            // ran_string was set from the video URL just before the download was requested, so it
            // links this row to the URL the user tapped.
            limit.random_string = ran_string

            Log.d("視聴期限",limit.toString())

            // Realm にデータを追加する
            // begin〜endまでトランザクションとして扱う
            // （updata:データの更新 insert:データの登録）
            mRealm.beginTransaction()

            mRealm.copyToRealmOrUpdate(limit)
            mRealm.commitTransaction()

            // Both conversions throw NumberFormatException on non-numeric fields, and they run
            // before the Course row is written.
            val course_to_download_id = nameSplit[5].toInt()
            val course_id = nameSplit[3].toInt()

            val course = Course()

            // 4.コースのデータを登録する。

            var realmResults = mRealm.where(Course::class.java).equalTo("course_id",nameSplit[3]).count()

            // A course is created only if none has this course_id. Its id is max+1, or 0 on an
            // empty table, and field 7 is read only in this branch.
            if(realmResults < 1) {

                val realmResults = mRealm.where(Course::class.java).findAll()
                val id = if (realmResults.max("id") != null) realmResults.max("id")!!.toInt() + 1 else 0
                course.id = id

                // DBに保存する
                Log.d("nameSplit[7]", nameSplit[7])
                Log.d("nameSplit[5]", nameSplit[5])
                course.course_name = nameSplit[7]
                course.end_date = "視聴期限:" + nameSplit[2]
                course.start_date = nameSplit[1]
                course.course_id = nameSplit[3]

                mRealm.beginTransaction()
                mRealm.copyToRealmOrUpdate(course)
                mRealm.commitTransaction()
            }

            val chapter = Chapter()

            val chapterResults = mRealm.where(Chapter::class.java).findAll()
            val id_chapter = if (chapterResults.max("id") != null) chapterResults.max("id")!!.toInt() + 1 else 0
            chapter.id = id_chapter

            }
        } else if (result == false) {
            Toast.makeText(
                applicationContext,
                "ダウンロードできませんでした。通信状況をお確かめの上、再度お試しください。",
                Toast.LENGTH_LONG
            ).show()
        }
    }
    /**
     * Set from segment 7 of a video URL before /api/download is called; onWriteFile copies it into
     * Limit.random_string.
     */
    var ran_string = ""

    private var kv: JSONObject? = null

    /**
     * Shown while a zip download runs, then hidden by onWriteFile or by a failed /api/download
     * request.
     */
    lateinit var movieProgressBar:ProgressBar

    /**
     * Maps each stored Course's id minus one to its course_id, and is rebuilt after every sync.
     * For example, id 1 becomes key 0, and a course stored with id 0 lands on key -1.
     */
    var tmpcourseid  = mutableMapOf<Int, String>()

    /**
     * Shared by both syncs and onWriteFile, each of which closes and reopens it. Realm instances
     * are confined to the thread that opened them.
     */
    private lateinit var mRealm: Realm

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Clears the launcher badge count when the activity is created.
        ShortcutBadger.applyCount(this, 0)

        // The download bar, its percentage text and the button stay invisible until a download or
        // the PDF layout needs them. The page spinner shows until a page finishes.
        progressbar.visibility = ProgressBar.INVISIBLE
        textView1.visibility = TextView.INVISIBLE
        button.visibility = Button.INVISIBLE

        // The bar counts 0 to 100, matching the percentage text that onWriteFile resets to 0%.
        progressbar.max = 100


        progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = ProgressBar.VISIBLE

        movieProgressBar = findViewById(R.id.movieProgressBar);

        // Subscribes the device to the "test" messaging topic.
        FirebaseMessaging.getInstance().subscribeToTopic("test")

        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        // Selecting home before the listener is attached means no navigation callback fires for
        // this initial selection.
        navView.selectedItemId = R.id.navigation_home
        textMessage = findViewById(R.id.message)

        navView.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)


        myWebView = findViewById(R.id.webView)
        extraHeaders = HashMap()

        myWebView.settings.javaScriptEnabled = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The `and` infix binds tighter than `!=`, so this tests the FLAG_DEBUGGABLE bit.
            // Remote WebView debugging is enabled only for debuggable builds.
            WebView.setWebContentsDebuggingEnabled(0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
        }

        myWebView.settings.domStorageEnabled = true

        //ユーザエージェントの書き換え
        val UA = myWebView.settings.getUserAgentString()
        // Appends an app marker to the default user agent so the server can tell requests from
        // this app apart.
        myWebView.getSettings().setUserAgentString(UA+" koudoappli-Android-App/v1.0.0")


        // オブジェクトSharedPreferencesの生成
        val sp = getSharedPreferences("DataStore", Context.MODE_PRIVATE);

        val sp2 = getSharedPreferences("DataStore", Context.MODE_PRIVATE);

        // The Firebase callback below captures this var and reads it only when the token arrives;
        // it is reassigned from the same key further down.
        var loginId = sp2.getString("login_id", "");

        // When a token is obtained, it is saved as fcm_token and then registered with the push API
        // together with the login id.
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { instanceIdResult ->
            token = instanceIdResult.token

            getSharedPreferences("DataStore", Context.MODE_PRIVATE).run {
                val editor = edit()
                "https://koudo.jp"
                    .httpGet()
                    .response { _, _, _ -> }
                Log.d("fcmToken1",instanceIdResult.token.toString())
                // apply() updates the in-memory preferences at once, so the getString("fcm_token")
                // in the POST below already sees this token.
                editor.putString("fcm_token", instanceIdResult.token.toString());
                editor.apply()

                // デバイスIDの登録
                "https://koudo.jp/api/push"
                    .httpPost(
                        listOf(
                            "email" to loginId,
                            "device_type" to 2,
                            "device_token" to getString("fcm_token", ""),
                            "unread" to 0,
                        )
                    )
                    .response { request, response, result ->
                        if (result is Result.Success) {
                            println("非同期処理の結果：デバイストークン登録成功")
                        }
                        else if (result is Result.Failure) {
                            println("通信に失敗しました。デバイストークン登録")
                        }
                    }
            }

        }
        ShortcutBadger.applyCount(this, 0);

        // The password is read only to build the WebView login form.
        val pw = sp.getString("password", "");
        val sp4 = getSharedPreferences("DataStore", Context.MODE_PRIVATE);

        loginId = sp4.getString("login_id", "");

        "https://koudo.jp/api/coursemovielist2"
            .httpPost(listOf("login_id" to loginId))
            .response { _, response, result ->

                if (result is Result.Success) {

                    // This parse is used only for logging; the list below comes from a separate
                    // parse of the same bytes.
                    val j = JSON(String(response.data))
                    Log.d("jsonqqqqqqq", j.toString())

                    val sp = getSharedPreferences("DataStore", MODE_PRIVATE);
                    // A single Course object is reused for every insert; copyToRealmOrUpdate
                    // copies its current values into Realm each time.
                    var course = Course()


                    val jray = JSON( String(response.data)).list;
                    // Relies on onResume having already opened mRealm before this response
                    // arrives.
                    var realmResults = mRealm.where(Course::class.java).count()
                    var x = 0
                    for (data in jray ?: emptyList()) {


                        // Every element closes and reopens mRealm, then recounts courses so the id
                        // reflects rows committed for earlier elements.
                        mRealm.close()
                        mRealm = Realm.getDefaultInstance()
                        realmResults = mRealm.where(Course::class.java).count()
                        Log.d("courseall222",JSON(data.toString()).get("course_id").toString())

                        Log.d("w",x.toString())
                        Log.d("JSON(data.toString())",JSON(data.toString()).get("course_id").toString())

                        val sameCourseCount = mRealm.where(Course::class.java).equalTo("course_id",(JSON(data.toString()).get("course_id").toString())).count()
                        x = x + 1
                        Log.d("x",x.toString())
                        // A new course id is the row count plus one, or 1 on an empty table; for
                        // example, 3 stored courses give id 4. This differs from the max+1 rule,
                        // starting at 0, used in onWriteFile.
                        if (sameCourseCount < 1) {
                            var id = 1
                            if (realmResults > 0) {
                                id = realmResults.toInt() + 1
                            }
                            course.id = id
                            course.course_name = JSON(data.toString()).get("title").toString()

                            course.start_date = JSON(data.toString()).get("start_at").toString()
                            var end_date = JSON(data.toString()).get("end_at").toString().replace("\"","")
                            // end_at must parse as yyyy-MM-dd HH:mm:ss once quotes are removed. A
                            // ParseException ends the callback before the category pass runs.
                            var df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

                            var dt = df.parse(end_date)

                            course.end_date = "視聴期限: " + JSON(data.toString()).get("end_at").toString().replace("\"","")

                            Log.d("dt",dt.toString())
                            course.end_date_date = dt

                            course.course_id = JSON(data.toString()).get("course_id").toString()

                            mRealm.beginTransaction()
                            mRealm.copyToRealmOrUpdate(course)
                            mRealm.commitTransaction()
                        }

                    }

                    // Reopened before the category pass, which reuses one Category object in the
                    // same way as the course loop.
                    mRealm.close()
                    mRealm = Realm.getDefaultInstance()
                    var category = Category()

                    val j2 = JSON(String(response.data))
                    Log.d("qwqwqwqwqwqwq", "qwqwqwqwqwqwq")


                    var realmResults2 = mRealm.where(Category::class.java).count()
                    val jray2 = j2.list;
                    for(data2 in jray2 ?: emptyList()) {

                        // Categories are deduplicated on the element's "id", stored as
                        // course_to_download_id. The count taken before the check gives the next
                        // id as count plus one.
                        val sameCategoryCount = mRealm.where(Category::class.java).equalTo("course_to_download_id",(JSON(data2.toString()).get("id").toString())).count()
                        realmResults2 = mRealm.where(Category::class.java).count()
                        if(sameCategoryCount > 0){
                            continue
                        }
                        var id = 1
                        if(realmResults2 > 0) {
                            id = realmResults2.toInt() + 1
                        }
                        category.id = id
                        category.course_title = JSON(data2.toString()).get("title").toString()
                        category.title = JSON(data2.toString()).get("filename").toString()
                        category.disp_order = "0"
                        category.start_date = JSON(data2.toString()).get("start_at").toString()

                        // オブジェクトSharedPreferencesの生成
                        val sp5 = getSharedPreferences("DataStore", Context.MODE_PRIVATE);
                        // 保存
                        val editor = sp5.edit()
                        // Overwritten for every new category, so the preference ends up holding
                        // the course_id of the last category inserted.
                        editor.putString("courseid", JSON(data2.toString()).get("course_id").toString())
                        editor.apply()



                        category.end_date = "視聴期限: " + JSON(data2.toString()).get("end_at").toString().replace("\"","")
                        category.course_to_download_id = JSON(data2.toString()).get("id").toString()
                        // Only download_url has its quote marks stripped; the other copied values
                        // keep whatever toString() yields.
                        category.download_url = JSON(data2.toString()).get("download_url").toString().replace("\"","")
                        category.random_string = JSON(data2.toString()).get("random_string").toString()
                        category.course_id = JSON(data2.toString()).get("course_id").toString()
                        mRealm.beginTransaction()
                        mRealm.copyToRealmOrUpdate(category)
                        mRealm.commitTransaction()


                    }
                    var j_tmp_id = 0

                    // 起動時にcourse_idのmutableListに格納する処理を入れる

                    val courseRealmResults:RealmResults<Course> = mRealm.where(Course::class.java).findAll()
                    // Rebuilds the id-minus-one index over every stored course, including courses
                    // written by onWriteFile.
                    for (i in courseRealmResults) {
                        j_tmp_id = i.id
                        tmpcourseid[j_tmp_id - 1]= i.course_id
                    }
                    Log.d("courseRealmResults",courseRealmResults.toString())

                }
                else if (result is Result.Failure) {
                    System.out.println("通信に失敗しました。22222")
                }
            }


        // Builds a URL-encoded form body with email, password and auth=2. A null preference value
        // is sent as the text "null".
        var data = "email=" + URLEncoder.encode(loginId.toString(), "UTF-8") + "&password=" + URLEncoder.encode(pw.toString(), "UTF-8") + "&auth=2"

        // The WebView posts the login itself, so the session belongs to the WebView.
        // onPageFinished shows the syncing toast for this address.
        myWebView.postUrl(
            "https://koudo.jp/api/androidlogin2",
            data.toByteArray()
        )

        myWebView.webViewClient = object : WebViewClient() {


            override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

            }
            // Records the address, loads it in the same view and returns true, so the WebView
            // never loads it a second time. The pattern checks that follow are independent, and
            // one address can trigger several of them.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

                currentUrl = url;
                Log.d("url", url)

                view.loadUrl(url)

                // Swaps in the PDF layout and rebinds myWebView to that layout's WebView. The PDF
                // loads through an embedded online viewer with the address URL-encoded as a
                // parameter, and the back button restarts MainActivity with
                // FLAG_ACTIVITY_CLEAR_TOP.
                if (url.contains(".pdf")) {
                    setContentView(R.layout.activity_pdf)
                    myWebView = findViewById(R.id.webView)

                    myWebView.webViewClient = WebViewClient()
                    myWebView.settings.setSupportZoom(true)
                    myWebView.getSettings().setJavaScriptEnabled(true)
                    myWebView.loadUrl("http://docs.google.com/gview?embedded=true&url=" + URLEncoder.encode(url, "UTF-8"))

                    modori = findViewById(R.id.button)
                    modori.setOnClickListener {

                        val intent = Intent(applicationContext, MainActivity::class.java)
                        // Start the  activity
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(intent)
                    }
                }
                // Any address containing /login also starts LoginActivity on top of this one.
                if(url.contains("/login")) {

                    val activityClass=(LoginActivity::class.java)
                    val intent = Intent(applicationContext, activityClass)

                    // Start the  activity
                    startActivity(intent)

                }
                // commit() writes the "zip" marker synchronously before the download starts, so
                // onWriteFile reads it when the task finishes.
                if(url.contains("zip")){

                    val sp = getSharedPreferences("DataStore", Context.MODE_PRIVATE);
                    val editor = sp.edit()
                    editor.putString("storedVideo", "zip")
                    // 保存
                    editor.commit()

                    val tmpzip = url.split("/")


                    Toast.makeText(
                        applicationContext,
                        "資料をダウンロードします...",
                        Toast.LENGTH_LONG
                    ).show()

                    movieProgressBar.visibility = ProgressBar.VISIBLE

                    val urlBase = "https://koudo.jp/api/zip/" + tmpzip[5]
                    val apiUrl = "api/zip/" + tmpzip[5]

                    // AsyncTaskで資料を非同期でダウンロードする
                    val t = AsyncFileWriteTask(applicationContext, this@MainActivity)
                    Log.d("通信成功！2",apiUrl)
                    // ダウンロードの進捗状況を表かペインへ出力
                    t.setProgressBar(findViewById<android.widget.ProgressBar>(R.id.progressbar))
                    // ダウンロードの％を文字ペインへ出力
                    t.setProgressText(findViewById<android.widget.TextView>(R.id.textView1))
                    // 上記工程が終わった後ダウンロードを開始
                    t.execute(urlBase, tmpzip[5] + ".zip", tmpzip[5])

                }
                // Video downloads show the percentage bar and text immediately, but the task
                // starts only after /api/download answers.
                if (url.contains("mp4") &&  url.contains("videog")) {

                    Toast.makeText(
                        applicationContext,
                        "ダウンロード中です。しばらくお待ちください。他の動画のダウンロードはできません。",
                        Toast.LENGTH_LONG
                    ).show()

                    findViewById<android.widget.ProgressBar>(R.id.progressbar).setVisibility(View.VISIBLE);
                    findViewById<android.widget.TextView>(R.id.textView1).setVisibility(View.VISIBLE);


                    val tmpmp4 = url.toString().split("/");
                    // videog/最大値 /フォルダ名no/動画名/v.mp4

                    val apiUrl = "/media/" + tmpmp4[4]+"/"+tmpmp4[5]+"/"+tmpmp4[6]+"/"+tmpmp4[7] + "/v.mp4"

                    // AsyncTaskで動画を非同期でダウンロードする
                    val t = AsyncFileWriteTask(applicationContext, this@MainActivity)

                    // オブジェクトSharedPreferencesの生成
                    val sp2 = getSharedPreferences("DataStore", Context.MODE_PRIVATE);

                    val loginId = sp2.getString("login_id", "");
                    val pw = sp2.getString("password", "");

                    ran_string = tmpmp4[7]


                    "https://koudo.jp/api/download"
                        .httpPost(
                            listOf(
                                "random_string" to tmpmp4[7],
                                "login_id" to loginId
                            )
                        )
                        .response { _, response, result ->
                            if (result is Result.Success) {
                                Log.d("通信成功！",JSON(response.data).toString())
                                val storedVideo = JSON(response.data).toString()
                                Log.d("api/downloadのデータ",storedVideo)

                                // 保存
                                getSharedPreferences("DataStore", Context.MODE_PRIVATE).run {
                                    val editor = edit()
                                    editor.putString("storedVideo", storedVideo)
                                    editor.commit()
                                }
                                Log.d("JSONqqq",storedVideo)
                                val nameSplit = storedVideo.split("`")
                                Log.d("aqaq",nameSplit[0])
                                // The file name is field 0 without quote marks, matching the name
                                // onWriteFile writes into Limit.filename.
                                val videoName = nameSplit[0].replace("\"","")
                                Log.d("aqaq2",videoName)

                                t.setProgressBar(findViewById<android.widget.ProgressBar>(R.id.progressbar))
                                // ダウンロードの％を文字ペインへ出力
                                t.setProgressText(findViewById<android.widget.TextView>(R.id.textView1))
                                // 上記工程が終わった後ダウンロードを開始
                                t.execute(apiUrl, videoName + ".mp4", nameSplit[3], nameSplit[5])

                            } else if (result is Result.Failure) {
                                // On failure, only the spinner is hidden and a toast is shown; the
                                // percentage bar and text shown earlier stay visible.
                                movieProgressBar.visibility = ProgressBar.INVISIBLE
                                Toast.makeText(
                                    applicationContext,
                                    "通信に失敗しました。"
                                    ,
                                    Toast.LENGTH_LONG
                                ).show()
                                Log.d("通信に失敗しました。", "通信に失敗しました。")
                            }
                        }
                }
                return true
            }


            // Called when page loading ends


            override fun onPageFinished(view: WebView?, url: String?) {
                // Finishing any page other than the login endpoint hides the page spinner. On the
                // login endpoint page, a syncing toast appears and the spinner stays up.
                super.onPageFinished(view, url)
                val nowAt : String = url.toString();
                if (!nowAt.contains("androidlogin")){

                    progressBar.visibility = View.GONE;

                }
                else{
                    Toast.makeText(
                        applicationContext,
                        "データを同期しています...",
                        Toast.LENGTH_LONG
                    ).show()

                }

            }
        }

    }


    /**
     * Runs after onCreate, including on first launch, so a fresh start issues the course list
     * request twice. Each callback deduplicates by course_id and category id before inserting.
     */
    override fun onResume() {
        super.onResume()

        // データベースから読込処理
        if (::mRealm.isInitialized) mRealm.close()
        mRealm = Realm.getDefaultInstance()

        //メインアクティビティに行くたびにRealmの値を取得
        var realmResults = mRealm.where(Course::class.java).count()

        Log.d("courseRealmResults2",realmResults.toString())


        // オブジェクトSharedPreferencesの生成
        val sp = getSharedPreferences("DataStore", Context.MODE_PRIVATE);

        val loginId = sp.getString("login_id", "");
        "https://koudo.jp/api/coursemovielist2"
            .httpPost(listOf("login_id" to loginId))
            .response { _, response, result ->

                if (result is Result.Success) {

                    val j = JSON(String(response.data))
                    Log.d("jsonqqqqqqq", j.toString())

                    val sp = getSharedPreferences("DataStore", MODE_PRIVATE);
                    var course = Course()


                    val jray = JSON( String(response.data)).list;
                    var x = 0
                    for (data in jray ?: emptyList()) {


                        mRealm.close()
                        mRealm = Realm.getDefaultInstance()
                        realmResults = mRealm.where(Course::class.java).count()
                        Log.d("courseall222",JSON(data.toString()).get("course_id").toString())

                        Log.d("w",x.toString())
                        Log.d("JSON(data.toString())",JSON(data.toString()).get("course_id").toString())

                        val sameCourseCount = mRealm.where(Course::class.java).equalTo("course_id",(JSON(data.toString()).get("course_id").toString())).count()
                        x = x + 1
                        Log.d("x",x.toString())
                        if (sameCourseCount < 1) {
                            var id = 1
                            if (realmResults > 0) {
                                id = realmResults.toInt() + 1
                            }
                            course.id = id
                            course.course_name = JSON(data.toString()).get("title").toString()

                            course.start_date = JSON(data.toString()).get("start_at").toString()
                            var end_date = JSON(data.toString()).get("end_at").toString().replace("\"","")
                            var df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

                            var dt = df.parse(end_date)

                            Log.d("dt",dt.toString())
                            course.end_date_date = dt



                            course.end_date = "視聴期限: " + JSON(data.toString()).get("end_at").toString().replace("\"","")

                            course.course_id = JSON(data.toString()).get("course_id").toString()

                            mRealm.beginTransaction()
                            mRealm.copyToRealmOrUpdate(course)
                            mRealm.commitTransaction()
                        }

                    }

                    mRealm.close()
                    mRealm = Realm.getDefaultInstance()
                    var category = Category()

                    val j2 = JSON(String(response.data))


                    var realmResults2 = mRealm.where(Category::class.java).count()
                    val jray2 = j2.list;
                    for(data2 in jray2 ?: emptyList()) {

                        val sameCategoryCount = mRealm.where(Category::class.java).equalTo("course_to_download_id",(JSON(data2.toString()).get("id").toString())).count()
                        realmResults2 = mRealm.where(Category::class.java).count()
                        if(sameCategoryCount > 0){
                            continue
                        }
                        var id = 1
                        if(realmResults2 > 0) {
                            id = realmResults2.toInt() + 1
                        }
                        category.id = id
                        category.course_title = JSON(data2.toString()).get("title").toString()
                        category.title = JSON(data2.toString()).get("filename").toString()
                        category.disp_order = "0"
                        category.start_date = JSON(data2.toString()).get("start_at").toString()

                        // オブジェクトSharedPreferencesの生成
                        val sp5 = getSharedPreferences("DataStore", Context.MODE_PRIVATE);
                        // 保存
                        val editor = sp5.edit()
                        editor.putString("courseid", JSON(data2.toString()).get("course_id").toString())
                        editor.apply()



                        category.end_date = "視聴期限: " + JSON(data2.toString()).get("end_at").toString().replace("\"","")
                        category.course_to_download_id = JSON(data2.toString()).get("id").toString()
                        category.download_url = JSON(data2.toString()).get("download_url").toString().replace("\"","")
                        category.random_string = JSON(data2.toString()).get("random_string").toString()
                        category.course_id = JSON(data2.toString()).get("course_id").toString()
                        mRealm.beginTransaction()
                        mRealm.copyToRealmOrUpdate(category)
                        mRealm.commitTransaction()


                    }
                    var j_tmp_id = 0

                    // 起動時にcourse_idのmutableListに格納する処理を入れる

                    val courseRealmResults:RealmResults<Course> = mRealm.where(Course::class.java).findAll()
                    for (i in courseRealmResults) {
                        j_tmp_id = i.id
                        tmpcourseid[j_tmp_id - 1]= i.course_id
                    }
                    Log.d("courseRealmResults",courseRealmResults.toString())

                }
                else if (result is Result.Failure) {
                    System.out.println("通信に失敗しました。22222")
                }
            }

    }


    private lateinit var textMessage: TextView
    /**
     * Rebound to the PDF layout's WebView when a PDF is opened, so later calls use whichever
     * layout is current.
     */
    lateinit var myWebView: WebView
    lateinit var progressBar: ProgressBar

    /**
     * The back button in the PDF layout, bound only after a PDF address is intercepted.
     */
    lateinit var modori: android.widget.Button
    private var extraHeaders: MutableMap<String, String>? = null

    /**
     * Home does nothing, dashboard opens CourseList2Activity, and notifications opens PushActivity
     * with FLAG_ACTIVITY_CLEAR_TOP.
     */
    private val onNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {

        override fun onNavigationItemSelected(item: MenuItem): Boolean {

            when (item.itemId) {

                R.id.navigation_home -> {
                }

                R.id.navigation_dashboard -> {
                    // opening new activity
                    val activityClass=(CourseList2Activity::class.java)
                    val intent = Intent(applicationContext, activityClass)

                    // Start the  activity
                    startActivity(intent)
                }

                R.id.navigation_notifications -> {
                    val activityClass=(PushActivity::class.java)
                    val intent = Intent(applicationContext, activityClass)

                    // Start the  activity
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                }
            }
            // Returning false tells BottomNavigationView not to mark the tapped item as selected,
            // so the home item stays highlighted.
            return false
        }

    }

}
