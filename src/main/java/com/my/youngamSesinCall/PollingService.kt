/*
 * Polls the server every three seconds on its own thread, using the side and device held in
 * PollingSupport, from onCreate until onDestroy interrupts it. The first accepted answer is only
 * remembered. After that, a list that differs from the last one broadcasts a reload, and each sid
 * never seen before is broadcast and opens MainActivity with that ticket.
 */
package com.my.youngamSesinCall

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.my.youngamSesinCall.model.Ticket
import polling.PollingSupport
import java.io.IOException

// Polls the signed-in side's tickets while the screen runs: a change reloads the screen, a new ticket
// wakes it with that ticket selected.
class PollingService : Service() {
    private var lastTickets: List<Ticket>? = null
    /**
     * Holds every sid ever received. seenSids.add is true only the first time, so a ticket that
     * leaves and later returns is not announced again.
     */
    private val seenSids = HashSet<Int>()
    private val poller = Thread {
        try {
            while (true) {
                try {
                    poll()
                } catch (e: IOException) {
                    Log.w(PollingSupport.logTag(), "polling failed", e)
                }
                // An interrupt during this sleep ends the thread; a failed request is logged and
                // retried after the interval.
                Thread.sleep(POLL_INTERVAL_MS)
            }
        } catch (e: InterruptedException) {}
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        poller.start()
    }

    override fun onDestroy() {
        poller.interrupt()
        super.onDestroy()
    }

    private fun poll() {
        val response = PollingSupport.tickets(this, PollingSupport.sex, PollingSupport.deviceId)
        // A refused answer (not signed in yet) says nothing about the tickets.
        if (!response.status) return
        val tickets = response.data as List<Ticket>
        val last = lastTickets
        lastTickets = tickets
        // Runs before the early return, so the first answer's sids are marked seen and never count
        // as new.
        val newSids = tickets.map { it.sid }.filter { seenSids.add(it) }
        if (last == null || tickets == last) return
        sendBroadcast(Intent("com.my.youngamSesinCall.ACTION_TICKETS_UPDATED").setPackage(packageName))
        for (sid in newSids) {
            sendBroadcast(Intent("com.my.youngamSesinCall.ACTION_NEW_ORDER").setPackage(packageName).putExtra("sid", sid))
            startActivity(Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("SELECT_TICKET_SID", sid))
        }
    }

    private companion object {
        const val POLL_INTERVAL_MS = 3000L
    }
}
