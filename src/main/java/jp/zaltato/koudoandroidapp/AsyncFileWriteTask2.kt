/*
 * Downloads a file over an HTTP GET on a background thread into the app's internal files folder,
 * under a folder per course, and reports the byte count to UI widgets the caller attaches first.
 * execute takes three strings: the URL, the target file name and a course id. A URL containing
 * "zip" with a non-empty course id is saved into the course's img folder and then unpacked there
 * by extract. Any other download is saved straight into the course folder. After each chunk the
 * running byte total and the content length are published, and onProgressUpdate turns them into a
 * percentage on the bar and its text.
 */
package jp.zaltato.koudoandroidapp

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream


// ファイルをダウンロードして内部ストレージに保存するAsyncTask
class AsyncFileWriteTask2(private val mContext: Context) : AsyncTask<String, String, Boolean>() {
    // Observerインターフェース
    interface Observer {
        fun onWriteFile(result: Boolean?)
    }

    private var isShowProgress: Boolean? = false

    /**
     * While bar stays null, onProgressUpdate skips every widget update; once bar is set, barText,
     * downloadButton and deleteIcon must be set as well, or the !! calls throw.
     */
    var bar: ProgressBar? = null
    var barText: TextView? = null
    var deleteIcon: ImageButton? = null
    var downloadButton: ImageButton? = null
    fun setProgressBar(bar: ProgressBar) {
        this.bar = bar
    }

    fun setProgressText(barText: TextView) {
        this.barText = barText
    }

    /**
     * Stores the download button, which is hidden once progress reaches 99 or 100 percent.
     */
    fun setStatus(button: ImageButton) {
        this.downloadButton = button
    }

    /**
     * Stores the delete icon, which is made visible at that same point.
     */
    fun setStatus2(icon: ImageButton) {
        this.deleteIcon = icon
    }

    override fun onPreExecute() {
        super.onPreExecute()
        Log.d("onPreExecute", "onPreExecute")
    }

