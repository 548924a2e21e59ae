/*
 * Tracks sign-in state from the pages the web view finishes loading, and ties push notifications
 * to that state. A completed visit to a non-auth page exchanges the web cookies for an API token.
 * It then asks for notification permission where needed and posts the Firebase token to the server
 * under that API token. A visit that lands on an auth page after a recorded login clears the
 * stored flag and tokens, deregisters the device and returns to the welcome screen.
 */
package com.quarelio.android.features.web

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.webkit.CookieManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.quarelio.android.ApiTokenStore
import com.quarelio.android.AuthStore
import com.quarelio.android.FcmTokenStore
import com.quarelio.android.QuareLio
import com.quarelio.android.WelcomeActivity
import com.google.firebase.messaging.FirebaseMessaging
import dev.hotwire.navigation.destinations.HotwireDestinationDeepLink
import dev.hotwire.navigation.fragments.HotwireWebFragment
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONObject

@HotwireDestinationDeepLink(uri = "hotwire://fragment/web")
class WebFragment : HotwireWebFragment() {
    /**
     * Created as a field so it is registered before the fragment starts, as the activity result
     * API requires; a denied permission simply skips push registration.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) registerFcmTokenIfAvailable()
    }

    override fun onVisitCompleted(location: String, completedOffline: Boolean) {
        super.onVisitCompleted(location, completedOffline)

        if (!QuareLio.isAuthUrl(location)) {
            // On a non-auth page — mark as logged in
            val wasLoggedIn = AuthStore.isLoggedIn(requireContext())
            AuthStore.setLoggedIn(requireContext(), true)
            // The exchange also runs when the flag was already set but no API token is stored, for
            // example after an earlier failed exchange, so a later non-auth visit retries it.
            if (!wasLoggedIn || ApiTokenStore.getToken(requireContext()) == null) {
                exchangeSessionForApiToken()
            }
            return
        }

        // On an auth page — check if we previously logged in (logout detection)
        val wasLoggedIn = AuthStore.isLoggedIn(requireContext())
        if (wasLoggedIn) {
            // Both tokens are read before the stores are cleared, because the deregistration
            // request still needs them.
            val apiToken = ApiTokenStore.getToken(requireContext())
            val fcmToken = FcmTokenStore.getToken(requireContext())
            AuthStore.setLoggedIn(requireContext(), false)
            ApiTokenStore.clear(requireContext())
            FcmTokenStore.clear(requireContext())

            // If either token is missing, the server call is skipped, but the local logout and the
            // redirect still happen.
            if (apiToken != null && fcmToken != null) {
                deregisterDevice(fcmToken, apiToken)
            }

            val intent = Intent(requireContext(), WelcomeActivity::class.java)
            startActivity(intent)
            // Finishing the host activity removes it from the back stack, so the user cannot
            // navigate back into the logged-out web session.
            requireActivity().finish()
        }
        // If not logged in, we're on the welcome/login page — let it be
    }

    private fun exchangeSessionForApiToken() {
        // The device id and cookies are read before launching, while the fragment is attached; the
        // cookies let the server link this request to the web login.
        val deviceIdentifier = Settings.Secure.getString(
            requireContext().contentResolver, Settings.Secure.ANDROID_ID
        )
        val cookies = CookieManager.getInstance().getCookie("https://service.example")

        lifecycleScope.launch {
            try {
                val token = withContext(Dispatchers.IO) {
                    val url = URL("https://service.example/api/token")
                    val connection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"
                    connection.setRequestProperty("Content-Type", "application/json")
                    // getCookie returns null when no cookies are set, and the request is then sent
                    // without a Cookie header.
                    cookies?.let {
                        connection.setRequestProperty("Cookie", it)
                    }
                    connection.doOutput = true

                    val body = JSONObject()
                        .put("device_identifier", deviceIdentifier)
                        .put("name", Build.MODEL)
                    connection.outputStream.write(body.toString().toByteArray())

                    // Only an exact 200 counts as success; any other status yields null, so
                    // nothing is saved. A body without a token key throws, and the catch below
                    // logs it.
                    if (connection.responseCode == 200) {
                        val response = connection.inputStream.bufferedReader().readText()
                        val json = JSONObject(response)
                        json.getString("token")
                    } else {
                        Log.e("QuareLio", "API token exchange failed: HTTP ${connection.responseCode}")
                        null
                    }
                }

                if (token != null) {
                    // After withContext the code is back on the main thread; lifecycleScope
                    // cancels this coroutine if the fragment is destroyed first.
                    ApiTokenStore.saveToken(requireContext(), token)
                    // Runs only after the token is saved, so registerFcmTokenIfAvailable finds it.
                    requestNotificationPermissionAndRegister()
                }
            } catch (e: Exception) {
                Log.e("QuareLio", "API token exchange error", e)
            }
        }
    }

    private fun requestNotificationPermissionAndRegister() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions register
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    requireContext(), Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                registerFcmTokenIfAvailable()
            } else {
                notificationPermissionLauncher.launch(
                    Manifest.permission.POST_NOTIFICATIONS
                )
            }
        } else {
            registerFcmTokenIfAvailable()
        }
    }

    private fun registerFcmTokenIfAvailable() {
        // Returns without doing anything when no API token is stored, for instance if the
        // permission result arrives after logout cleared it.
        val apiToken = ApiTokenStore.getToken(requireContext()) ?: return
        lifecycleScope.launch {
            try {
                // A cached FCM token is reused; otherwise one is fetched from Firebase and cached,
                // so a later logout has a token to deregister.
                val fcmToken = FcmTokenStore.getToken(requireContext())
                    ?: FirebaseMessaging.getInstance().token.await().also {
                        FcmTokenStore.saveToken(requireContext(), it)
                    }
                registerFcmToken(fcmToken, apiToken)
            } catch (e: Exception) {
                Log.e("QuareLio", "FCM token registration error", e)
            }
        }
    }

    private suspend fun registerFcmToken(fcmToken: String, apiToken: String) {
        withContext(Dispatchers.IO) {
            val url = URL("https://service.example/api/device_tokens")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $apiToken")
            connection.doOutput = true

            val body = JSONObject().put("device_token", JSONObject()
                .put("token", fcmToken)
                .put("platform", "android"))
            connection.outputStream.write(body.toString().toByteArray())

            val responseCode = connection.responseCode
            // Both 200 and 201 count as success, and a failure is only logged.
            if (responseCode != 200 && responseCode != 201) {
                Log.e("QuareLio", "FCM token registration failed: HTTP $responseCode")
            }
        }
    }

    private fun deregisterDevice(fcmToken: String, apiToken: String) {
        // GlobalScope is not tied to the fragment, so the request keeps running after the activity
        // finishes right after this call.
        GlobalScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val url = URL("https://service.example/api/device_tokens/$fcmToken")
                    val connection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "DELETE"
                    connection.setRequestProperty("Authorization", "Bearer $apiToken")
                    val responseCode = connection.responseCode
                    if (responseCode != 200) {
                        Log.e("QuareLio", "Device token deregistration failed: HTTP $responseCode")
                    }
                }
                // Runs only if the HTTP call did not throw; a non-200 status is logged but still
                // reaches this line, and the next token request yields a new token.
                FirebaseMessaging.getInstance().deleteToken().await()
            } catch (e: Exception) {
                Log.e("QuareLio", "Device deregistration error", e)
            }
        }
    }
}
