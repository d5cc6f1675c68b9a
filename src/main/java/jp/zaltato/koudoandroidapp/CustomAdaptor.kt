/*
 * Supplies ListView rows that each show one image file at full screen width, with a page label
 * under it. On every call, getView reads the screen metrics, inflates R.layout.row and sizes the
 * image view to the full width and to half the height plus 20 pixels. It then decodes
 * imagePaths[position] into that view and labels the row "p." followed by the position. At
 * construction, the files in the course's img folder under the app's files directory are listed
 * into imgSource2, and getItem reads them through image.
 */
package jp.zaltato.koudoandroidapp

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Environment
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import java.io.File
import java.util.ArrayList

/**
 * getCount comes from imagePaths, while getItem reads the image files, so the two lists must hold
 * the same number of entries.
 */
class CustomAdaptor(var context: Activity, var imagePaths: ArrayList<String>, var pathCnt: Int, var  course_id: String): BaseAdapter() {
    //スライスイメージを表示するための

    var imgSource2 = File("/data/data/jp.zaltato.koudoandroidapp/files/${course_id}/img").listFiles()
    val sdPath = Environment.getExternalStorageDirectory().path
    var image2: Array<String> = arrayOf()

    /**
     * This is the same array reference as imgSource2. It is null when the folder is missing or
     * cannot be read, because File.listFiles returns null in those cases.
     */
    var image = imgSource2

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        Log.d("CustomAdaptor", course_id)
        Log.d("pass33", position.toString())
        Log.d("sdPath", imgSource2.toString())
        Log.d("p1", convertView.toString())
        var outMetrics = DisplayMetrics()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(outMetrics)
        val width = outMetrics.widthPixels
        // The multiplication happens before the integer division. On a screen 1920 pixels tall
        // each image gets 960 + 20 = 980 pixels; on a screen 1921 pixels tall it gets the same
        // 980.
        val height = outMetrics.heightPixels*1/2 + 20
        Log.d("width111", width.toString())

        var layoutInflater = context.layoutInflater
        // A new row is inflated on every call instead of reusing convertView.
        val view = layoutInflater.inflate(R.layout.row, null, true)
        val imageView = view.findViewById<ImageView>(R.id.itemImageView)
        // 親レイアウトのサイズ
        val layoutParams = RelativeLayout.LayoutParams(width,height)
        imageView.layoutParams = layoutParams
        imageView.layoutParams.width = width
        imageView.layoutParams.height = height
        imageView.setBackgroundColor(Color.rgb(255,255,255))
        imageView.layout(20,20,20,20)

        var imageView2: ImageView = imageView.findViewById(R.id.itemImageView)
        Log.d("高さ", imageView2.measuredHeight.toString())
        Log.d("高さ2", view.measuredHeight.toString())
        val lp = ViewGroup.MarginLayoutParams(100, 100)
        view.layoutParams = layoutParams

        val lp2 = LinearLayout(context)

        Log.d("path33",imagePaths.toString())
        // BitmapFactory.decodeFile returns null when the file cannot be decoded, which leaves the
        // image view empty instead of throwing.
        imageView.setImageBitmap(BitmapFactory.decodeFile(imagePaths[position]))
        val textView = view.findViewById<TextView>(R.id.tv_age)
        textView.layoutParams = layoutParams
        textView.translationZ = 4f
        // Labels count from zero, so the first row reads "p.0" and the fifth reads "p.4".
        textView.text = "p." + "${position}"
        textView.setTextColor(Color.rgb(0,0,0))
        textView.textSize = 20F
        textView.gravity = Gravity.CENTER_HORIZONTAL

        return view

    }
    override fun getItem(position: Int): Any {
        // Indexing follows the listFiles order, which is not guaranteed to match imagePaths.
        return image[position]
    }

    override fun getItemId(position: Int): Long {
        // The row id is simply the position, so an id points to a different image if imagePaths
        // changes order.
        return position.toLong()
    }

    override fun getCount(): Int {
        return imagePaths.size
    }

}
