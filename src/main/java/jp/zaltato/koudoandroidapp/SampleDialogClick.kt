/*
 * Dialog listener that remembers which of list items 0 and 1 was tapped. On the positive button it
 * writes that choice, or the initial 未選択, into tv.
 */
package jp.zaltato.koudoandroidapp

import android.content.DialogInterface
import android.util.Log
import android.widget.TextView

class SampleDialogClick : DialogInterface.OnClickListener {
  var str = "未選択"
  var tv: TextView? = null
  override fun onClick(dialog: DialogInterface, which: Int) {
    Log.d("SampleDialogClick", "SampleDialogClick")
    when (which) {
      // tv must be assigned before the positive button is pressed, or the non-null assertion
      // throws.
      DialogInterface.BUTTON_POSITIVE -> tv!!.text = str + "が選ばれました。"
      0 -> str = "きのこの山"
      1 -> str = "たけのこの里"
    }
  }
}
