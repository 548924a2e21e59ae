// Stand-in for Hotwire Native's navigator: destinations by deep-link URI, and a path configuration whose
// last matching rule names the destination of a location.
package dev.hotwire.navigation

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import dev.hotwire.navigation.destinations.HotwireDestinationDeepLink
import java.net.URL
import kotlin.reflect.KClass
import org.json.JSONObject

object Hotwire {
    private val destinations = mutableMapOf<String, Class<out Fragment>>()
    private lateinit var rules: JSONObject

    fun registerFragmentDestinations(vararg fragments: KClass<out Fragment>) = fragments.forEach {
        destinations[it.java.getAnnotation(HotwireDestinationDeepLink::class.java).uri] = it.java
    }

    /** The rules are a JSON object: path patterns, in order, to destination URIs. */
    fun loadPathConfiguration(context: Context, assetPath: String) {
        rules = JSONObject(context.assets.open(assetPath).reader().readText())
    }

    fun navigate(activity: FragmentActivity, location: String) {
        val path = URL(location).path
        val rule = rules.keys().asSequence().last { Regex(it).containsMatchIn(path) }
        val fragment = destinations.getValue(rules.getString(rule)).newInstance()
        fragment.arguments = Bundle().apply { putString("location", location) }
        val manager = activity.supportFragmentManager
        if (fragment is DialogFragment) return fragment.show(manager, location)
        val transaction = manager.beginTransaction().replace(android.R.id.content, fragment)
        if (manager.fragments.isNotEmpty()) transaction.addToBackStack(location)
        transaction.commit()
    }
}
