package com.teldaza.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): the stand-in server and the app from its launcher activity; prints the
 * texts of the screen it reaches (or why it stopped) and, once a window shows, writes
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        try {
            val activity = Host.launch()
            Host.settle(System.getProperty("settle.ms", "15000").toLong())
            println("=== screen: " + Host.screen(activity)?.javaClass?.simpleName)
        } catch (e: Exception) {
            val cause = generateSequence(e as Throwable) { it.cause }.last()
            println("=== the app stopped: $cause")
            cause.stackTrace.firstOrNull { it.className.startsWith("com.teldaza") }?.let { println("    at $it") }
        }
        Host.texts().forEach { println("  " + it) }
        val shot = File("target/screenshot.png").apply { delete() }
        Host.screenshot(shot)
        println(if (shot.exists()) "=== screenshot: " + shot.absolutePath else "=== no window shown, so no screenshot")
    }
}
