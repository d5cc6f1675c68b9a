package jp.zaltato.koudoandroidapp

import android.view.KeyEvent
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import io.realm.Realm
import org.junit.Assert.assertEquals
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
    private val realm get() = Realm.getDefaultInstance()

    @Test
    fun startOpensTheHomeScreenOverTheStore() {
        assertTrue(context is TaskApp)
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertEquals(0L, realm.where(Course::class.java).count())
    }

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
        val login = tryLogin("student@example.com", "secret1")
        assertEquals("student@example.com", prefs.getString("login_id", null))
        assertEquals("secret1", prefs.getString("password", null))
        assertEquals("true", prefs.getString("login_auth", null))
        assertTrue(login.isFinishing)
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun wrongPasswordShowsTheLoginAgainAndBackIsHeld() {
        val login = tryLogin("student@example.com", "wrong")
        assertEquals("false", prefs.getString("login_auth", null))
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(!login.isFinishing)
    }

    @Test
    fun homeSignsInRegistersThePushTokenAndSyncsWithoutDuplicates() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        login()
        val home = controller.setup().get()
        assertTrue(shadowOf(home.findViewById<WebView>(R.id.webView)).lastLoadedUrl
            .endsWith("/api/androidlogin2?email=student%40example.com&password=secret1&auth=2"))
        until("the sync") { realm.where(Category::class.java).count() == 3L }
        until("the push token") { backend.Backend.tokens["student@example.com"] == prefs.getString("fcm_token", null) }
        controller.pause().resume()
        until("the second sync") { realm.where(Course::class.java).count() == 2L }
        Thread.sleep(500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf("\"基礎コース2020\"", "\"応用コース\""), realm.where(Course::class.java).findAll().map { it.course_name })
        assertEquals(listOf("\"第1回 基礎\"", "\"第1回 導入\"", "\"第2回 応用\""), realm.where(Category::class.java).findAll().map { it.title })
    }

    private fun link(home: MainActivity, url: String) {
        val web = home.findViewById<WebView>(R.id.webView)
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url)
    }

    @Test
    fun homeLinksOpenPdfLoginAndDownloadMaterialAndVideo() {
        val home = sync()
        link(home, "https://koudo.jp/mypage/material/12/zip")
        until("the material") { ShadowToast.getTextOfLatestToast() == "資料のダウンロードが完了しました。" }
        assertEquals(listOf("12.zip", "page1.png", "page2.png", "page3.png"), File(videoStoreFolder, "12/img").list()!!.sorted())

        link(home, "https://cdn-cf-us-west-2.videog.jp/media/12/2/hls/k3f9a1/v.mp4")
        until("the video") { realm.where(Limit::class.java).count() == 1L }
        assertTrue(File(videoStoreFolder, "12/第1回 導入.mp4").length() > 0)
        val limit = realm.where(Limit::class.java).findFirst()!!
        assertEquals("第1回 導入.mp4", limit.filename)
        assertEquals("k3f9a1", limit.random_string)
        assertEquals(listOf("はじめに", "演習（問1～5）"), realm.where(Chapter::class.java).equalTo("course_to_download_id", "2").findAll().map { it.section_name })

        link(home, "https://koudo.jp/course/login")
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
        link(home, "https://koudo.jp/docs/guide.pdf")
        home.findViewById<Button>(R.id.button).performClick()
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun homeShowsTheErrorWhenADownloadFailsAndBackWalksHistory() {
        val home = sync()
        link(home, "https://koudo.jp/mypage/material/99/zip")
        until("the failure") { ShadowToast.getTextOfLatestToast()?.startsWith("ダウンロードできませんでした。") == true }
        val web = home.findViewById<WebView>(R.id.webView)
        shadowOf(web).pushEntryToHistory("https://koudo.jp/mypage")
        shadowOf(web).pushEntryToHistory("https://koudo.jp/mypage/course")
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, shadowOf(web).goBackInvocations)
    }
}
