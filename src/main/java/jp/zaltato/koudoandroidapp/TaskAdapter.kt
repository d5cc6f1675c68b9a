/*
 * Shows each task's title over its contents, with the task's id as the row id.
 */
package jp.zaltato.koudoandroidapp

import android.content.Context

class TaskAdapter(context: Context) : TwoLineAdapter<Task>(context, { it.id }, { it.title }, { it.contents }) {
    fun setTaskList(taskList: List<Task>) {
        list = taskList
    }
}
