/*
 * Checks that downloads and deletes refuse file names that climb out of videoStoreFolder with
 * "..". Also checks that the player shows no pages and disables its switch for a lesson without
 * any. It uses the same AppTest helpers and local backend as JobsTest.
 */
package jp.zaltato.koudoandroidapp

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest : AppTest() {
    @Test
    fun downloadsAndDeletesRefusePathsThatLeaveTheFilesFolder() {
        val home = sync()
        // ".." stands where the material id goes. Whatever happens to the request, the check below
        // shows that no img folder was made above videoStoreFolder.
        link(home, "https://learning.example/mypage/material/../zip")
        until("the refusal") { ShadowToast.getTextOfLatestToast()?.startsWith("ダウンロードできませんでした。") == true }
        assertFalse(File(videoStoreFolder, "../img").exists())

        var written: Boolean? = null
        AsyncFileWriteTask(context, object : AsyncFileWriteTask.Observer {
            override fun onWriteFile(result: Boolean?) { written = result }
        }).execute("https://learning.example/api/zip/12", "../../outside.zip", "12")
        until("the refusal") { written != null }
        // The observer must receive false, and no archive may appear.
        assertEquals(false, written)
        assertFalse(File(videoStoreFolder, "outside.zip").exists())

        // @Before recreates only videoStoreFolder, so this file above it is deleted by hand at the
        // end.
        val outside = File(videoStoreFolder, "../outside.mp4")
        outside.writeText("not the app's")
        val adapter = MyArrayAdapter(android.view.ContextThemeWrapper(context, R.style.AppTheme), 0, "student@example.com")
        adapter.add(ListItem("../../outside", "259", "", "12", listOf("259"), ""))
        val list = ListView(context)
        val deleteIcon = adapter.getView(0, null, list).findViewById<ImageButton>(R.id.imageView2)
        // The icon is made visible by hand, since this item's video was never saved.
        deleteIcon.visibility = View.VISIBLE
        deleteIcon.performClick()
        ok(ShadowDialog.getLatestDialog())
        // Confirming the delete must leave the outside file in place and report it as missing.
        assertTrue(outside.exists())
        assertEquals("ファイルが存在しません", ShadowToast.getTextOfLatestToast())
        outside.delete()
    }

    @Test
    fun playerOfALessonWithoutPagesOrSecondMaterialShowsNoPagesAndNoSwitch() {
        sync()
        prefs.edit().putString("quickplay2", "261").commit()
        val player = Robolectric.buildActivity(MatchListActivity::class.java).setup().get()
        // With no pages for lesson 261, the page list gets no adapter at all.
        assertNull(player.findViewById<ListView>(R.id.listview).adapter)
        assertFalse(player.findViewById<Button>(R.id.button3).isEnabled)

        // The lesson's chapter is saved, but its course has no material folder.
        io.realm.Realm.getDefaultInstance().executeTransaction { it.copyToRealmOrUpdate(Chapter().apply {
            id = 7; section_id = "1"; section_name = "復習"; start_time = "0"; course_to_download_id = "261"; course_id = "12" }) }
        val withChapter = Robolectric.buildActivity(MatchListActivity::class.java).setup().get()
        assertNull(withChapter.findViewById<ListView>(R.id.listview).adapter)
    }
}
