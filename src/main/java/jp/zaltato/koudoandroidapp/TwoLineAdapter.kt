/*
 * Backs a ListView with records of any type; each row shows two texts from functions a subclass
 * passes in, and a third function gives the row id. Subclasses replace the whole list through the
 * protected list property.
 */
package jp.zaltato.koudoandroidapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import java.util.ArrayList

/**
 * Shows records in android.R.layout.simple_list_item_2, as CategoryAdapter does; the row id is the
 * record's id.
 */
open class TwoLineAdapter<T>(context: Context, private val id: (T) -> Int,
                             private val text1: (T) -> String, private val text2: (T) -> String) : BaseAdapter() {
    /**
     * Starts empty, so getCount() is 0 until a subclass assigns a list.
     */
    protected var list: List<T> = ArrayList<T>()
    private val mLayoutInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): Any? {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return id(list[position]).toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Viewを再利用する
        val view = convertView ?: mLayoutInflater.inflate(android.R.layout.simple_list_item_2, null)
        // Both texts are set on every call, reused views included, so a recycled row shows only
        // the current record.
        view.findViewById<TextView>(android.R.id.text1).text = text1(list[position])
        view.findViewById<TextView>(android.R.id.text2).text = text2(list[position])
        return view
    }
}
