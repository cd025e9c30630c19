/*
 * Helpers shared by the Robolectric tests. Server answers arrive on background threads and are
 * posted to the main looper, so waitUntil keeps draining that looper until a condition holds.
 * TicketServer runs the stub server as a JUnit rule, launch sets up the device state and starts
 * MainActivity, and the dialog helpers find and answer shown AlertDialogs by their message text.
 */
package com.my.youngamSesinCall

import android.app.Application
import android.app.Dialog
import android.app.KeyguardManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import polling.PollingSupport
import prefs.AppPreferences
import java.io.File
import java.net.Socket

val app: Application get() = RuntimeEnvironment.getApplication()

// Runs the main looper and waits, until check holds (10 s at most).
fun waitUntil(check: () -> Boolean) {
    // Ten seconds from now; after that, a failing check throws IllegalStateException "timed out".
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (check()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

// stubs/ticket_server.py on its default port, fresh for each test.
class TicketServer : ExternalResource() {
    private lateinit var process: Process

    override fun before() {
        // Needs python3 on the path and a working directory holding stubs/ and target/; the
        // server's output goes to the log file.
        process = ProcessBuilder("python3", "stubs/ticket_server.py")
            .redirectErrorStream(true).redirectOutput(File("target/ticket_server.log")).start()
        // Ready once port 18080 accepts a connection; a refused connect fails runCatching and the
        // loop tries again.
        waitUntil { runCatching { Socket("localhost", 18080).close() }.isSuccess }
    }

    override fun after() = stop()

    /**
     * Public so a test can take the server down early; after() then stops it again.
     */
    fun stop() {
        process.destroy()
        process.waitFor()
    }

    // The front desk's new order; returns its sid.
    fun order(lockerNumber: String, sex: Int = 0) =
        (PollingSupport.request(app, "order", "sex" to sex, "lockerNumber" to lockerNumber).data as org.json.JSONObject).getInt("sid")

    /**
     * Returns raw JSON, so tests can read fields the Ticket model leaves out, such as calls.
     */
    fun tickets(sex: Int = 0) = PollingSupport.request(app, "tickets", "deviceId" to "TABLET01", "sex" to sex).data as JSONArray
}

// Launches MainActivity as the launcher does, on the tablet with id TABLET01, its lock screen up;
// permissions granted unless the test says otherwise.
fun launch(sex: Int = 0, granted: Boolean = true, androidId: String = "tablet01"): ActivityController<MainActivity> {
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
    shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, granted)
    ShadowSettings.setCanDrawOverlays(granted)
    // The side the screen starts with; -1 leaves it unchosen.
    AppPreferences(app).preferences.edit().putInt("sex", sex).apply()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    check(intent.component!!.className == MainActivity::class.java.name)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/**
 * A dialog without a message view yields the string "null".
 */
fun Dialog.message() = findViewById<TextView>(android.R.id.message)?.text.toString()

// The dialog on screen whose message contains text.
fun dialogWith(text: String) = ShadowDialog.getShownDialogs().last { it.isShowing && it.message().contains(text) } as AlertDialog

/**
 * For dialogs raised by background results, which dialogWith alone could miss.
 */
fun awaitDialog(text: String): AlertDialog {
    waitUntil { ShadowDialog.getShownDialogs().any { it.isShowing && it.message().contains(text) } }
    return dialogWith(text)
}

fun AlertDialog.press(button: Int) {
    getButton(button).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
