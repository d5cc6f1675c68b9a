/*
 * Shows each course's name, with double quotes removed, over its end date, keyed by id.
 */
package jp.zaltato.koudoandroidapp

import android.content.Context

class CourseAdapter(context: Context) :
    TwoLineAdapter<Course>(context, { it.id }, { it.course_name.replace("\"", "") }, { it.end_date }) {
    fun setCourseList(courseList: List<Course>) {
        list = courseList
    }
}
