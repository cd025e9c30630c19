/*
 * Runs MainActivity's ticket work end to end against the stub server: signing in, refusals,
 * filtering, selecting, calling, assigning, refreshing and the error dialogs. Rows are read as
 * their text, "locker-waitNo" then four spaces and the scrubber's name, and the label as
 * "locker-waitNo" of the selected ticket. Side 0's scrubbers are 김세신 and 박세신, and side 1's are 이세신
 * and 최세신.
 */
package com.my.youngamSesinCall

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.my.youngamSesinCall.model.Ticket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import polling.PollingSupport
import prefs.AppPreferences
import viewmodel.TicketViewModel

@RunWith(RobolectricTestRunner::class)
class TicketJobsTest {
    @get:Rule val server = TicketServer()

    private val Activity.list get() = findViewById<RecyclerView>(R.id.ticket_list_recycler_view)
    private val Activity.spinner get() = findViewById<Spinner>(R.id.sesin_spinner)
    private val Activity.label get() = findViewById<TextView>(R.id.sesin_number_textview).text.toString()
    /**
     * Reads only the rows laid out as children, which is enough for the few tickets here.
     */
    private fun Activity.rows() = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    private fun Activity.sesinNames() = (0 until spinner.count).map { spinner.getItemAtPosition(it).toString() }

    @Test
    fun signInFillsTheSidesSesinsAndTickets() {
        server.order("12")
        server.order("30", sex = 1)
        server.order("7")
        val activity = launch(sex = 0).get()
        // Locker 30 is on side 1 and left out; 7 is side 0's second order, so its waitNo is 2.
        waitUntil { activity.rows() == listOf("12-1    대기중", "7-2    대기중") }
        assertEquals(listOf("김세신", "박세신"), activity.sesinNames())
        // Signing in selects the first ticket.
        assertEquals("12-1", activity.label)
    }

    @Test
    fun refusedSignInShowsTheDeviceIdAndItsButtonsChooseTheSideOrClose() {
        launch(androidId = "stranger")
        // An unknown device is refused, and the dialog names its id.
        awaitDialog("기기 ID: STRANGER").apply { assertTrue(message().contains("등록되지 않은 기기입니다.")) }

        val controller = launch(sex = -1)
        // The negative button chooses side 1, which is stored and loads that side's scrubbers.
        awaitDialog("남탕/여탕이 선택되지 않았습니다.").press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(1, AppPreferences(app).preferences.getInt("sex", -1))
        waitUntil { controller.get().sesinNames() == listOf("이세신", "최세신") }

        // Clearing the shared side makes a refresh ask again; the neutral button closes the app.
        PollingSupport.sex = -1
        controller.get().findViewById<android.view.View>(R.id.refresh_button).performClick()
        awaitDialog("남탕/여탕이 선택되지 않았습니다.").press(AlertDialog.BUTTON_NEUTRAL)
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun checkboxesFilterWaitingAndAssignedTickets() {
        server.order("12")
        server.order("7")
        // Puts scrubber 1, 김세신, on sid 2 before the screen starts.
        PollingSupport.request(app, "assign", "deviceId" to "TABLET01", "sex" to 0, "sid" to 2, "sesinId" to 1)
        val activity = launch().get()
        waitUntil { activity.rows().size == 2 }

        // Hiding waiting tickets leaves 7-2, which becomes selected; the spinner follows its
        // scrubber and the choice is saved as show_waiting.
        activity.findViewById<CheckBox>(R.id.find_wait_checkbox).performClick()
        waitUntil { activity.rows() == listOf("7-2    김세신") }
        assertEquals("김세신", activity.spinner.selectedItem.toString())
        assertFalse(AppPreferences(app).preferences.getBoolean("show_waiting", true))

        // With assigned tickets hidden too, the list gives way to its empty text and the label
        // shows "0-0".
        activity.findViewById<CheckBox>(R.id.find_assigned_checkbox).performClick()
        assertFalse(activity.list.isShown)
        assertTrue(activity.findViewById<TextView>(R.id.ticket_list_text).isShown)
        assertEquals("0-0", activity.label)
    }

    @Test
    fun tappingARowSelectsItsTicket() {
        server.order("12")
        server.order("7")
        val activity = launch().get()
        waitUntil { activity.rows().size == 2 }
        activity.list.getChildAt(1).performClick()
        val highlighted = listOf(Color.TRANSPARENT, activity.getColor(R.color.ticket_selected))
        // Only the tapped second row carries the selected colour.
        waitUntil { (0..1).map { (activity.list.getChildAt(it).background as ColorDrawable).color } == highlighted }
        assertEquals("7-2", activity.label)
    }

    @Test
    fun longPressOnCallCallsTheSelectedTicketAndARefusalShowsAnError() {
        server.order("12")
        val activity = launch().get()
        waitUntil { activity.rows().size == 1 }
        activity.findViewById<android.view.View>(R.id.call_button).performLongClick()
        // The stub counts calls per ticket.
        waitUntil { server.tickets().getJSONObject(0).getInt("calls") == 1 }

        // Sid 99 is unknown to the server, so the call is refused and its message shown.
        ViewModelProvider(activity)[TicketViewModel::class.java].setSelectedTicket(Ticket(99, "1", 1, "대기중"))
        activity.findViewById<android.view.View>(R.id.call_button).performLongClick()
        awaitDialog("없는 티켓입니다.")
    }

    @Test
    fun longPressOnAssignPutsTheSpinnersSesinOnTheSelectedTicket() {
        server.order("12")
        val activity = launch().get()
        waitUntil { activity.rows().size == 1 && activity.spinner.count == 2 }
        // Position 1 is 박세신.
        activity.spinner.setSelection(1)
        activity.findViewById<android.view.View>(R.id.sesin_assignment_button).performLongClick()
        waitUntil { activity.rows() == listOf("12-1    박세신") }
    }

    @Test
    fun refreshShowsTicketsOrderedSince() {
        val activity = launch().get()
        waitUntil { activity.spinner.count == 2 }
        // With no tickets yet, the empty-list text is shown.
        assertTrue(activity.findViewById<TextView>(R.id.ticket_list_text).isShown)
        server.order("12")
        // Refresh reloads the tickets, picking up the order placed after start.
        activity.findViewById<android.view.View>(R.id.refresh_button).performClick()
        waitUntil { activity.rows() == listOf("12-1    대기중") }
    }

    @Test
    fun unreachableServerShowsAnError() {
        // Stopped before launch, so sign-in cannot connect.
        server.stop()
        launch()
        awaitDialog("서버에 연결할 수 없습니다.")
    }

    @Test
    fun outdatedVersionShowsTheServersMessage() {
        // The stub refuses version 0.9, and its message is shown.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "0.9"
        launch()
        awaitDialog("업데이트하세요")
    }
}
