package com.teldaza.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.GeneralSecurityException

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * The launcher is MainActivity at the splash, whose first step reads the config address that
     * the code keeps AES-encrypted under the package name; with this package name it does not
     * decrypt, so the start stops there, before any request.
     */
    @Test
    fun startStopsAtTheEncryptedConfigAddress() {
        val error = runCatching { Host.launch() }.exceptionOrNull()!!
        val cause = generateSequence(error) { it.cause }.last()
        assertTrue(cause is GeneralSecurityException)
        assertEquals("getSSS", cause.stackTrace.first { it.className == SplashFragment::class.java.name }.methodName)
    }
}
