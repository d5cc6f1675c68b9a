package jp.zaltato.koudoandroidapp

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import backend.Backend
import io.realm.Realm
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The back end stand-in runs, and the device's files folder is made anew, as installing the app makes it. */
abstract class AppTest {
    /**
     * Robolectric makes a new application for every test, so this is read on each access.
     */
    val context: Context get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE)

    @Before
    fun device() {
        // start runs the server only once per JVM, so calling it before every test is cheap.
        Backend.start()
        // Emptied before every test so that no earlier download or partial file carries over.
        File(videoStoreFolder).deleteRecursively()
        File(videoStoreFolder).mkdirs()
    }

    fun login(id: String = "student@example.com", password: String = "secret1") {
        // commit writes synchronously, so nothing is still pending when the activity under test
        // starts.
        prefs.edit().putString("login_id", id).putString("password", password).putString("login_auth", "true").commit()
    }

    /** Runs the main looper until the condition holds: Fuel and AsyncTask post their results there. */
    fun until(what: String, condition: () -> Boolean) {
        // 400 rounds with a 25 ms sleep: about 10 s, plus idling time, before failing.
        repeat(400) {
            // Idles first so that results already posted are handled before the check.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("timed out waiting for $what")
    }
}

/** The home screen's course sync, as a signed-in student sees it on start. */
fun AppTest.sync(): MainActivity {
    login()
    val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Four categories mark the end of the sync.
    until("the course sync") { Realm.getDefaultInstance().where(Category::class.java).count() == 4L }
    return home
}

/**
 * Removes and returns the oldest started intent not yet read, or null when there is none.
 */
fun AppTest.nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/** The dialog's positive button; its click reaches the listener through the main looper. */
fun ok(dialog: android.app.Dialog) {
    ((dialog as? androidx.appcompat.app.AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)
        ?: (dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick()
    // Idles so that the listener has run before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle()
}

/** A link tapped in the home screen's web view. */
fun link(home: MainActivity, url: String) {
    val web = home.findViewById<WebView>(R.id.webView)
    // Only the client's handling runs. The web view itself loads nothing here.
    shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url)
}
