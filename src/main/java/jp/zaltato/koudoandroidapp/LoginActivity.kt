/*
 * Login screen that sends the entered credentials to a login endpoint and, on success, opens
 * MainActivity. onCreate subscribes to a messaging topic and wires the login button to appsocket.
 * appsocket waits for a Firebase instance ID before it posts the form. The response callback
 * records the outcome in the "DataStore" preferences as login_auth "true" or "false". On success
 * it also saves the id and password; on failure it relaunches this screen.
 */
package jp.zaltato.koudoandroidapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessaging

import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException

import okhttp3.OkHttpClient

class LoginActivity @Throws(KeyStoreException::class, NoSuchAlgorithmException::class) constructor() : AppCompatActivity() {
    var client: OkHttpClient = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Runs on every onCreate, so each recreation of the screen subscribes to the topic again.
        FirebaseMessaging.getInstance().subscribeToTopic("test");
        val username = findViewById<EditText>(R.id.username)
        val password = findViewById<EditText>(R.id.password)
        val login = findViewById<Button>(R.id.login)
        val loading = findViewById<ProgressBar>(R.id.loading)

        login.setOnClickListener {
            appsocket ()
        }

    }

    // 戻るボタンの制御
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // バックキーのイベント
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key, so back does nothing on this screen.
            return true
        }
        // 他のキーはそのまま
        return super.onKeyDown(keyCode, event)
    }


    override fun onResume() {
        super.onResume()
        // Shown on every resume, including after a failed login brings this screen back.
        Toast.makeText(this, "ログインID、パスワードを入力してください。", Toast.LENGTH_SHORT).show()
    }
    private fun appsocket () {
        val refreshedToken = FirebaseInstanceId.getInstance()
        // The POST is only sent once the instance ID request succeeds; if that request fails, no
        // listener runs and nothing is sent.
        refreshedToken.getInstanceId().addOnSuccessListener( object : OnSuccessListener<InstanceIdResult> {
            override fun onSuccess(instanceIdResult: InstanceIdResult?) {
                // The views are looked up again here because the locals from onCreate are not in
                // scope in this callback.
                val username = findViewById<EditText>(R.id.username)
                val password = findViewById<EditText>(R.id.password)

                // These pairs go out as request parameters, with auth sent as 1.
                val body = listOf(
                    "email" to username.text.toString(),
                    "password" to password.text.toString(),
                    "auth" to 1
                )

                "https://service.example/api/androidlogin2".httpPost(body).response { request, response, result ->
                  //結果で分岐させる
                  if (result is Result.Success) {

                      // finish() only schedules the activity to close, so the preference writes
                      // and startActivity below still run on it.
                      finish()
                      //ログインの状態を保存する
                      val preference = getSharedPreferences("DataStore", Context.MODE_PRIVATE)
                      val editor = preference.edit()
                      // laravel_session receives the entered user name, the same value as
                      // login_id.
                      editor.putString("laravel_session", username.text.toString())
                      editor.putString("login_id", username.text.toString())
                      editor.putString("password", password.text.toString())

                      //ログインした!を保存
                      editor.putString("login_auth", "true")
                      editor.apply()

                      Log.d("ここでWebたちあげ","ここでWebたちあげ")

                      val intent = Intent(applicationContext, MainActivity::class.java)
                      startActivity(intent)


                  } else if (result is Result.Failure) {
                      //失敗したときの処理
                      println("通信に失敗しました。ログイン")
                      // Fuel also reports non-2xx HTTP statuses as Failure, so this branch covers
                      // rejected credentials as well as network errors.
                      Log.d("error", response.toString())


                      //もし失敗したらfalse入れる
                      //ログインの状態を保存する
                      val preference = getSharedPreferences("DataStore", Context.MODE_PRIVATE)
                      val editor = preference.edit()
                      editor.putString("login_auth" , "false")
                      editor.apply()
                      // commit() writes the same edit synchronously and returns once it is stored.
                      editor.commit()
                      Log.d("finish","finish")
                      val intent = Intent(applicationContext, LoginActivity::class.java)
                      intent.flags=(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                      // With CLEAR_TOP alone, the running LoginActivity is finished and a new one
                      // is created. This gives the user a fresh form.
                      startActivity(intent)
                  }

              }

              //ログインの有無のチェック
              val preference = getSharedPreferences("DataStore", Context.MODE_PRIVATE)
              val defaultValue = "aaa"
              // This runs right after the POST is queued, before its callback, so it sees
              // login_auth from an earlier attempt. With none stored, logcheck is "aaa" and check
              // is false.
              val logcheck = preference.getString("login_auth", defaultValue).toString()

              val check = logcheck.contains("false")

              val editor = preference.edit()
              preference.getString("laravel_session", null)
              editor.apply()

            //非同期処理
            "https://service.example".httpGet().response { _, response, _ ->
                println("非同期処理の結果：${String(response.data)}")
            }
          }
        })
    }
}
