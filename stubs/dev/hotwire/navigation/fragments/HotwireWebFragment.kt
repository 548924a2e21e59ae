// Stand-in for Hotwire Native's web fragments: a WebView that loads the location, reports finished pages
// and hands clicked links to the navigator.
package dev.hotwire.navigation.fragments

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import dev.hotwire.navigation.Hotwire

open class HotwireWebFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        webView(::onVisitCompleted)

    open fun onVisitCompleted(location: String, completedOffline: Boolean) {}
}

open class HotwireWebBottomSheetFragment : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        webView { _, _ -> }.also { requireDialog().window!!.setGravity(Gravity.BOTTOM) }
}

private fun Fragment.webView(onVisitCompleted: (String, Boolean) -> Unit) = WebView(requireContext()).apply {
    webViewClient = object : WebViewClient() {
        // In this stub completedOffline is always false, whereas Hotwire Native reports whether
        // the visit was served offline.
        override fun onPageFinished(view: WebView, url: String) = onVisitCompleted(url, false)

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            Hotwire.navigate(requireActivity(), url)
            return true
        }
    }
    loadUrl(requireArguments().getString("location")!!)
}
