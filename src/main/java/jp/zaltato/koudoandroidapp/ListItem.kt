/*
 * Holds one row's title, download ids, URL, end date and strings.
 */
package jp.zaltato.koudoandroidapp

class ListItem(val title: String, val course_to_download_id: String, val download_url: String,val course_id: String,var tmpArray2:List<String>,val end_date: String) {
  var description = "No description"
}
