/*
 * Plays one locally stored video with media controls and no title bar. onResume reads a numeric id
 * saved under quickplay in the DataStore preferences and looks up the matching Limit row in the
 * default Realm. The file path is built from that row, and playback starts at once. The Realm is
 * opened in onCreate, so onResume can use it, and closed in onDestroy.
 */
package jp.zaltato.koudoandroidapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.Window
import android.widget.MediaController
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import io.realm.Realm
import java.io.File

class VideoActivity : AppCompatActivity() {

  //Realm

  private lateinit var mRealm: Realm

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    setContentView(R.layout.layout_media)


    //ファイルチェック
    var filesDir: File = File("/data/data/jp.zaltato.koudoandroidapp/files/").absoluteFile
    filesDir.listFiles()

    mRealm = Realm.getDefaultInstance()


  }

  override fun onResume() {
    super.onResume()

    val intent: Intent = Intent(applicationContext, VideoActivity::class.java)
    var position = intent.getIntExtra("tapid", 3)

    Log.d("position", position.toString())
    Log.d("getExternal", Environment.getExternalStorageDirectory().toString())


    // Setting the layout again replaces the view hierarchy, so each resume configures a new
    // VideoView.
    setContentView(R.layout.layout_media)


    val sharedPreferences = getSharedPreferences("DataStore", Context.MODE_PRIVATE)
    val quickplay: String = sharedPreferences.getString("quickplay", "")!!

    // The MediaController provides play, pause and seek controls for the VideoView it is attached
    // to.
    val mcv = MediaController(this)

    val video2 = findViewById<VideoView>(R.id.videoview_id)
    video2.setMediaController(mcv)

    // quickplay must hold the id of an existing Limit row as a decimal string. The empty default
    // makes parseInt throw, and a missing row makes the non-null assertion throw.
    val limit = mRealm.where(Limit::class.java).equalTo("id", Integer.parseInt(quickplay)).findFirst()!!
    // The video file is read from its course folder (Limit.contract_num) by the filename stored in Limit.
    video2.setVideoPath("/data/data/jp.zaltato.koudoandroidapp/files/" + limit.contract_num + "/" + limit.filename)


    video2.start()

  }

  override fun onDestroy() {
    super.onDestroy()
    mRealm.close()
  }
}
