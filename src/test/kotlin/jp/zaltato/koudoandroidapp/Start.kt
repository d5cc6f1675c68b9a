/*
 * Starts the app the way the manifest's launcher does, signed in as the default student. It prints
 * the first screen, the bottom navigation labels and the synced course names. Nothing is asserted
 * except that a course arrives before until() times out.
 */
package jp.zaltato.koudoandroidapp

import android.webkit.WebView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.realm.Realm
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start: Robolectric launches the manifest's launcher activity, with its application
 * class, against the back end stand-in, signed in as the first student of stubs/backend/data.json.
 */
@RunWith(RobolectricTestRunner::class)
class Start : AppTest() {
    @Test
    fun start() {
        login()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // The launcher intent's class name is cast to MainActivity's class, and the intent itself
        // is passed in, as a real launch would pass it.
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<MainActivity>, launch).setup().get()
        println("up: ${context.javaClass.simpleName} started ${activity.javaClass.simpleName}")
        val web = activity.findViewById<WebView>(R.id.webView)
        println("first screen: web view, user agent ${web.settings.userAgentString}")
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view).menu
        println("bottom navigation: " + (0 until nav.size()).joinToString(" / ") { nav.getItem(it).title })
        until("the course sync") { Realm.getDefaultInstance().where(Course::class.java).count() > 0 }
        val courses = Realm.getDefaultInstance().where(Course::class.java).findAll()
        println("synced courses: " + courses.joinToString { it.course_name })
    }
}
