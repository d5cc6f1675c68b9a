/*
 * Downloads a course file over HTTP into the app's private files folder on a background thread,
 * shows byte progress in a bar, and hands a Boolean result to an Observer. doInBackground picks
 * one of two routes by whether its first argument contains "zip". A zip archive is saved under
 * <course>/img and unpacked into that same folder by extract. Any other file is fetched from a
 * fixed host and saved in the course folder, and then a request for chapter data stores rows in
 * Realm. Progress goes from publishProgress in the download loops and extract to onProgressUpdate,
 * and onPostExecute passes the outcome to the Observer.
 */
package jp.zaltato.koudoandroidapp

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import io.realm.Realm
import me.akatkov.kotlinyjson.JSON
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

/**
 * Arguments to execute are, in order: a URL or path, the file name to save as, the course id, and,
 * on the non-zip route, the download id used in the chapter request.
 */
class AsyncFileWriteTask(private val mContext: Context, private val mObserver: Observer) : AsyncTask<String, String,Boolean>() {

    var bar: ProgressBar? = null
    var barText: TextView? = null
    private var isShowProgress: Boolean? = false

    fun setProgressBar(bar: ProgressBar) {
        this.bar = bar
    }
    fun setProgressText(barText: TextView) {
        this.barText = barText
    }

    /**
     * AsyncTask実行前に呼ばれるメソッド.
     * (親クラスのメソッドをオーバーライド)
     */
    override fun onPreExecute() {
        super.onPreExecute()
        Log.d("onPreExecute","onPreExecute")
    }

