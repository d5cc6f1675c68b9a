/*
 * Adapts a list of Category records into two-line rows for an AdapterView. The categories list is
 * read by position in getCount, getItem, getItemId and getView, so a position past its end throws.
 * Each row shows the title on the first line and the start and end dates, one per line,
 * underneath.
 */
package jp.zaltato.koudoandroidapp

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

class CategoryAdapter(context: Context) : BaseAdapter() {
    /**
     * Starts empty, so the adapter reports zero rows until a list is assigned.
     */
    var categories: List<Category> = ArrayList<Category>()
    private val mLayoutInflater: LayoutInflater = LayoutInflater.from(context)

    fun setCategoryList(categoryList: List<Category>) {
        categories = categoryList
    }

    override fun getCount(): Int {
        return categories.size
    }

    override fun getItem(position: Int): Any {
        return categories[position]
    }

    override fun getItemId(position: Int): Long {
        // The row id is the category's own id, not its position in the list.
        return categories[position].id.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        // Viewを再利用する
        if (convertView == null) {
            convertView = this.mLayoutInflater.inflate(android.R.layout.simple_list_item_2, null)
        }

        val textView1 = convertView!!.findViewById(android.R.id.text1) as TextView
        val textView2 = convertView!!.findViewById(android.R.id.text2) as TextView
        // This looks up text2 again, so textView3 and textView2 are the same view, and the
        // assignment below replaces the start-date-only text.
        val textView3 = convertView!!.findViewById(android.R.id.text2) as TextView


        textView1.text = categories[position].title
        Log.d("LimitAdapterの部分",categories[position].title)

        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.JAPANESE)
        val date = categories[position].start_date
        textView2.text = date

        // simple_list_item_2 has no third text view, so the end date follows the start date.
        val date2 = categories[position].end_date
        textView3.text = date + "\n" + date2

        return convertView
    }
}
