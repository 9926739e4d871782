/*
 * Signs the user in from the login form through ParseUser. On success it replaces itself with
 * MainActivity; on failure it shows an error and stays open.
 */
package com.galnodor.ui.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.galnodor.base.activity.BaseActivity
import com.galnodor.passageiro.debug.R
import com.galnodor.ui.main.MainActivity
import com.parse.ParseUser

/**
 * Sign-in with username and password; a signed-in user goes on to MainActivity.
 */
class LoginActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        findViewById<Button>(R.id.loginButton).setOnClickListener { logIn() }
    }

    private fun logIn() {
        val username = findViewById<EditText>(R.id.loginUsername).text.toString().trim()
        // The username is trimmed but the password is sent as typed, so spaces in it count.
        val password = findViewById<EditText>(R.id.loginPassword).text.toString()
        val error = findViewById<TextView>(R.id.loginError)
        ParseUser.logInInBackground(username, password) { user, e ->
            if (user != null && e == null) {
                startActivity(Intent(this, MainActivity::class.java))
                // Finishing takes this screen off the back stack, so Back from MainActivity does
                // not return to the login form.
                finish()
            } else {
                // Shown both when no user comes back and when an exception comes back.
                error.setText(R.string.login_error)
            }
        }
    }

    companion object {
        fun newIntent(context: Context): Intent = Intent(context, LoginActivity::class.java)
    }
}
