/*
 * Keeps the screen's server results in LiveData and runs every request on one background thread,
 * posting the results back. authenticate must come first: it stores the side and device that later
 * requests send, then signs in and, if accepted, loads the scrubbers and tickets. Calls queued
 * after it run in order, and a connection failure in any of them becomes errorMessage.
 */
package viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.my.youngamSesinCall.model.ApiResponse
import com.my.youngamSesinCall.model.Sesin
import com.my.youngamSesinCall.model.Ticket
import polling.PollingSupport
import polling.PollingSupport.parseList
import java.io.IOException
import java.util.concurrent.Executors

class TicketViewModel(application: Application) : AndroidViewModel(application) {
    val infoData = MutableLiveData<ApiResponse>()
    val sesinData = MutableLiveData<ApiResponse>()
    val statusData = MutableLiveData<ApiResponse>()
    val selectedTicket = MutableLiveData<Ticket?>()
    val callResult = MutableLiveData<ApiResponse>()
    val errorMessage = MutableLiveData<String?>()

    // Requests run one at a time, off the main thread; their results are posted.
    private val requests = Executors.newSingleThreadExecutor()
    /**
     * Written and read only on the request thread.
     */
    private var sex = -1
    private var deviceId = ""
    // A sid asked for before its ticket is loaded (a new order): selected when the tickets arrive.
    @Volatile private var pendingSid = -1

    /**
     * Only IOException is caught here and turned into errorMessage.
     */
    private fun send(work: () -> Unit) = requests.execute {
        try {
            work()
        } catch (e: IOException) {
            errorMessage.postValue("서버에 연결할 수 없습니다.\n${e.message}")
        }
    }

    /**
     * Every request leads with deviceId and sex; callTicket, for example, sends deviceId, sex and
     * sid.
     */
    private fun request(endpoint: String, vararg fields: Pair<String, Any>) =
        PollingSupport.request(getApplication(), endpoint, "deviceId" to deviceId, "sex" to sex, *fields)

    fun authenticate(sex: Int, deviceId: String) = send {
        this.sex = sex
        this.deviceId = deviceId
        val info = request("auth")
        // Posted even when refused, so the screen can show the refusal.
        infoData.postValue(info)
        if (info.status) {
            sesinData.postValue(request("sesins").parseList { Sesin(it.getInt("id"), it.getString("name")) })
            loadTickets()
        }
    }

    private fun loadTickets() {
        val response = PollingSupport.tickets(getApplication(), sex, deviceId)
        (response.data as List<Ticket>).find { it.sid == pendingSid }?.let {
            pendingSid = -1
            selectedTicket.postValue(it)
        }
        statusData.postValue(response)
    }

    // Selects the loaded ticket with this sid and redraws the list; an unknown sid waits for the next load.
    fun selectTicket(sid: Int) {
        val ticket = (statusData.value?.data as List<Ticket>?)?.find { it.sid == sid }
        if (ticket != null) {
            selectedTicket.value = ticket
            // Re-posting the same list notifies observers, so the list redraws with the new
            // highlight.
            statusData.value = statusData.value
        } else {
            pendingSid = sid
            send { loadTickets() }
        }
    }

    fun setSelectedTicket(ticket: Ticket?) {
        selectedTicket.value = ticket
    }

    fun callTicket(ticket: Ticket) = send {
        callResult.postValue(request("call", "sid" to ticket.sid))
    }

    fun assignSesin(ticket: Ticket, sesin: Sesin) = send {
        val result = request("assign", "sid" to ticket.sid, "sesinId" to sesin.id)
        callResult.postValue(result)
        if (result.status) loadTickets()
    }

    fun checkVersion(versionName: String) = send {
        val result = request("version", "version" to versionName)
        if (!result.status) errorMessage.postValue(result.message)
    }
}
