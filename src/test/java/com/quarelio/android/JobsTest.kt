/*
 * Robolectric tests that drive MainActivity by calling its top WebView's client directly. They
 * then pump the main looper until the preference stores, ApiServer.deviceTokens or the
 * FirebaseMessaging token reach the expected state. They cover start-up, auth URLs, token
 * exchange, push registration, logout and the welcome screen.
 */
package com.quarelio.android

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.pm.PackageManager.*
import android.os.Looper.getMainLooper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import com.google.firebase.messaging.FirebaseMessaging
import com.quarelio.android.features.web.*
import example.service.ApiServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh MainActivity whose first
     * onCreate navigates to the site.
     */
    private val controller = buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val top get() = activity.supportFragmentManager.fragments.last()
    private val web get() = top.view as WebView
    private val site = "https://service.example"
    private val server = ApiServer.deviceTokens

    /**
     * Runs up to 40 rounds of idling the looper and sleeping 25 ms, about one second, and stops
     * early once until() holds, returning whether it did. The default never holds, so all 40
     * rounds run.
     */
    private fun settle(until: () -> Boolean = { false }) = (1..40).any {
        shadowOf(getMainLooper()).idle()
        Thread.sleep(25)
        until()
    }

    /**
     * Simulates a finished page load, which the stub client passes to the fragment's
     * onVisitCompleted.
     */
    private fun visit(path: String) = web.webViewClient.onPageFinished(web, site + path)

    /**
     * ApiServer issues a token only when the request carries a session= cookie, so the cookie is
     * set before the visit.
     */
    private fun signIn(): String {
        CookieManager.getInstance().setCookie(site, "session=1")
        visit("/projects")
        assertTrue(settle { ApiTokenStore.getToken(activity) != null })
        return ApiTokenStore.getToken(activity)!!
    }

    /**
     * Answers the request made during sign-in with a single result.
     */
    private fun signInAnswering(permission: Int): String {
        val apiToken = signIn()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(permission))
        return apiToken
    }

    @Test
    fun start() {
        assertTrue(top is WebFragment)
        assertEquals(site, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun authUrls() {
        assertTrue(QuareLio.isAuthUrl("$site/password/new"))
        // The pattern needs "/" or the end right after the segment, so "/sessions" fails.
        assertFalse(QuareLio.isAuthUrl("$site/sessions"))
    }

    @Test
    fun navigate() {
        web.webViewClient.shouldOverrideUrlLoading(web, "$site/projects")
        settle()
        // The start fragment is already present, so the stub puts this replacement on the back
        // stack, giving a count of 1.
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
        assertEquals("$site/projects", shadowOf(web).lastLoadedUrl)
        web.webViewClient.shouldOverrideUrlLoading(web, "$site/projects/new")
        settle()
        // The last pattern in path-configuration.json that matches /projects/new decides which
        // fragment opens.
        assertTrue(top is WebModalFragment && (top as DialogFragment).requireDialog().isShowing)
    }

    @Test
    fun sessionToApiToken() {
        visit("/projects")
        settle()
        assertTrue(AuthStore.isLoggedIn(activity))
        // The login flag is set, but no token is expected because this test sets no session
        // cookie.
        assertNull(ApiTokenStore.getToken(activity))
        assertTrue(server.containsKey(signIn()))
    }

    @Test
    fun pushRegistration() {
        val denied = signInAnswering(PERMISSION_DENIED)
        settle()
        // Denied permission leaves the API token registered with an empty device-token set.
        assertTrue(server[denied]!!.isEmpty())
        // An auth page logs out, so the next signIn fetches a new API token.
        visit("/session/new")
        val granted = signInAnswering(PERMISSION_GRANTED)
        assertTrue(settle { FcmTokenStore.getToken(activity) in server[granted]!! })
    }

    @Test
    fun logout() {
        visit("/session/new")
        assertNull(shadowOf(activity).nextStartedActivity)
        shadowOf(activity.application).grantPermissions(POST_NOTIFICATIONS)
        val apiToken = signIn()
        assertTrue(settle { FcmTokenStore.getToken(activity) in server[apiToken]!! })
        val fcmToken = FcmTokenStore.getToken(activity)
        visit("/session/new")
        assertFalse(AuthStore.isLoggedIn(activity) || ApiTokenStore.getToken(activity) != null)
        assertEquals(WelcomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
        // The stub FirebaseMessaging hands out a new token only after deleteToken, so a changed
        // token shows that the old one was deleted.
        assertTrue(settle { server[apiToken]!!.isEmpty() && FirebaseMessaging.getInstance().token.result != fcmToken })
    }

    @Test
    fun welcome() {
        val welcome = buildActivity(WelcomeActivity::class.java).setup().get()
        welcome.findViewById<View>(R.id.sign_in)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
        assertTrue(welcome.isFinishing)
    }
}
