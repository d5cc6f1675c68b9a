/*
 * Dialog click listener that writes a fixed text to standard output for every click.
 */
package jp.zaltato.koudoandroidapp

import android.content.DialogInterface
import android.widget.TextView

class SampleDialogClick2 : DialogInterface.OnClickListener {
  var str: String? = null
  var tv: TextView? = null
  override fun onClick(dialog: DialogInterface, which: Int) {
    System.out.print("asas")
  }
}
