// Stand-in for Firebase Cloud Messaging, whose tokens come from Google's servers: it hands out one token
// until that token is deleted, and a new one after.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

object FirebaseMessaging {
    @Volatile private var current: String? = null

    val token: Task<String>
        get() = Tasks.forResult(current ?: UUID.randomUUID().toString().also { current = it })

    fun getInstance() = this

    fun deleteToken(): Task<Void> {
        current = null
        return Tasks.forResult(null)
    }
}
