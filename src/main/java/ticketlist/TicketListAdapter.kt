/*
 * Shows each TicketItem as a one-line TextView row, shaded when selected, and sends taps to the
 * TicketViewModel scoped to the hosting activity. The row list and the screen therefore share one
 * selection, and new lists are diffed by sid.
 */
package ticketlist

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.my.youngamSesinCall.R
import com.my.youngamSesinCall.model.Ticket
import viewmodel.TicketViewModel

data class TicketItem(val ticket: Ticket, val isSelected: Boolean)

// The ticket list: "locker-waitNo" and the scrubber's name a row; tapping a row selects its ticket.
class TicketListAdapter(activity: ComponentActivity) : ListAdapter<TicketItem, TicketListAdapter.ViewHolder>(DIFF) {
    /**
     * Keyed to the activity, so this is the same instance the activity gets from
     * ViewModelProvider.
     */
    private val viewModel = ViewModelProvider(activity)[TicketViewModel::class.java]

    class ViewHolder(val view: TextView) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_ticket, parent, false) as TextView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.view.apply {
            // Locker "12" with waitNo 1, unassigned, gives "12-1    대기중", with four spaces.
            text = "${item.ticket.lockerNumber}-${item.ticket.waitNo}    ${item.ticket.sesinManName}"
            setBackgroundColor(if (item.isSelected) ContextCompat.getColor(context, R.color.ticket_selected) else Color.TRANSPARENT)
            setTextColor(if (item.isSelected) Color.WHITE else Color.BLACK)
            // Only the sid is passed; selectTicket looks it up among the loaded tickets.
            setOnClickListener { viewModel.selectTicket(item.ticket.sid) }
        }
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<TicketItem>() {
            override fun areItemsTheSame(old: TicketItem, new: TicketItem) = old.ticket.sid == new.ticket.sid
            // Compares the whole item, so a change of selection alone rebinds a row.
            override fun areContentsTheSame(old: TicketItem, new: TicketItem) = old == new
        }
    }
}
