/*
 * Launch activity; only a fresh start navigates to the service root, while a recreated one keeps
 * its restored fragments.
 */
package com.quarelio.android

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import dev.hotwire.navigation.Hotwire

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) Hotwire.navigate(this, "https://service.example")
    }
}
