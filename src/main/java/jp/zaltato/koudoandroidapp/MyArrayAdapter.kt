/*
 * Binds each course video row of a list to the state of its local file, and drives download and
 * delete. getView inflates or reuses a row through a ViewHolder. It checks whether the title's
 * .mp4 exists under files/<course_id> and shows either the download button or the delete icon.
 * Pressing download posts the row's URL token and login id, then parses the backtick-separated
 * reply. It stores unseen sections as Chapter records in Realm, then starts an AsyncFileWriteTask2
 * on the row's progress views. Delete asks for confirmation and removes the file only when its
 * canonical path lies inside the files directory.
 */
package jp.zaltato.koudoandroidapp

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import io.realm.Realm
import io.realm.kotlin.where
import me.akatkov.kotlinyjson.JSON
import java.io.File

/**
 * login_id is kept as login_id2 and sent with every download request. As an
 * AsyncFileWriteTask2.Observer, the adapter receives onWriteFile, which only logs.
 */
class MyArrayAdapter(context: Context, resource: Int, login_id: String) :
    ArrayAdapter<ListItem>(context, resource), AsyncFileWriteTask2.Observer {


    /**
     * Stamped on each bound row's download button as transitionName and bumped on every getView
     * call, so it keeps rising as rows recycle: the first three binds give "0", "1", "2".
     */
    var j = 0

    private var inflater: LayoutInflater? =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * downloadUrl, course_id and title are shared by all rows and overwritten on each bind. The
     * click handlers take their row data from the ViewHolder views and item instead.
     */
    var downloadUrl = ""
    var course_id = ""
    private var title = ""
    private var title2 = ""
    private var login_id2: String = login_id

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val viewHolder: ViewHolder

        // With no recycled view, inflate list_item and cache its seven child views in a ViewHolder
        // on the tag, so reuse skips findViewById.
        if (convertView == null) {
            view = inflater!!.inflate(R.layout.list_item, parent, false)
            viewHolder = ViewHolder(
                view.findViewById(R.id.item_title),
                view.findViewById(R.id.item_description),
                view.findViewById(R.id.delete_button),
                view.findViewById(R.id.progressbar),
                view.findViewById(R.id.textView1),
                view.findViewById(R.id.textView2),
                view.findViewById(R.id.imageView2)
            )
            view.tag = viewHolder
        } else {
            view = convertView
            // A recycled row carries the ViewHolder stored on its tag at inflation.
            viewHolder = convertView.tag as ViewHolder
        }

        val item = getItem(position)!!
        viewHolder.titleView.text = item.title.replace("\"", "")
        viewHolder.descriptionView.text = item.end_date.replace("\"", "")
        viewHolder.downloadUrlText.text = item.download_url.replace("\\", "")
        viewHolder.downloadButton.transitionName = j.toString()
        j++
        Log.d("viewHolder.textview2部分",viewHolder.downloadUrlText.text.toString())


        course_id = item.course_id
        title = item.title.replace("\"", "") + ".mp4"

        title2 = item.title.replace("\"", "")
        // For course_id "12" and title "Intro", this checks
        // /data/data/jp.zaltato.koudoandroidapp/files/12/Intro.mp4.
        val videoSource3 = File("/data/data/jp.zaltato.koudoandroidapp/files/" + this.course_id + "/" + this.title)
        Log.d("動画PATH", "/data/data/jp.zaltato.koudoandroidapp/files/" + this.course_id + "/" + this.title)

        // An existing file hides the download button; a missing one hides the delete icon instead.
        // Both are set, since a recycled row keeps the previous item's visibility.
        if (videoSource3.exists()) {
            viewHolder.downloadButton.visibility = View.INVISIBLE
            viewHolder.deleteIcon.visibility = View.VISIBLE
        }
        else{
            Log.d("テーブルセルを無効","テーブルセルを無効")
            viewHolder.deleteIcon.visibility = View.INVISIBLE
            viewHolder.downloadButton.visibility = View.VISIBLE
        }
        downloadUrl = item.download_url
        // tmpArray2 is indexed by list position, so it needs at least position + 1 entries or this
        // throws.
        Log.d("tmpArray2", item.tmpArray2[position].toString())

        // Reattached on every bind so the lambda captures this row's viewHolder and item.
        viewHolder.downloadButton.setOnClickListener {
            Log.d("download2", downloadUrl.replace("\\", ""))
            Log.d("viewHolder.titleView.t", viewHolder.titleView.text.toString())
            Log.d("transitionName1", viewHolder.downloadButton.transitionName)
            Log.d("ボタン押した", "ボタン押した")
            viewHolder.progressbar.visibility = View.VISIBLE
            viewHolder.progressText.visibility = View.VISIBLE
            viewHolder.deleteIcon.visibility = View.INVISIBLE
            // A progress text of "100" means this row's download already finished, so the progress
            // views are hidden again and the delete icon returns.
            if (viewHolder.progressText.text == "100") {
                viewHolder.progressbar.visibility = View.INVISIBLE
                viewHolder.progressText.visibility = View.INVISIBLE
                viewHolder.deleteIcon.visibility = View.VISIBLE
            }
            notifyDataSetChanged()
            Log.d("transitionName2", viewHolder.downloadButton.transitionName)
            Log.d("ビデオグ側URL", downloadUrl.replace("\\", ""))

            Log.d("splitUrl2", viewHolder.downloadUrlText.text.toString())

            val text = viewHolder.downloadUrlText.text
            val split = text.split("/")
            Log.d("AsyncFileWriteTask2", this.toString())
            val asyncFileWriteTask2 = AsyncFileWriteTask2(
                context
            )


            "https://service.example/api/download".httpPost(listOf("random_string" to split[7], "login_id" to login_id2))
                .response { request, response, result ->
                    when (result) {
                        is Result.Success -> {
                            val json = jacksonObjectMapper()

                            val jsonText: String = JSON(response.data).toString()

                            Log.d("api/downloadのデータ", jsonText)

                            Log.d("JSONqqq", jsonText)

                            // The reply is split on backticks: index 3 is used as the course id
                            // and index 4 holds the section array. Stripping brackets and
                            // splitting on "}," turns "[{a},{b}]" into "{a" and "{b}".
                            val strtmpData = jsonText.split("`")//sectionsまでと配列を抜き出す
                            val strtmpData2 = strtmpData[4].replace("[", "")//配列の括弧を空文字に変換
                            Log.d("ファイルの名前", strtmpData2)
                            val strtmpData3 =
                                strtmpData2.replace("]", "")//配列の括弧を空文字に変換
                                    .split("},")//配列を}で区切る
                            Log.d("name3の個数", strtmpData3.size.toString())

                            for (element2 in strtmpData3) {
                                Log.d("name3の値", element2.toString())

                                var jsonString = element2.replace("\\\"", "'")
                                jsonString = jsonString.replace("\\\\u", "\\u")
                                jsonString = jsonString.replace("'", "\"")
                                if (element2.contains("}") == false) {
                                    jsonString += "}"
                                }

                                // An empty piece, such as the one from "[]", becomes just "}" and
                                // is skipped.
                                if (jsonString != "}") {
                                    val parser: Parser = Parser()
                                    val stringBuilder: StringBuilder = StringBuilder(jsonString)
                                    val json = parser.parse(stringBuilder) as JsonObject
                                    println("section_name : " + json.string("section_name"))

                                    val section = Chapter()

                                    val realm = Realm.getDefaultInstance()
                                    // A section is inserted only when no Chapter already has the
                                    // same course_to_download_id and section_id, both compared as
                                    // strings.
                                    val realmList2 = realm.where<Chapter>()
                                        .equalTo("course_to_download_id", json.int("course_to_download_id").toString())
                                        .equalTo("section_id", json.int("section_id").toString()).findAll()


                                    if (realmList2.size < 1) {
                                        val realmList = realm.where<Chapter>().findAll()
                                        // The next id is max + 1, or 0 on an empty table; a max of
                                        // 4 gives 5.
                                        val maxId: Number? = realmList.max("id")
                                        val nextId: Int = when {
                                            maxId != null -> maxId.toInt() + 1
                                            else -> 0
                                        }
                                        section.id = nextId
                                        section.section_id = json.int("section_id").toString()
                                        section.section_name = json.string("section_name").toString()
                                        Log.d("save時のsection_name", json.string("section_name").toString())
                                        section.start_time = json.string("start_time").toString()
                                        section.disp_order = 1.toString()
                                        section.course_to_download_id = json.int("course_to_download_id").toString()
                                        section.course_id = strtmpData[3].toString()
                                        // Realm writes must run inside a transaction.
                                        realm.beginTransaction()
                                        realm.copyToRealmOrUpdate(section)
                                        realm.commitTransaction()
                                    }
                                    // One Realm instance is opened and closed per parsed element.
                                    realm.close()
                                }
                            }
                            Log.d("通信成功！", JSON(response.data).toString())
                            Log.d("api/downloadのデータ", jsonText)

                            Log.d("JSONqqq", jsonText)
                            Log.d("aqaq", strtmpData[0])
                            Log.d("aqaq2345", strtmpData[4])
                            // The task receives this row's views so it can show progress and swap
                            // the button and icon.
                            asyncFileWriteTask2.setProgressBar(viewHolder.progressbar)//進捗度を表示するViewをセット
                            asyncFileWriteTask2.setProgressText(viewHolder.progressText)
                            asyncFileWriteTask2.setStatus(viewHolder.downloadButton)
                            asyncFileWriteTask2.setStatus2(viewHolder.deleteIcon)

                            Log.d("ファイル名保存部分2", viewHolder.descriptionView.text.toString())
                            Log.d("ファイル名保存部分6", viewHolder.titleView.text.toString())
                            val videoSource2 =
                                viewHolder.titleView.text.toString().replace("\"", "") + ".mp4"
                            Log.d("ファイル名保存部分8", videoSource2)
                            // THREAD_POOL_EXECUTOR lets several downloads run at once instead of
                            // queueing them serially. The arguments are the unescaped URL, the
                            // file name title + ".mp4", and the course id from the reply.
                            asyncFileWriteTask2.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                viewHolder.downloadUrlText.text.toString(),
                                videoSource2,
                                strtmpData[3]
                            )

                        }
                        is Result.Failure -> {
                            Log.d("通信に失敗しました。aqaqaaa", "通信に失敗しました。")
                            // On failure the progress views are hidden; the delete icon stays
                            // hidden from the click.
                            viewHolder.progressbar.visibility = View.INVISIBLE
                            viewHolder.progressText.visibility = View.INVISIBLE
                            Toast.makeText(context, "通信に失敗しました。", Toast.LENGTH_LONG).show()
                        }
                    }
                }
        }


        // The path is rebuilt from item.course_id and the displayed title, matching the existence
        // check in getView.
        viewHolder.deleteIcon.setOnClickListener {
            notifyDataSetChanged()
            val builder = AlertDialog.Builder(
                context
            )

            builder.setMessage("削除しますか？")
                .setPositiveButton("OK") { _, _ ->
                    val videoSource3 = File(
                        "/data/data/jp.zaltato.koudoandroidapp/files/" + item.course_id + "/" + viewHolder.titleView.text + ".mp4"
                    )

                    Log.d("videoSource3", videoSource3.toString())

                    if (isInsideFilesDir(videoSource3) && videoSource3.exists()) {
                        videoSource3.delete()
                        viewHolder.deleteIcon.visibility = View.INVISIBLE
                        viewHolder.downloadButton.visibility = View.VISIBLE
                        Toast.makeText(context, "削除しました", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, "ファイルが存在しません", Toast.LENGTH_SHORT).show()
                    }

                }
                .setNegativeButton("キャンセル", null).setCancelable(true)

            builder.show()
        }
        return view
    }

    /**
     * canonicalPath resolves ".", "..", and symbolic links, so files/12/../../x resolves outside
     * and fails. The appended separator keeps a sibling like files2 from matching the prefix.
     */
    private fun isInsideFilesDir(file: File): Boolean {
        val basePath = File("/data/data/jp.zaltato.koudoandroidapp/files").canonicalPath
        return file.canonicalPath.startsWith(basePath + File.separator)
    }

    /**
     * The observer callback only logs the write result.
     */
    override fun onWriteFile(result: Boolean?) {
        Log.d("result", result.toString())

    }

}
