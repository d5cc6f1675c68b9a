/*
 * Holds the views of one list row so an adapter can fill them without looking each one up again.
 */
package jp.zaltato.koudoandroidapp

import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

data class ViewHolder(val titleView: TextView, val descriptionView : TextView,val downloadButton:ImageButton,
                      var progressbar: ProgressBar,var progressText : TextView,var downloadUrlText : TextView,var deleteIcon: ImageButton)
