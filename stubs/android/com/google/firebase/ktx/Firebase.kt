// Stand-in for Firebase common KTX (firebase-common-ktx), written for running this app without Google Play services; only what the app calls.
package com.google.firebase.ktx

/** Receiver of the Firebase KTX extensions, such as Firebase.messaging. */
object Firebase
