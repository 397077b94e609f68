// Stand-in for Firebase Cloud Messaging (firebase-messaging, firebase-messaging-ktx), written for running this app without Google Play services; only what the app calls.
package com.google.firebase.messaging.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging

val Firebase.messaging: FirebaseMessaging
    get() = FirebaseMessaging.getInstance()
