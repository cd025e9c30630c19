/*
 * Drives MainActivity under Robolectric against a fresh stub ticket server. It checks the views
 * and window flags at start, the polling service starting and stopping with the screen, prompts
 * for missing permissions, the screen saver's idle timer, the exit question and the speech
 * engine's language errors. Views are found by id and checked with isShown, which also needs every
 * parent to be shown.
 */
package com.my.youngamSesinCall

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import prefs.AppPreferences
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Started before each test because launching the screen signs in with the server.
     */
    @get:Rule val server = TicketServer()

    @Test
    fun startShowsTheScreenAndRunsThePollingServiceWithIt() {
        val controller = launch()
        val activity = controller.get()
        assertTrue(activity.findViewById<android.view.View>(R.id.call_button) is AppCompatButton)
        assertTrue(activity.findViewById<android.view.View>(R.id.find_wait_checkbox) is AppCompatCheckBox)
        for (id in listOf(R.id.header_layout, R.id.logo_img, R.id.menu_button, R.id.refresh_button, R.id.control_panel,
                R.id.sesin_spinner, R.id.sesin_assignment_button, R.id.sesin_number_textview, R.id.find_assigned_checkbox)) {
            assertTrue(activity.findViewById<android.view.View>(id).isShown)
        }
        assertFalse(activity.findViewById<FrameLayout>(R.id.screen_saver_layout).isShown)
        // The window must stay on and appear over the lock screen, which launch leaves locked.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)
        // Creating the screen starts PollingService and destroying it stops it.
        assertEquals(PollingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        controller.pause().stop().destroy()
        assertEquals(PollingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun missingPermissionsAskToOpenTheirSettings() {
        // granted = false denies both the battery optimisation exemption and the overlay
        // permission, so each gets its own dialog. The loop answers them in order and expects each
        // to open its settings page for this package.
        launch(granted = false)
        for ((text, action) in listOf("배터리 최적화" to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                "다른 앱 위에 표시" to Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
            dialogWith(text).press(AlertDialog.BUTTON_POSITIVE)
            val started = shadowOf(app).nextStartedActivity
            assertEquals(action, started.action)
            assertEquals("package:com.my.youngamSesinCall", started.dataString)
        }
    }

    @Test
    fun screenSaverShowsAfterTheIdleDelayAndHidesOnTapOrBack() {
        // Three minutes is 180 s: the screen saver is hidden at 179 s and shown one second later.
        AppPreferences(app).preferences.edit().putLong("screensaver_delay_min", 3L).apply()
        val activity = launch().get()
        val screenSaver = activity.findViewById<FrameLayout>(R.id.screen_saver_layout)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(179))
        assertFalse(screenSaver.isShown)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(screenSaver.isShown)

        screenSaver.performClick()
        assertFalse(screenSaver.isShown)
        // A long press on the logo shows the screen saver at once; back then hides it instead of
        // asking to close.
        activity.findViewById<android.view.View>(R.id.logo_img).performLongClick()
        assertTrue(screenSaver.isShown)
        activity.onBackPressed()
        assertFalse(screenSaver.isShown)
        // After back hides it, the idle wait starts over, so 179 s later it is still hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(179))
        assertFalse(screenSaver.isShown)
    }

    @Test
    fun backAsksBeforeClosingTheApp() {
        val activity = launch().get()
        activity.onBackPressed()
        val dialog = dialogWith("앱을 종료하시겠습니까?")
        // Nothing closes until the positive answer.
        assertFalse(activity.isFinishing)
        dialog.press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun speechEngineWithoutKoreanOrFailingShowsAnError() {
        launch()
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Robolectric's engine knows no Korean until it is added, so a successful init first
        // reports the language as unsupported.
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        dialogWith("TTS language is not supported.").dismiss()

        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN)
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(Locale.KOREAN, engine.currentLanguage)
        assertTrue(org.robolectric.shadows.ShadowDialog.getShownDialogs().none { it.isShowing && it.message().contains("TTS") })
        engine.onInitListener.onInit(TextToSpeech.ERROR)
        dialogWith("TTS initialization failed.")
    }
}
