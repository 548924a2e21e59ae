/*
 * Application setup that registers the two web fragment classes as Hotwire destinations and loads
 * path-configuration.json before any activity runs. isAuthUrl tests only the leading path segment:
 * "/session/new" matches, "/sessions" does not.
 */
package com.quarelio.android

import android.app.Application
import com.quarelio.android.features.web.WebFragment
import com.quarelio.android.features.web.WebModalFragment
import dev.hotwire.navigation.Hotwire
import java.net.URL

class QuareLio : Application() {
    override fun onCreate() {
        super.onCreate()
        Hotwire.registerFragmentDestinations(WebFragment::class, WebModalFragment::class)
        Hotwire.loadPathConfiguration(this, "path-configuration.json")
    }

    companion object {
        /** Sign-in, sign-up and password pages. */
        fun isAuthUrl(url: String) = Regex("^/(session|registration|password)(/|$)").containsMatchIn(URL(url).path)
    }
}
