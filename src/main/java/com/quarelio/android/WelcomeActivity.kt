package com.quarelio.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

/** Shown after logout; Sign in opens the web app again. */
class WelcomeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        findViewById<View>(R.id.sign_in)!!.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }
}
