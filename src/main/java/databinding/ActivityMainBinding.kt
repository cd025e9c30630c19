package databinding

import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

// The views of layout/activity_main.xml that MainActivity looks up and binds by hand.
class ActivityMainBinding(
    val rootView: ConstraintLayout,
    val callButton: Button,
    val findAssignedCheckbox: CheckBox,
    val findWaitCheckbox: CheckBox,
    val logoImg: ImageView,
    val menuButton: ImageView,
    val refreshButton: ImageView,
    val screenSaverLayout: FrameLayout,
    val screenSaverText: TextView,
    val sesinAssignmentButton: Button,
    val sesinNumberTextview: TextView,
    val sesinSpinner: Spinner,
    val ticketListRecyclerView: RecyclerView,
    val ticketListText: TextView
)
