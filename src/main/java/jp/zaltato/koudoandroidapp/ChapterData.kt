/*
 * Holds a section's ids, name and start time as plain strings.
 */
package jp.zaltato.koudoandroidapp

/**
 * Data class, so equality and hashing compare all four fields.
 */
data class ChapterData(val course_to_download_id: String, val section_id: String, val section_name: String, val start_time: String)
