package com.teldaza.app

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.fragment.app.FragmentActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.io.File
import java.time.Duration

/**
 * The host's part for running the app here: the stand-in server with this JVM's network settings
 * pointed at it, a device with a location, granted permissions and Play services present, the
 * launcher activity started, and the main looper run until the screen settles.
 */
object Host {
    val server: StubServer by lazy { StubServer.start(0).also { it.installClientSettings() } }

    fun prepareDevice() {
        server
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS
        )
        // As the system does at process start: create the content providers the manifest declares.
        val flags = PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA
        for (p in app.packageManager.getPackageInfo(app.packageName, flags).providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(p.name) as Class<ContentProvider>).create(p)
        }
        val lm = app.getSystemService(LocationManager::class.java)
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 33.5138; longitude = 36.2765; accuracy = 5f; time = System.currentTimeMillis()
        }
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            shadowOf(lm).setProviderEnabled(p, true)
            shadowOf(lm).setLastKnownLocation(p, Location(location).apply { provider = p })
        }
    }

    /** Starts the manifest's launcher activity. */
    fun launch(): FragmentActivity {
        prepareDevice()
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(cls, intent).setup().get() as FragmentActivity
    }

    /**
     * MainActivity created and started (not resumed) with the stand-in's config document and appInfo stored the
     * way the splash stores them, for tests of the request layer and the parsers.
     */
    fun configuredActivity(): MainActivity {
        prepareDevice()
        val app = RuntimeEnvironment.getApplication()
        val http = okhttp3.OkHttpClient()
        fun get(url: String) = http.newCall(okhttp3.Request.Builder().url(url).build()).execute().use { it.body!!.string() }
        val config = org.json.JSONObject(get(server.base() + "/config?alt=media"))
        DefaultUtils.setAsd(app, config.getJSONObject("map").getString("heatmap_layer"))
        DefaultUtils.setSM(app, config.toString())
        DefaultUtils.setLang(app, "en")
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().get()
        DefaultUtils.setAppInfo(app, get(activity.sm.d + "/api/v1/user/appInfo"))
        return activity
    }

    /**
     * The app from its launcher activity, begun right behind the splash's first step: the config
     * address in SplashFragment is kept encrypted under another package name and does not decrypt
     * here, so the host fetches the stand-in's config document and stores it as that step does;
     * from there the splash's own chain runs (appInfo, update check, profile, navigation).
     */
    fun launchBehindConfig(lang: String = "en"): MainActivity {
        prepareDevice()
        val app = RuntimeEnvironment.getApplication()
        DefaultUtils.setLang(app, lang)
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start()
        val activity = controller.get()
        val http = okhttp3.OkHttpClient()
        val body = http.newCall(okhttp3.Request.Builder().url(server.base() + "/config?alt=media").build()).execute().use { it.body!!.string() }
        val config = org.json.JSONObject(body)
        DefaultUtils.setAsd(activity, config.getJSONObject("map").getString("heatmap_layer"))
        DefaultUtils.setSM(activity.baseContext, config.toString())
        activity.viewModel.sm.value = activity.getSM(config)
        val nav = activity.supportFragmentManager.primaryNavigationFragment!!
        val splash = nav.childFragmentManager.fragments.first() as SplashFragment
        // The splash is held at STARTED so its onResume (the config step) does not run again.
        nav.childFragmentManager.beginTransaction().setMaxLifecycle(splash, Lifecycle.State.STARTED).commitNow()
        val getProfile = SplashFragment::class.java.getDeclaredMethod("getProfile").apply { isAccessible = true }
        splash.getColors { getProfile.invoke(splash) }
        controller.resume().visible()
        if (splash.isAdded) (splash.lifecycle as LifecycleRegistry).handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        settle(1500)
        return activity
    }

    /** Logs in through the login screen (seed user Sami by default) and waits for Home. */
    fun loginAs(mobile: String = "944123456", password: String = "sami1234", lang: String = "en"): MainActivity {
        val activity = launchBehindConfig(lang)
        type(R.id.phoneTextInputEditText, mobile)
        type(R.id.passwordTextInputEditText, password)
        click(R.id.loginButton)
        check(settle { screen(activity) is HomeFragment }) { "login did not reach Home: " + texts() }
        settle(1000)
        return activity
    }

    /**
     * A rotation: the activity is rebuilt from its saved state, fragments and dialogs with it. A
     * dialog whose inputs and callback can't be rebuilt closes; [gone] is a view of it.
     */
    fun rotate(activity: Activity, gone: Int): MainActivity {
        activity.recreate()
        settle(1500)
        check(view<View>(gone) == null) { "the dialog outlived the rotation: " + texts() }
        val content = roots().mapNotNull { it.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) }
        return content.firstNotNullOf { v -> generateSequence(v.context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<MainActivity>().firstOrNull() }
    }

    /** The device's GPS reports a fix here, as it does soon after the app asks for updates. */
    fun gpsFix(latitude: Double, longitude: Double) {
        val lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; this.longitude = longitude; accuracy = 5f; time = System.currentTimeMillis()
        })
    }

    /** A staff, store or driver action on the stand-in: a form POST to its /operator/... route. */
    fun operator(path: String, vararg form: Pair<String, String>): String {
        val body = okhttp3.FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()
        return okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(server.base() + path).post(body).build())
            .execute().use { it.body!!.string() }
    }

    private fun shownText(text: String, v: View): View? {
        if (!v.isShown) return null
        if (v is TextView && v.text.toString() == text) return v
        if (v is ViewGroup) for (i in v.childCount - 1 downTo 0) shownText(text, v.getChildAt(i))?.let { return it }
        return null
    }

    private fun withText(text: String): View =
        roots().reversed().firstNotNullOfOrNull { shownText(text, it) } ?: error("no '$text' in " + texts())

    /** Clicks the shown view with exactly this text (a tab, a radio button). */
    fun clickText(text: String) { withText(text).performClick(); settle(800) }

    /** Taps what a person would tap to hit this text: its nearest clickable container. */
    fun tapText(text: String) {
        var v = withText(text)
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
        settle(800)
    }

    fun allViews(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else emptyList()

    fun hasText(v: View, text: String) = allViews(v).any { it is TextView && it.text.toString() == text }

    /** The row of this list holding this text, scrolling to each row in turn. */
    fun rowWithText(rv: androidx.recyclerview.widget.RecyclerView, text: String): View {
        for (i in 0 until rv.adapter!!.itemCount) {
            rv.scrollToPosition(i); settle(100)
            val v = rv.findViewHolderForAdapterPosition(i)?.itemView ?: continue
            if (hasText(v, text)) return v
        }
        throw AssertionError("no row with $text in " + texts())
    }

    fun clickRowWithText(rvId: Int, text: String) { rowWithText(view(rvId)!!, text).performClick(); settle(800) }

    /** Taps the picture, then hands back what the cropper returns for a picked and cropped image. */
    fun pickPicture(activity: Activity, width: Int, height: Int, color: Int) {
        click(R.id.iv)
        val started = shadowOf(activity).nextStartedActivityForResult
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "cropped.png")
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = android.net.Uri.fromFile(file)
        val result = com.canhub.cropper.CropImage.ActivityResult(uri, uri, null, FloatArray(8), android.graphics.Rect(0, 0, width, height), 0, android.graphics.Rect(0, 0, width, height), 1)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
            android.content.Intent().putExtra(com.canhub.cropper.CropImage.CROP_IMAGE_EXTRA_RESULT, result))
        settle(500)
    }

    /** The shown view with this id, topmost window first. */
    fun <T : View> view(id: Int): T? {
        for (root in roots().reversed()) root.findViewById<T>(id)?.let { if (it.isShown) return it }
        return null
    }

    fun click(id: Int) { view<View>(id)!!.performClick(); settle(800) }

    fun type(id: Int, text: String) { view<TextView>(id)!!.text = text }

    /** Runs the main looper (and its clock) until [done] holds or [timeoutMs] passes. */
    fun settle(timeoutMs: Long = 20000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(25)
        }
        return done()
    }

    fun roots(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }

    /** The texts a person sees: every shown TextView's text (and hint when empty), top window last. */
    fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView) (v.text?.toString()?.takeIf { it.isNotBlank() } ?: v.hint?.toString())?.let { out.add(it.trim()) }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        roots().forEach { walk(it) }
        return out.filter { it.isNotBlank() }
    }

    /** The fragment shown by the innermost navigation host. */
    fun screen(activity: FragmentActivity): Fragment? {
        var f: Fragment? = activity.supportFragmentManager.primaryNavigationFragment
        var shown: Fragment? = null
        while (f != null) {
            shown = f.childFragmentManager.primaryNavigationFragment?.let { it } ?: f.childFragmentManager.fragments.lastOrNull()
            if (shown == null || shown.childFragmentManager.primaryNavigationFragment == null) break
            f = shown.childFragmentManager.primaryNavigationFragment
        }
        return shown ?: f
    }

    fun screenshot(file: File) {
        val root = roots().lastOrNull() ?: return
        val bmp = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        roots().forEach { it.draw(Canvas(bmp)) }
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
