/*
 * Follows a new order from the server to the screen: the polling service's broadcasts and activity
 * start, and the running screen selecting the ticket from a new intent or from the new-order
 * broadcast. Labels read "locker-waitNo", so the second order on side 0, locker 7, shows as "7-2".
 */
package com.my.youngamSesinCall

import android.content.Intent
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import polling.PollingSupport

@RunWith(RobolectricTestRunner::class)
class PollingServiceTest {
    @get:Rule val server = TicketServer()

    private fun broadcasts(action: String) = shadowOf(app).broadcastIntents.filter { it.action == "com.my.youngamSesinCall.$action" }

    @Test
    fun newOrderIsBroadcastAndStartsTheScreenWithItsTicket() {
        server.order("12")
        // No screen signs in here, so the service's side and device are set by hand.
        PollingSupport.sex = 0
        PollingSupport.deviceId = "TABLET01"
        val service = Robolectric.buildService(PollingService::class.java).create()
        Thread.sleep(1000) // the first answer, which is only remembered
        // Ordered after the first answer, so its sid is the only new one.
        val sid = server.order("7")
        waitUntil { broadcasts("ACTION_NEW_ORDER").isNotEmpty() }
        service.destroy()

        assertEquals(listOf(sid), broadcasts("ACTION_NEW_ORDER").map { it.getIntExtra("sid", -1) })
        // Only one reload is sent, because the first answer was remembered without a broadcast.
        assertEquals(1, broadcasts("ACTION_TICKETS_UPDATED").size)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(sid, started.getIntExtra("SELECT_TICKET_SID", -1))
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun newOrderIntentHidesTheScreenSaverAndSelectsItsTicket() {
        server.order("12")
        val controller = launch()
        val activity = controller.get()
        val label = activity.findViewById<TextView>(R.id.sesin_number_textview)
        waitUntil { label.text == "12-1" }
        // Shows the screen saver, which the new intent must hide.
        activity.findViewById<android.view.View>(R.id.logo_img).performLongClick()

        val sid = server.order("7")
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("SELECT_TICKET_SID", sid))
        assertFalse(activity.findViewById<FrameLayout>(R.id.screen_saver_layout).isShown)
        waitUntil { label.text == "7-2" }
    }

    @Test
    fun newOrderBroadcastSelectsItsTicketOnTheRunningScreen() {
        server.order("12")
        val sid = server.order("7")
        val activity = launch().get()
        val label = activity.findViewById<TextView>(R.id.sesin_number_textview)
        waitUntil { label.text == "12-1" }
        // Both orders exist before launch, so ticket 7 is already in the list when the broadcast
        // arrives.
        app.sendBroadcast(Intent("com.my.youngamSesinCall.ACTION_NEW_ORDER").setPackage(app.packageName).putExtra("sid", sid))
        waitUntil { label.text == "7-2" }
    }
}
