/*
 * Runs each user-facing job of the app under Robolectric against the local backend.Backend server,
 * then checks what the job leaves in SharedPreferences, Realm, videoStoreFolder, toasts, dialogs
 * and started intents. Before each test, AppTest's @Before starts that server and empties
 * videoStoreFolder. Most tests begin with sync(), which stores a login and waits for the four
 * synced categories. Asynchronous work is awaited with until(), which idles the main looper and
 * polls; a fixed sleep plus a final idle is used where late answers must also land. nextStarted()
 * hands out started intents one at a time, so they are read in launch order.
 */
package jp.zaltato.koudoandroidapp

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import android.widget.VideoView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** One short test for each job of the app, run the way a student uses it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest : AppTest() {
    /**
     * Each read calls Realm.getDefaultInstance() anew, and each such call opens an instance that
     * openRealms() counts. Tests that compare counts therefore read this only outside the compared
     * window.
     */
    private val realm get() = Realm.getDefaultInstance()
    /**
     * Number of Realm instances open on every thread for the default configuration. Equal values
     * before and after a step show that the step closed each instance it opened.
     */
    private fun openRealms() = Realm.getGlobalInstanceCount(Realm.getDefaultConfiguration())

    @Test
    fun startOpensTheHomeScreenOverTheStore() {
        // The application object must be the app's TaskApp class, and the package's launcher
        // intent must name MainActivity.
        assertTrue(context is TaskApp)
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        // No Course rows are expected before any sync has run.
        assertEquals(0L, realm.where(Course::class.java).count())
    }

    /**
     * Fills in the login form and submits it, then waits until login_auth has any value. A refusal
     * writes "false", as the wrong-password test shows, so this returns after both outcomes and
     * callers check which one it was.
     */
    private fun tryLogin(id: String, password: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.username).setText(id)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<Button>(R.id.login).performClick()
        until("the login answer") { prefs.getString("login_auth", null) != null }
        return login
    }

    @Test
    fun loginSavesTheLoginAndOpensHome() {
        // AppTest does not reset the backend's request log, so it is emptied here to keep only
        // this test's requests.
        backend.Backend.requests.clear()
        val login = tryLogin("student@example.com", "secret1")
        // Exactly one login call must arrive, over TLS and as POST. The log holds the full request
        // URI, so the bare path also shows that no query string, and so no credentials, were put
        // in the URL.
        assertEquals(listOf("https POST /api/androidlogin2"), backend.Backend.requests.filter { "androidlogin2" in it })
        assertEquals("student@example.com", prefs.getString("login_id", null))
        assertEquals("secret1", prefs.getString("password", null))
        assertEquals("true", prefs.getString("login_auth", null))
        // The login screen closes itself, and the next started activity is the home screen.
        assertTrue(login.isFinishing)
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun wrongPasswordShowsTheLoginAgainAndBackIsHeld() {
        val login = tryLogin("student@example.com", "wrong")
        // The backend answers 401 for a wrong password; the app is then expected to store "false"
        // and start LoginActivity again.
        assertEquals("false", prefs.getString("login_auth", null))
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
        // onKeyDown returning true means the back press is consumed, and the screen stays open
        // instead of finishing.
        assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(!login.isFinishing)
    }

    @Test
    fun homeSignsInRegistersThePushTokenAndSyncsWithoutDuplicates() {
        backend.Backend.requests.clear()
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        // login() runs after buildActivity but before setup(). That order works because onCreate
        // only runs inside setup(), when the stored login is already there.
        login()
        val home = controller.setup().get()
        // The page the web view loads must not carry the password in its URL.
        assertFalse(shadowOf(home.findViewById<WebView>(R.id.webView)).lastLoadedUrl.orEmpty().contains("secret1"))
        until("the sync") { realm.where(Category::class.java).count() == 4L }
        // The token registered through api/push for this student must equal the one the app saved
        // under fcm_token.
        until("the push token") { backend.Backend.tokens["student@example.com"] == prefs.getString("fcm_token", null) }
        // Pausing and resuming the home screen is expected to start another sync; the checks below
        // make sure it adds no duplicate rows.
        controller.pause().resume()
        // The count is already 3 after the first sync, so this wait can pass at once. The sleep
        // and idle after it give the resumed screen's answers time to be stored before the lists
        // are compared.
        until("the second sync") { realm.where(Course::class.java).count() == 3L }
        Thread.sleep(500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Every request of both syncs must have gone over https; the log records plain ones as
        // "http ...".
        assertTrue(backend.Backend.requests.none { it.startsWith("http ") })
        // Course names are stored with their surrounding double quotes kept.
        assertEquals(listOf("\"基礎コース2020\"", "\"応用コース\"", "\"発展コース\""), realm.where(Course::class.java).findAll().map { it.course_name })
        // Four categories with ids 1 to 4, in this order, show that the second sync did not add
        // copies.
        assertEquals(listOf(1, 2, 3, 4), realm.where(Category::class.java).findAll().map { it.id })
        assertEquals(listOf("\"第1回 基礎\"", "\"第1回 導入\"", "\"第2回 応用\"", "\"第1回 発展\""), realm.where(Category::class.java).findAll().map { it.title })
    }

    @Test
    fun homeLinksOpenPdfLoginAndDownloadMaterialAndVideo() {
        val home = sync()
        // The backend's archive for course 12 puts each page under a "12/" folder entry.
        // Afterwards the img folder holds the archive itself beside the three pages, with no extra
        // "12" subfolder.
        link(home, "https://learning.example/mypage/material/12/zip")
        until("the material") { ShadowToast.getTextOfLatestToast() == "資料のダウンロードが完了しました。" }
        assertEquals(listOf("12.zip", "page1.png", "page2.png", "page3.png"), File(videoStoreFolder, "12/img").list()!!.sorted())

        // The backend serves the video when the path segment before v.mp4 is a lesson's
        // random_string. In its URL format that path is /media/{course id}/{lesson id}/..., so
        // this is lesson 259 of course 12.
        link(home, "https://cdn-cf-us-west-2.videog.jp/media/12/259/hls/k3f9a1/v.mp4")
        // One Limit row records the saved video, named by the lesson's title and holding the same
        // random_string.
        until("the video") { realm.where(Limit::class.java).count() == 1L }
        assertTrue(File(videoStoreFolder, "12/第1回 導入.mp4").length() > 0)
        val limit = realm.where(Limit::class.java).findFirst()!!
        assertEquals("第1回 導入.mp4", limit.filename)
        assertEquals("k3f9a1", limit.random_string)
        // The chapters are fetched by a separate request after the video. The sleep and idle let
        // that answer be stored before the Chapter rows are read.
        until("the lesson's chapters") { backend.Backend.requests.any { it.startsWith("https GET /api/chapter/259/") } }
        Thread.sleep(500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf("はじめに", "演習（問1～5）"), realm.where(Chapter::class.java).equalTo("course_to_download_id", "259").findAll().map { it.section_name })

        link(home, "https://learning.example/course/login")
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
        // Nothing is read after the PDF link. If that link had started an activity, the next
        // intent would be that one, and the MainActivity check below would fail.
        link(home, "https://learning.example/docs/guide.pdf")
        home.findViewById<Button>(R.id.button).performClick()
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun homeShowsTheErrorWhenADownloadFailsAndBackWalksHistory() {
        val home = sync()
        // The backend answers 404 to a material id with no matching course; the test expects the
        // failure toast for 99.
        link(home, "https://learning.example/mypage/material/99/zip")
        until("the failure") { ShadowToast.getTextOfLatestToast()?.startsWith("ダウンロードできませんでした。") == true }
        val web = home.findViewById<WebView>(R.id.webView)
        // Two history entries give the web view a page to return to, so the back key is expected
        // to go back once instead of leaving the screen.
        shadowOf(web).pushEntryToHistory("https://learning.example/mypage")
        shadowOf(web).pushEntryToHistory("https://learning.example/mypage/course")
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, shadowOf(web).goBackInvocations)
    }

    @Test
    fun bottomNavigationOpensHomeCourseListAndNotices() {
        val nav = sync().findViewById<BottomNavigationView>(R.id.nav_view)
        // Each selection must start one activity, and the intents are read here in turn.
        nav.selectedItemId = R.id.navigation_dashboard
        assertEquals(CourseList2Activity::class.java.name, nextStarted()!!.component!!.className)
        nav.selectedItemId = R.id.navigation_notifications
        assertEquals(PushActivity::class.java.name, nextStarted()!!.component!!.className)
        // PushActivity is built separately, since Robolectric only records a started intent and
        // does not launch it.
        val push = Robolectric.buildActivity(PushActivity::class.java).setup().get()
        push.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_home
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    /**
     * Builds every row without a recycled view and reads text1. This works for adapters whose rows
     * contain android.R.id.text1, such as TwoLineAdapter's.
     */
    private fun rows(list: ListView) = (0 until list.adapter.count).map {
        list.adapter.getView(it, null, list).findViewById<TextView>(android.R.id.text1).text.toString()
    }

    @Test
    fun courseListShowsRunningCoursesAndOpensTheTappedOnesLessons() {
        sync()
        val list = Robolectric.buildActivity(CourseList2Activity::class.java).setup().get().findViewById<ListView>(R.id.listView)
        // Only two of the three synced courses are listed, and without their quote characters.
        assertEquals(listOf("応用コース", "発展コース"), rows(list))
        shadowOf(list).performItemClick(1)
        val lessons = nextStarted()!!
        assertEquals(ButtonListActivity::class.java.name, lessons.component!!.className)
        // The tap passes the course id as a string extra and also writes quickplay to preferences.
        assertEquals("15", lessons.getStringExtra("courseid"))
        assertEquals("3", prefs.getString("quickplay", null))
    }

    private fun openLessons(position: Int): ButtonListActivity {
        val list = Robolectric.buildActivity(CourseList2Activity::class.java).setup().get().findViewById<ListView>(R.id.listView)
        shadowOf(list).performItemClick(position)
        // The intent started by the tap is handed to the new ButtonListActivity, so it gets the
        // tapped course's extras.
        return Robolectric.buildActivity(ButtonListActivity::class.java, nextStarted()).setup().get()
    }

    @Test
    fun lessonsFetchTheMaterialAndDownloadOpenAndDeleteAVideo() {
        val home = sync()
        // A stale 12.zip is planted first. The wait for four entries shows the material is still
        // fetched and unpacked instead of the leftover file being taken as done.
        File(videoStoreFolder, "12/img").mkdirs()
        File(videoStoreFolder, "12/img/12.zip").writeText("a download that stopped")
        val list = openLessons(0).findViewById<ListView>(R.id.listView)
        until("the material") { File(videoStoreFolder, "12/img").list()?.size == 4 }
        assertEquals(2, list.adapter.count)
        val row = list.adapter.getView(0, null, list)
        assertEquals("第1回 導入", row.findViewById<TextView>(R.id.item_title).text.toString())
        val deleteIcon = row.findViewById<ImageButton>(R.id.imageView2)
        // imageView2 stays hidden while the lesson's video is not saved.
        assertEquals(View.INVISIBLE, deleteIcon.visibility)
        shadowOf(list).performItemClick(0)
        // Tapping a lesson whose video is not saved starts nothing.
        assertNull(nextStarted())

        // The click on delete_button is followed by a wait for the save toast, so in this row that
        // button saves the video.
        row.findViewById<ImageButton>(R.id.delete_button).performClick()
        until("the video") { ShadowToast.getTextOfLatestToast() == "保存完了！" }
        // The same row view is updated in place once the save ends.
        assertEquals(View.VISIBLE, deleteIcon.visibility)
        // Row 0's view is passed back as convertView for row 1, whose video is not saved. The
        // button visibilities must be reset for row 1 rather than kept from row 0.
        val recycled = list.adapter.getView(1, list.adapter.getView(0, null, list), list)
        assertEquals(View.VISIBLE, recycled.findViewById<ImageButton>(R.id.delete_button).visibility)
        assertEquals(View.INVISIBLE, recycled.findViewById<ImageButton>(R.id.imageView2).visibility)
        val video = File(videoStoreFolder, "12/第1回 導入.mp4")
        assertTrue(video.exists())
        // The save also stores the lesson's two chapters, with ids 0 and 1.
        assertEquals(listOf(0, 1), realm.where(Chapter::class.java).equalTo("course_to_download_id", "259").findAll().map { it.id })
        shadowOf(list).performItemClick(0)
        val playerIntent = nextStarted()!!
        assertEquals(MatchListActivity::class.java.name, playerIntent.component!!.className)
        // The player finds its lesson through quickplay2, which holds the lesson id taken from the
        // video URL.
        assertEquals("259", prefs.getString("quickplay2", null))
        // This video has no Limit record; the player switches to the course's second material.
        link(home, "https://learning.example/mypage/material/12_2/zip")
        until("the second material") { File(videoStoreFolder, "12_2/img").list()?.size == 3 }
        val player = Robolectric.buildActivity(MatchListActivity::class.java, playerIntent).setup().get()
        player.findViewById<Button>(R.id.button3).performClick()
        // Choosing item 1 and confirming switches the pages to the second material, which has two.
        shadowOf(dialog()).clickOnItem(1)
        ok(dialog())
        assertEquals(2, player.findViewById<ListView>(R.id.listview).adapter.count)

        deleteIcon.performClick()
        // Deleting asks for confirmation first; only after OK is the file gone.
        ok(ShadowDialog.getLatestDialog())
        assertFalse(video.exists())
        assertEquals("削除しました", ShadowToast.getTextOfLatestToast())
    }

    /** The home screen's downloads of a lesson's video and both of its course's materials. */
    private fun downloadLesson(home: MainActivity) {
        // The toast is reset before each material, so the wait cannot be met by the previous
        // material's toast.
        for (material in listOf("12", "12_2")) {
            ShadowToast.reset()
            link(home, "https://learning.example/mypage/material/$material/zip")
            until("material $material") { ShadowToast.getTextOfLatestToast() == "資料のダウンロードが完了しました。" }
        }
        link(home, "https://cdn-cf-us-west-2.videog.jp/media/12/259/hls/k3f9a1/v.mp4")
        // The video is the last step, so a Limit row means the whole lesson has been downloaded.
        until("the video") { realm.where(Limit::class.java).count() == 1L }
    }

    /**
     * The latest AlertDialog, so each call sees the dialog opened by the most recent click.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    @Test
    fun playerShowsTheVideoWithPagesAndJumpsSwitchesAndChangesSpeed() {
        downloadLesson(sync())
        val lessons = openLessons(0).findViewById<ListView>(R.id.listView)
        shadowOf(lessons).performItemClick(0)
        val player = Robolectric.buildActivity(MatchListActivity::class.java, nextStarted()).setup().get()
        val video = player.findViewById<VideoView>(R.id.videoview_id)
        // The player is pointed at the saved file of lesson 259 in course 12's folder.
        assertEquals("$videoStoreFolder" + "12/第1回 導入.mp4", shadowOf(video).videoPath)
        val pages = player.findViewById<ListView>(R.id.listview)
        // Three pages, the same count as course 12's first material unpacked in the home-screen
        // test.
        assertEquals(3, pages.adapter.count)

        player.findViewById<Button>(R.id.button1).performClick()
        // Each chapter item shows its name and its start time as h:m:s.
        assertEquals(listOf("はじめに 0:0:0", "演習（問1～5） 1:2:5"), shadowOf(dialog()).items.map { it.toString() })
        shadowOf(dialog()).clickOnItem(1)
        ok(dialog())
        // 1:2:5 is 1×3600 + 2×60 + 5 = 3725 seconds, so the video seeks to 3,725,000 ms.
        assertEquals(3725000, video.currentPosition)

        player.findViewById<Button>(R.id.button2).performClick()
        // Confirming the page dialog with nothing typed must not throw, since the test goes
        // straight on.
        ok(dialog())
        player.findViewById<Button>(R.id.button2).performClick()
        (shadowOf(dialog()).view as EditText).setText("2")
        ok(dialog())
        // Page "2" selects list position 2.
        assertEquals(2, pages.selectedItemPosition)
        player.findViewById<Button>(R.id.button2).performClick()
        (shadowOf(dialog()).view as EditText).setText("1#")
        ok(dialog())
        // Input that is not a number, such as "1#", leaves the selection where it was.
        assertEquals(2, pages.selectedItemPosition)

        player.findViewById<Button>(R.id.button3).performClick()
        shadowOf(dialog()).clickOnItem(1)
        ok(dialog())
        // Switching to the second material cuts the list to its two pages.
        assertEquals(2, pages.adapter.count)

        player.findViewById<Button>(R.id.button4).performClick()
        shadowOf(dialog()).clickOnItem(2)
        ok(dialog())
        // Speed item 2 sets the changeSpeed field to 2.0.
        assertEquals(2.0f, player.changeSpeed)

        player.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        // The up button closes the player.
        assertTrue(player.isFinishing)
    }

    private fun push(vararg data: Pair<String, String>) {
        // The message data travels as the intent's extras, and "from" names the sending topic.
        val message = Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "/topics/test")
        data.forEach { message.putExtra(it.first, it.second) }
        // create() and then startCommand() make the service handle this one intent.
        Robolectric.buildService(MyFirebaseMessagingService::class.java, message).create().startCommand(0, 1)
    }

    @Test
    fun pushMessagesAreSavedAsTasksAndOnesWithoutTitleAreNot() {
        val open = openRealms()
        push("custom_title" to "休講のお知らせ", "custom_body" to "第2回は休講です")
        push("custom_title" to "資料更新", "custom_body" to "資料2を追加しました")
        // A message without custom_title is not saved as a task.
        push("custom_body" to "題名なし")
        // A message with a title but no custom_body is saved, with empty contents.
        push("notification_title" to "通知", "custom_title" to "本文のない通知")
        // Handling all four messages must leave the open-instance count unchanged. It is checked
        // before the realm getter is used again.
        assertEquals(open, openRealms())
        val tasks = realm.where(Task::class.java).findAll()
        // Task ids run 0, 1, 2 in arrival order; the untitled message takes no id.
        assertEquals(listOf(0, 1, 2), tasks.map { it.id })
        assertEquals(listOf("休講のお知らせ", "資料更新", "本文のない通知"), tasks.map { it.title })
        assertEquals("", tasks[2]!!.contents)
        assertEquals("第2回は休講です", tasks[0]!!.contents)
    }

    @Test
    fun noticesListTasksNewestFirstAndClearNotifications() {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A notification posted beforehand must be cleared when the notice list opens.
        nm.notify(1, Notification())
        push("custom_title" to "一通目", "custom_body" to "a")
        // The pauses make each message arrive at a later millisecond than the one before it.
        Thread.sleep(5)
        push("custom_title" to "二通目", "custom_body" to "b")
        // The count is taken after the pushes, so it measures only the screen's own instances.
        val open = openRealms()
        val controller = Robolectric.buildActivity(PushActivity::class.java).setup()
        val notices = controller.get()
        val list = notices.findViewById<ListView>(R.id.listView)
        assertEquals(listOf("二通目", "一通目"), rows(list))
        assertEquals(0, shadowOf(nm).allNotifications.size)
        Thread.sleep(5)
        push("custom_title" to "三通目", "custom_body" to "c")
        // A message that arrives while the screen is open must appear on top without reopening the
        // screen.
        assertEquals(listOf("三通目", "二通目", "一通目"), rows(notices.findViewById(R.id.listView)))
        controller.destroy()
        // Destroying the screen must close every Realm instance it opened.
        assertEquals(open, openRealms())
    }

    @Test
    fun allCoursesListEveryCourseAndOpenTheVideoList() {
        sync()
        val list = Robolectric.buildActivity(CourseListActivity::class.java).setup().get().findViewById<ListView>(R.id.listView)
        // Unlike the running-course list, this one shows every course.
        assertEquals(listOf("基礎コース2020", "応用コース", "発展コース"), rows(list))
        shadowOf(list).performItemClick(1)
        val videos = nextStarted()!!
        assertEquals(VideoListActivity::class.java.name, videos.component!!.className)
        assertEquals("12", videos.getStringExtra("tapcourseid"))
        assertEquals("2", prefs.getString("quickplay", null))
    }

    @Test
    fun downloadsListCoursesAndTheirNamesAndOpenTheVideoList() {
        sync()
        val downloads = Robolectric.buildActivity(DownloadListActivity::class.java).setup().get()
        // Both lists show the three course names.
        assertEquals(listOf("基礎コース2020", "応用コース", "発展コース"), rows(downloads.findViewById(R.id.listView)))
        val names = downloads.findViewById<ListView>(R.id.listView2)
        assertEquals(listOf("基礎コース2020", "応用コース", "発展コース"), rows(names))
        shadowOf(names).performItemClick(1)
        val videos = nextStarted()!!
        assertEquals(VideoListActivity::class.java.name, videos.component!!.className)
        // The tapped name's choice is passed as an Int extra named word, not as a string.
        assertEquals(2, videos.getIntExtra("word", 0))
        val lessons = Robolectric.buildActivity(VideoListActivity::class.java, videos).setup().get()
        // The video list built from that intent shows the lessons with their quotes kept.
        assertEquals(listOf("\"第1回 導入\"", "\"第2回 応用\""), rows(lessons.findViewById(R.id.listView)))
    }

    @Test
    fun videoListShowsTheCoursesLessonsOpensThePlayerAndDeletesOnLongPress() {
        downloadLesson(sync())
        // quickplay is written directly, as the course list's tap would write it, to pick the
        // course.
        prefs.edit().putString("quickplay", "2").commit()
        val list = Robolectric.buildActivity(VideoListActivity::class.java).setup().get().findViewById<ListView>(R.id.listView)
        assertEquals(listOf("\"第1回 導入\"", "\"第2回 応用\""), rows(list))
        // text2 holds the quoted start date on one line and the viewing limit on the next.
        assertEquals("\"2026-04-01 00:00:00\"\n視聴期限: 2099-03-31 23:59:59",
            list.adapter.getView(0, null, list).findViewById<TextView>(android.R.id.text2).text.toString())
        shadowOf(list).performItemClick(0)
        assertEquals(MatchListActivity::class.java.name, nextStarted()!!.component!!.className)
        assertEquals("259", prefs.getString("quickplay2", null))

        // The listener is called with a null view, so it must not depend on the row view. Row 1's
        // lesson has no saved video, and confirming its delete leaves the one Limit row in place.
        list.onItemLongClickListener.onItemLongClick(list, null, 1, list.adapter.getItemId(1))
        ok(ShadowDialog.getLatestDialog())
        assertEquals(1L, realm.where(Limit::class.java).count())
        list.onItemLongClickListener.onItemLongClick(list, null, 0, list.adapter.getItemId(0))
        ok(ShadowDialog.getLatestDialog())
        // Deleting row 0 removes both its Limit row and its file.
        assertEquals(0L, realm.where(Limit::class.java).count())
        assertFalse(File(videoStoreFolder, "12/第1回 導入.mp4").exists())
        assertEquals("削除しました", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun savedVideoPlaysTheChosenLimitsFile() {
        downloadLesson(sync())
        // Here quickplay holds the lesson id, and the player opens the file named by that lesson's
        // Limit row.
        prefs.edit().putString("quickplay", "259").commit()
        val activity = Robolectric.buildActivity(VideoActivity::class.java).setup().get()
        val path = shadowOf(activity.findViewById<VideoView>(R.id.videoview_id)).videoPath
        assertEquals(videoStoreFolder + "12/第1回 導入.mp4", path)
        assertTrue(File(path).exists())
    }

    @Test
    fun dialogListenersRecordTheChoiceAndLog() {
        val choice = SampleDialogClick()
        choice.tv = TextView(context)
        // Any dialog will do, since the listeners only receive it as the DialogInterface argument.
        val dialog = ShadowDialog.getLatestDialog() ?: android.app.Dialog(context)
        // A positive click before any choice reports the unselected label.
        choice.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
        assertEquals("未選択が選ばれました。", choice.tv!!.text.toString())
        // Item 1 is remembered and reported by the next positive click.
        choice.onClick(dialog, 1)
        choice.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
        assertEquals("たけのこの里が選ばれました。", choice.tv!!.text.toString())

        val out = System.out
        val printed = java.io.ByteArrayOutputStream()
        // System.out is swapped for a buffer and restored in finally, even if onClick throws.
        System.setOut(java.io.PrintStream(printed))
        try {
            SampleDialogClick2().onClick(dialog, 0)
        } finally {
            System.setOut(out)
        }
        // Exactly "asas" must be printed, with no line break.
        assertEquals("asas", printed.toString())
        MatchListActivity.SampleDialogClick().onClick(dialog, 2)
        // The third listener logs the chosen index under the tag "which".
        assertEquals("2", ShadowLog.getLogsForTag("which").last().msg)
    }
}
