package com.teldaza.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): the stand-in server and the app from its launcher activity; prints the
 * texts of the screen it reaches and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val activity = Host.launch()
        Host.settle(System.getProperty("settle.ms", "15000").toLong())
        println("=== screen: " + Host.screen(activity)?.javaClass?.simpleName)
        Host.texts().forEach { println("  " + it) }
        File("target/screenshot.png").also { Host.screenshot(it); println("=== screenshot: " + it.absolutePath) }
    }
}
