/*
 * Shared top-level constants: the site address in three forms, a local folder path for video
 * files, and a session name.
 */
package jp.zaltato.koudoandroidapp

const val urlPath = "https://learning.example"
const val domainName = "https://learning.example"
const val fqdnName = "learning.example"
const val videoStoreFolder = "/data/data/jp.zaltato.koudoandroidapp/files/"
const val sessionName = "laravel_session"