    // zipファイルを展開してimgディレクトリに保存する
    fun extract(filename: String?, byteDownload: String?, course_id: String, totalsize: Int) {
        try {
            var ze: ZipEntry? = null
            // The archive is the file doInBackground just wrote; each entry is streamed out in
            // full before the next one is read.
            val zis = ZipInputStream(FileInputStream(filename));
            Log.d("ここの処理にはいってきているか","前")
            // The run block assigns the next entry and also yields it, so the loop stops when
            // nextEntry returns null after the last entry.
            while (run { ze = zis.nextEntry; ze } != null) {
                Log.d("ここの処理にはいってきているか",ze!!.name)
                // Only the last path part is kept, so an entry such as a/b.png is written as
                // img/b.png and any folders in the archive are flattened.
                var newfile  = File(ze!!.name)

                val path: String = newfile.name.toString()
                // Entries without a dot, such as folder entries, are not read; nextEntry skips
                // past their data.
                if (path.contains(".")) {//拡張子をもっているか　 このディレクトリにはdocumentと画像の両方があるから区別をつけるため
                    Log.d("newfile.getName()", newfile.name.toString())
                    // Files go into <files>/<course_id>/img, which doInBackground creates before
                    // calling; an existing file with the same name is overwritten.
                    var bufferedOutputStream = BufferedOutputStream(FileOutputStream("/data/data/jp.zaltato.koudoandroidapp/files/${course_id}/img/" + newfile.name))
                    var buf = ByteArray(1024)
                    var len = 0
                    //zisからデータを読み取ってbufに格納する
                    while (zis.read(buf).also { len = it } != -1) {
                        //bufに読み込んだlenバイト分を書き込む
                        bufferedOutputStream.write(buf, 0, len)
                    }
                    // 書き込み処理をフラッシュする
                    bufferedOutputStream.flush()
                    // ストリームを閉じる
                    bufferedOutputStream.close()
                    // エントリを閉じる
                    zis.closeEntry()
                }
            }
            // Sends the final byte count and the content length once more after all entries are
            // written, so the completion handling in onProgressUpdate also runs after unpacking.
            publishProgress(byteDownload, totalsize.toString())

            //クローズ処理
            zis.close()
        } catch (fe: FileNotFoundException) {
            // Errors while unpacking are printed and swallowed, so doInBackground carries on after
            // extract returns.
            fe.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }// extract

    /**
     * Runs on the UI thread and receives the running byte count and the total size as strings from
     * publishProgress.
     */
    override fun onProgressUpdate(vararg params: String) {

        Log.d("ファイル名保存部分3", params[0])

        val receivedbyte = params[0].toFloat()
        val filesize = params[1]

        // A size of "zip" skips the whole update; every publishProgress call in this class passes
        // the numeric content length instead.
        if (filesize != "zip") {


            // Float division, then truncation; for example 2048.0 of 4096 gives (2048/4096)*100 =
            // 50, shown as 50%.
            val percentage = ((receivedbyte / params[1].toFloat()) * 100).toInt()
            if (bar !== null) {
                bar!!.setProgress(percentage)

                //プログレスバーのテキスト
                barText!!.text = "$percentage%"
                // Either 99 or 100 switches the row to its saved state; because of truncation,
                // 99500 of 100000 bytes already gives 99.
                if (percentage.toString() == "99" || percentage.toString() == "100") {
                    bar!!.setProgress(0)

                    barText!!.text = "待機中"
                    // The bar, its text and the download button are hidden and the delete icon is
                    // shown, which marks the item as saved.
                    bar!!.visibility = View.INVISIBLE
                    barText!!.visibility = View.INVISIBLE
                    downloadButton!!.visibility = View.INVISIBLE
                    //削除ボタンとくになし　表示するのみ
                    deleteIcon!!.visibility = View.VISIBLE

                    Toast.makeText(mContext, "保存完了！", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * params are the URL, the file name and the course id; index 2 is read in both branches, so
     * all three must be given.
     */
    override fun doInBackground(vararg params: String): Boolean {
        // ファイル処理

        if (params[0].contains("zip") && params[2] != "") {//zipファイル

            try {

                var param2 = params[2].toString()

                // mkdir creates only one level, so the course folder is made before its img child.
                val path = "/data/data/jp.zaltato.koudoandroidapp/files/${param2}"
                var file = File(path);
                if (!file.exists()) {
                    file = File("/data/data/jp.zaltato.koudoandroidapp/files/${param2}")//ディレクトリ作成
                    Log.d("現在の保存ディレクトリ", file.toString())
                    file.mkdir()
                }
                //img格納
                val path2 = "/data/data/jp.zaltato.koudoandroidapp/files/${param2}/img"
                var file2 = File(path2);
                if (!file2.exists()) {
                    file2 = File("/data/data/jp.zaltato.koudoandroidapp/files/${param2}/img")//ディレクトリ作成
                    Log.d("現在の保存ディレクトリ", file2.toString())
                    file2.mkdir()
                }



                var urlcom : String = params[0].replace("https://learning.example", "https://learning.example")//文字列のreplace
                val url = URL(urlcom)//URLオブジェクト作成
                var byteDownload = 0f
                Log.d("doInBackground",params.toString())
                val connection = url.openConnection() as HttpURLConnection //型変換
                Log.d("storedFile", "")
                // serverに接続
                connection.requestMethod = "GET"
                // The read timeout is 50000 ms, which is 50 seconds for each blocking read; no
                // connect timeout is set.
                connection.readTimeout = 50000
                connection.connect()
                val responseCode: Int = connection.getResponseCode()//レスポンスコードを取得
                // サーバーからのデータをファイルに保存
                if (responseCode == HttpURLConnection.HTTP_OK) {//サーバーと通信成功
                    // contentLength is -1 when the server sends no length header; it is passed on
                    // unchanged as the progress total.
                    val totalsize = connection.contentLength
                    val inputStream = connection.getInputStream()

                    val buf = ByteArray(4096)
                    var len = 0
                    Log.d("param1の値", params[1])
                    //file name を/data/data/内部ストレージ/画像ファイルに write()
                    val store = FileOutputStream(File(file2, params[1]))

                    do {

                        len = inputStream.read(buf)
                        if (len < 0) break//-1が返ったら読み込み終了
                        store.write(buf, 0, len)
                        byteDownload += len

                        Log.d("publishProgress", byteDownload.toString())
                        // Progress is published after every chunk, for example 4096, 8192 and so
                        // on against the content length.
                        publishProgress(byteDownload.toString(), totalsize.toString())
                        Log.d("extract2の検証", params[1].toString())
                        Log.d("extract2の検証", params[2].toString())

                    } while (true)// 読み込み処理を継続
                    Log.d("ログ", len.toString())
                    // The path rebuilt here names the same file that store is writing, File(file2,
                    // params[1]).
                    extract("/data/data/jp.zaltato.koudoandroidapp/files/${params[2].toString()}/img/${params[1].toString()}", byteDownload.toString(), params[2].toString(), totalsize)

                    store.close()
                    inputStream.close()
                    connection.disconnect()
                    jacksonObjectMapper()
                    return true
                }
            } catch (e: IOException) {
                // Any IOException, including a failed connect or read, ends the task with false.
                return false
            }
        }

 else {

            //mp4ファイル
            try {

         // Runs for any URL without "zip" or with an empty course id; it also creates the img
         // folder, but saves the body into the course folder itself.
         Log.d("ここにくる引数",params[0])


                Log.d("movieFile", params[0])
                Log.d("param2", params[2].toString())

                var param2 = params[2].toString()

                val path = "/data/data/jp.zaltato.koudoandroidapp/files/${param2}"
                var file = File(path);
                if (!file.exists()) {
                    file = File("/data/data/jp.zaltato.koudoandroidapp/files/${param2}")//ディレクトリ作成
                    Log.d("現在の保存ディレクトリ", file.toString())
                    file.mkdir()
                }
                //img格納
                val path2 = "/data/data/jp.zaltato.koudoandroidapp/files/${param2}/img"
                var file2 = File(path2);
                if (!file2.exists()) {
                    file2 = File("/data/data/jp.zaltato.koudoandroidapp/files/${param2}/img")//ディレクトリ作成
                    Log.d("現在の保存ディレクトリ", file2.toString())
                    file2.mkdir()
                }

                val url = URL(params[0])//URLオブジェクト作成(取得したMP4ファイルのURL)

                Log.d("ファイル名保存4", params[0].toString())

                val connection = url.openConnection() as HttpURLConnection //型変換
                Log.d("storedFile", "")
                connection.requestMethod = "GET"
                connection.readTimeout = 50000
                connection.connect()
                val responseCode: Int = connection.getResponseCode()//レスポンスコードを取得

                // The length is read before the status check, so it is taken for replies other
                // than 200 as well.
                val totalsize = connection.contentLength//サーバーから受け取ったバイト数
                Log.d("HttpURLConnection", responseCode.toString())
                Log.d("storedFile", "")
                // サーバーからのデータをファイルに保存
                if (responseCode == HttpURLConnection.HTTP_OK) {//サーバーと通信成功
                    val inputStream = connection.getInputStream()

                    val buf = ByteArray(4096)
                    var len = 0
                    Log.d("params[0]の値動画",params[0].toString())
                    Log.d("params[1]",params[1].toString())
                    Log.d("params[1]",params[1].toString())
                    Log.d("params[1]の値動画",params[1].toString())
                    // The video is stored as <files>/<course>/<params[1]>, the same form of path
                    // ButtonListActivity checks before opening a lesson.
                    val store = FileOutputStream(File(file, params[1]))
                    var byteDownload = 0f
                    do {//読み込み処理

                        len = inputStream.read(buf)
                        if (len < 0) break//-1が返ったら、すべて読み込めたときの処理
                        store.write(buf, 0, len)

                        byteDownload = byteDownload + len

                        Log.d("publishProgress", byteDownload.toString())
                        publishProgress(byteDownload.toString(), totalsize.toString())

                    } while (true)// 読み込み処理を継続


                    Log.d("ログ", len.toString())

                    store.close()
                    inputStream.close()
                    connection.disconnect()

                }
            } catch (e: IOException) {
                return false
            }

        }
        // Reached when the zip branch gets a status other than 200, and at the end of the video
        // branch.
        return false
    }

    // doInBackground 処理後
    override fun onPostExecute(result: Boolean?) {
    }
}