    /**
     * Unpacks the archive at filename into <course_id>/img, and then reports the totals that were
     * passed in as one final progress update.
     */
    fun extract(filename : String?,byteDownload : String?,course_id : String,totalsize : Int) {

        try {
            val zis = ZipInputStream(FileInputStream(filename))

            var entry: ZipEntry?

            Log.d("ここの処理にはいってきているか","前")

            // The let block stores each entry in entry and stops the loop when getNextEntry
            // returns null at the end of the archive.
            while (zis.nextEntry.let { entry = it; it != null }) {

                Log.d("ここの処理にはいってきているか",entry!!.name)
                // ディレクトリのエントリは飛ばし、ファイル名だけで img に保存する
                val newfile = File(entry!!.name)

                // Entries whose final name has no dot are skipped, so folders and extension-less
                // files are not written. Only the last path segment is kept, so two files with the
                // same name in different folders overwrite each other.
                if (newfile.name.contains(".")) {
                    Log.d("newfile.getName()", newfile.name)

                    val saveFilePath = "/data/data/jp.zaltato.koudoandroidapp/files/" + course_id + "/img/" + newfile.name
                    val os = BufferedOutputStream(FileOutputStream(saveFilePath))

                    val bytes = ByteArray(1024)
                    var readBytes: Int
                    while (true) {
                        readBytes = zis.read(bytes)
                        if (readBytes == -1) {
                            break
                        }
                        os.write(bytes, 0, readBytes)
                    }

                    os.flush()
                    os.close()

                    zis.closeEntry()
                }
            }
            // This is sent once, after every entry, with the download's byte count and content
            // length, so the bar shows the download total and not unpacking progress.
            publishProgress(byteDownload, totalsize.toString())

            zis.close()

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * This runs on the UI thread, so bar and barText must be set through the setters before
     * execute, or the non-null assertions throw.
     */
    override fun onProgressUpdate(vararg params: String) {
        // params[0] is the byte count so far and params[1] is the total length. For example, 2048
        // of 8192 gives (2048/8192)*100 = 25, which shows as "25%".
        val byteDownload=params[0].toFloat()
        var downloadedBytes = byteDownload.toInt();
        // An update whose second value is the text "zip" is ignored.
        if (params[1]  != "zip") {
            Log.d("onProgressUpdate", downloadedBytes.toString())
            Log.d("percentage", params[1].toString())
            val totalsize= params[1].toFloat()
            val percentage= ((byteDownload/totalsize)*100).toInt()
            Log.d("averageここ", percentage.toString())
            bar!!.setProgress(percentage)
            barText!!.setText(percentage.toString()+"%")
        }
    }

    /**
     * AsyncTaskメイン処理.
     * (親クラスのメソッドをオーバーライド)
     */
    override fun doInBackground(vararg params: String): Boolean {

        // This is a substring match anywhere in the argument, so any URL or path containing "zip"
        // takes the archive route.
        if(params[0].contains("zip")){
            try {
                Log.d("ここにくる引数", params[0])
                Log.d("movieFile", params[0])

                val course_id = params[2].toString();

                // Each built path is checked against its intended parent before use. A course id
                // such as "../x" resolves outside files, so the task returns false.
                val cacheDir = File("/data/data/jp.zaltato.koudoandroidapp/files/"+ course_id )
                if (!isInside(File("/data/data/jp.zaltato.koudoandroidapp/files/"), cacheDir)) {
                    return false
                }
                if (!File("/data/data/jp.zaltato.koudoandroidapp/files/"+ course_id).exists()) {
                    //先に親フォルダを作成する

                    Log.d("現在の保存ディレクトリ", cacheDir.toString())
                    // mkdir creates a single level, so the course folder must exist before the img
                    // folder below it can be made.
                    cacheDir.mkdir()
                }

                val temp2 = File("/data/data/jp.zaltato.koudoandroidapp/files/"+ course_id +"/img")
                if (!temp2.exists()) {
                    //先に親フォルダを作成する

                    val cacheDir = File("/data/data/jp.zaltato.koudoandroidapp/files/"+ course_id +"/img")
                    Log.d("現在の保存ディレクトリ", cacheDir.toString())
                    cacheDir.mkdir()
                }



                val url = URL(params[0])

                Log.d("doInBackground", params.toString())
                val connection = url.openConnection() as HttpURLConnection

                Log.d("storedFile", "")

                // On this route the download is written into img, which is also where extract
                // unpacks it.
                val storedFile = temp2

                // 必要に応じて、接続タイムアウトなどを設定
                connection.requestMethod = "GET"
                // The read timeout is 50 seconds. No connect timeout is set, so the connection
                // default applies.
                connection.readTimeout = 50000
                connection.connect()
                val res = connection.responseCode
                // Only status 200 counts as success. Any other code skips this block and ends at
                // the final return false.
                if (res == 200) {
                    // 接続成功時の処理
                    val lengthOfFile = connection.contentLength
                    val input = connection.inputStream
                    val buffer = ByteArray(4096)

                    var readBytes: Int = 0
                    var byteDownload: Float = 0f



                    Log.d("param1の値", params[1])
                    val saveFilePath = File(storedFile, params[1])
                    if (!isInside(storedFile, saveFilePath)) {
                        return false
                    }
                    val os = FileOutputStream(saveFilePath)


                    // apply stores the count returned by read in readBytes. read returns -1 at end
                    // of stream, which ends the loop.
                    while (input.read(buffer).apply { readBytes = this } >= 0) {


                        os.write(buffer, 0, readBytes)

                        byteDownload += readBytes.toFloat();//totalのdownload量

                        Log.d("publishProgress", byteDownload.toString())
                        // Progress is published after every buffer of up to 4096 bytes.
                        this.publishProgress(byteDownload.toString(), lengthOfFile.toString())
                        Log.d("extract2の検証",params[1].toString());
                        Log.d("extract2の検証",params[2].toString());

                    }

                    Log.d("ログ", readBytes.toString())

                    // This path is the same file as saveFilePath, built from the course id and
                    // params[1].
                    extract("/data/data/jp.zaltato.koudoandroidapp/files/"+course_id+"/img/"+params[1].toString(),byteDownload.toString(),params[2].toString(),lengthOfFile);



                    os.close()
                    input.close()
                    connection.disconnect()



                    jacksonObjectMapper()

                    return true
                }
            } catch (e: IOException) {
                return false
            }
        }else{
        try {
            Log.d("ここにくる引数", params[0])
            Log.d("movieFile", params[0])
            Log.d("param2",params[2].toString());

            val course_id = params[2].toString();



            val cacheDir = File("/data/data/jp.zaltato.koudoandroidapp/files/"+ course_id )
            if (!isInside(File("/data/data/jp.zaltato.koudoandroidapp/files/"), cacheDir)) {
                return false
            }
            if (!File("/data/data/jp.zaltato.koudoandroidapp/files/"+ course_id).exists()) {
                //先に親フォルダを作成する

                Log.d("現在の保存ディレクトリ", cacheDir.toString())
                cacheDir.mkdir()
            }

            if (!File("/data/data/jp.zaltato.koudoandroidapp/files/"+ course_id + "/img").exists()) {
                //先に親フォルダを作成する

                val cacheDir = File("/data/data/jp.zaltato.koudoandroidapp/files/"+ course_id + "/img")
                Log.d("現在の保存ディレクトリ", cacheDir.toString())
                cacheDir.mkdir()
            }

            // On this route params[0] is a path added after a fixed host, so it must begin with a
            // slash.
            val url = URL("https://cdn-cf-us-west-2.videog.jp" + params[0])

            Log.d("doInBackground", params.toString())
            val connection = url.openConnection() as HttpURLConnection

            Log.d("storedFile", "")

            // The video is saved straight in the course folder, not in img.
            val storedFile = cacheDir

            // 必要に応じて、接続タイムアウトなどを設定
            connection.requestMethod = "GET"
            connection.readTimeout = 50000
            connection.connect()
            val res = connection.responseCode
            // The content length is read before the status is checked and is passed with each
            // progress update.
            val lengthOfFile = connection.contentLength

            Log.d("HttpURLConnection", res.toString())
            Log.d("storedFile", "")
            if (res == 200) {
                // 接続成功時の処理

                val input = connection.inputStream
                val buffer = ByteArray(4096)

                var readBytes: Int = 0
                var byteDownload: Float = 0f


                Log.d("params[0]の値動画", params[0])
                Log.d("params[1]",params[1])

                Log.d("params[1]の値動画", params[1])
                val saveFilePath = File(storedFile, params[1])
                if (!isInside(storedFile, saveFilePath)) {
                    return false
                }
                val os = FileOutputStream(saveFilePath)



                while (input.read(buffer).apply { readBytes = this } >= 0) {

                    os.write(buffer, 0, readBytes)

                    byteDownload += readBytes.toFloat();//totalのdownload量

                    Log.d("publishProgress", byteDownload.toString())
                    this.publishProgress(byteDownload.toString(), lengthOfFile.toString())

                }

                Log.d("ログ", readBytes.toString())

                os.close()
                input.close()
                connection.disconnect()


                // params[3] is the downloaded lesson's id (course_to_download_id).
                "https://api.example/api/chapter/${params[3]}/${params[0]}".httpGet().response { request, response, result ->
                    when (result) {
                        is Result.Success -> {
                            // The response body is parsed as a JSON array. Each element of the
                            // array describes one chapter.
                            val json = JSON(String(response.data))
                            println("非同期処理の結果55：" + json)

                            Log.d("非同期処理の結果56：", String(response.data))


                            // One Chapter object is refilled on every pass. copyToRealmOrUpdate
                            // stores a copy of its current fields, so rows written earlier do not
                            // change.
                            val user = Chapter()

                            // レコードを変更する
                            // (Realmのトランザクション内で行わないといけない)


                            val realm = Realm.getDefaultInstance()

                            // courseObj holds every Chapter row and is used only to find the
                            // highest id.
                            val courseObj = realm.where(Chapter::class.java).findAll()


                            // If the body is not an array, list is null and nothing is stored.
                            for (json4 in json.list ?: emptyList<JSON>()) {
                                var num:Int = 0
                                // On an empty table max returns null and the id stays 0. Otherwise
                                // a highest id of 7 gives the new row id 8.
                                if(courseObj.max("id") != null){
                                    val maxid: Number? = courseObj.max("id")
                                    num = maxid!!.toInt() + 1;
                                }

                                user.id = num
                                user.section_id = JSON(json4.toString()).get("section_id").toString()
                                // onWriteFile saves this lesson's chapters from api/download too,
                                // so a chapter already stored is skipped.
                                if (realm.where(Chapter::class.java).equalTo("course_to_download_id", params[3]).equalTo("section_id", user.section_id).count() > 0) continue
                                Log.d("section_name", JSON(json4.toString()).get("section_name").toString())
                                user.section_name = JSON(json4.toString()).get("section_name").toString()
                                user.start_time = JSON(json4.toString()).get("start_time").toString()
                                user.course_id = JSON(json4.toString()).get("course_id").toString()
                                user.disp_order = JSON(json4.toString()).get("disp_order").toString()
                                user.course_to_download_id = params[3]


                                // Each chapter is committed in its own transaction, as Realm
                                // requires writes to run inside one.
                                realm.beginTransaction()
                                realm.copyToRealmOrUpdate(user)
                                realm.commitTransaction()
                            }
                            // The Realm instance is opened for each response and closed after the
                            // loop.
                            realm.close()


                        }
                        is Result.Failure -> {
                            // On failure only a message is printed and no chapters are stored. The
                            // task's result has already been returned by this point.
                            println("通信に失敗しました55。")
                        }
                    }
                }

                // The task returns true as soon as the request is queued, so onWriteFile can run
                // before the chapters are saved.
                return true

            }
        } catch (e: IOException) {
            return false
        }
        }

        // This is reached when either route gets a status other than 200.
        return false

    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The target passes
     * if it equals base or starts with base plus a separator. This way /files2 does not count as
     * inside /files.
     */
    private fun isInside(base: File, target: File): Boolean {
        return try {
            val basePath = base.canonicalPath
            val targetPath = target.canonicalPath
            targetPath == basePath || targetPath.startsWith(basePath + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * AsyncTask終了時に呼ばれるメソッド.
     * (第3ジェネリクスのデータ型と同じ引数になる)
     * (親クラスのメソッドをオーバーライド)
     */
    override fun onPostExecute(returnedObject: Boolean?) {
        // The value is false when a path check fails, an IOException is caught, or the status is
        // not 200.
        mObserver.onWriteFile(returnedObject)
    }

    /**
     * Receives the Boolean result on the UI thread once the task finishes.
     */
    interface Observer {

    // AsyncTask完了時に呼ばれるメソッド.
    fun onWriteFile(result: Boolean?)

    }
}
