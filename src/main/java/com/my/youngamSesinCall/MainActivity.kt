/*
 * Runs the full-screen ticket-calling screen. It inflates and checks the layout by hand, wires
 * buttons, checkboxes and a spinner to TicketViewModel, and rebuilds the ticket list whenever
 * status data arrives. Broadcasts and launch intents that carry a ticket id go through the same
 * view-model selection path, and updateTicketList and scrollToSelectedTicket then show that
 * selection in the list and header. A main-looper timer shows a screen-saver overlay after a
 * preference-set number of idle minutes; touches, resume and new intents restart it. Preferences
 * and the shared PollingSupport values are set before authentication and before the polling
 * service starts, and onDestroy tears down TTS, timers, the service and the receiver.
 */
package com.my.youngamSesinCall

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.my.youngamSesinCall.model.Sesin
import com.my.youngamSesinCall.model.Ticket
import databinding.ActivityMainBinding
import polling.PollingSupport
import prefs.AppPreferences
import queue.CallQueue
import ticketlist.TicketItem
import ticketlist.TicketListAdapter
import ui.SoundCompletionListener
import viewmodel.TicketViewModel
import java.util.LinkedHashSet
import java.util.Locale

class MainActivity : AppCompatActivity(), TextToSpeech.OnInitListener {
    private lateinit var binding: ActivityMainBinding
    private val viewModel: TicketViewModel by viewModels()
    private lateinit var tts: TextToSpeech
    /**
     * Released in onDestroy; the null-safe call means release is skipped when no player was ever
     * created.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var secondaryPlayer: MediaPlayer? = null
    private var screenSaverActive = false
    private lateinit var ticketListAdapter: TicketListAdapter
    private lateinit var prefManager: AppPreferences


    /**
     * Starts empty, so the spinner has no items until the first successful sesinData response
     * replaces this list. updateTicketList also searches it by name to sync the spinner.
     */
    private var sesins = listOf<Sesin>()

    private val pendingCalls = CallQueue()
    private val screenSaverHandler = Handler(Looper.getMainLooper())
    /**
     * Posted by resetScreenSaverTimer and also run directly by a logo long-press. It only shows
     * the overlay; hideScreenSaver is the only code here that clears it.
     */
    private val screenSaverRunnable = Runnable { binding.screenSaverLayout.isVisible = true }
    /**
     * Recomputed from the "screensaver_delay_min" preference on every reset, so this initial value
     * is used only until the first reset.
     */
    private var screenSaverDelayMs: Long = 2 * 60 * 1000 // Default to 2 minutes, will be updated from prefs
    private val hideDelayMs: Long = 5000 // 5 seconds
    private val overlayHandler = Handler(Looper.getMainLooper())
    private val hideOverlayRunnable = Runnable { hideScreenSaver() }

    // 인텐트 수신용 브로드캐스트 리시버
    private val ticketReceiver = object : android.content.BroadcastReceiver() {
        // Runs on the main thread. It is registered in onCreate and unregistered in onDestroy, so
        // it only reacts while this activity exists.
        override fun onReceive(context: android.content.Context, intent: Intent) {
            when (intent.action) {
                "com.my.youngamSesinCall.ACTION_TICKETS_UPDATED" -> {
                    // Re-authenticates with the values already stored in PollingSupport, so a
                    // ticket refresh arrives through the view model's LiveData and not from the
                    // intent itself.
                    viewModel.authenticate(PollingSupport.sex, PollingSupport.deviceId)
                }
                "com.my.youngamSesinCall.ACTION_NEW_ORDER" -> {
                    // -1 is the default when the "sid" extra is absent, and the check below treats
                    // it as "no ticket", so an order without an id is ignored.
                    val sid = intent.getIntExtra("sid", -1)
                    if (sid != -1) {
                        viewModel.selectTicket(sid)
                    }
                }
            }
        }
    }

    /**
     * Persists the choice under "sex" so onCreate restores it on the next launch, updates the
     * shared PollingSupport value, then re-authenticates with it. -1 is the reset value, the same
     * one onCreate falls back to when nothing is stored.
     */
    private fun setSex(sex: Int) {
        prefManager.preferences.edit().putInt("sex", sex).apply()
        PollingSupport.sex = sex
        viewModel.authenticate(PollingSupport.sex, getAndroidDeviceId())
    }

    private fun showErrorDialog(message: String) {
        AlertDialog.Builder(this).apply {
            setTitle("Error")
            setMessage(message)
            setPositiveButton("OK", null)
        }.show()
    }

    /**
     * The settings intent is built with a "package:" URI for this app, so the settings screen
     * opens for this package and not the general list.
     */
    private fun showPermissionDialog(message: String, action: String) {
        AlertDialog.Builder(this).apply {
            setTitle("권한 설정 안내")
            setMessage(message)
            setPositiveButton("설정 이동") { _, _ ->
                startActivity(Intent(action, Uri.parse("package:$packageName")))
            }
            setNegativeButton("취소",null)
        }.show()
    }

    /**
     * Not cancelable, so the user must pick one of its three buttons. Each choice except "앱 종료"
     * calls setSex, which re-authenticates; a new failure shows this dialog again.
     */
    private fun showAuthFailedDialog(message: String) {
        AlertDialog.Builder(this).apply {
            setTitle("인증 실패")
            setMessage("$message\n\n관리자에게 문의하여 아래 기기 ID를 등록하세요.\n기기 ID: ${getAndroidDeviceId()}")
            // The buttons depend on the stored value. With 0 or 1 the user can confirm that value
            // or reset it to -1. With any other value, such as the default -1, the user chooses 0
            // or 1.
            when(PollingSupport.sex) {
                0 -> {
                    setPositiveButton("남탕") { _, _ -> setSex(0) }
                    setNegativeButton("재설정") { _, _ -> setSex(-1) }
                }
                1 -> {
                    setPositiveButton("여탕") { _, _ -> setSex(1) }
                    setNegativeButton("재설정") { _, _ -> setSex(-1) }
                }
                else -> {
                    setPositiveButton("남탕") { _, _ -> setSex(0) }
                    setNegativeButton("여탕") { _, _ -> setSex(1) }
                }
            }
            setNeutralButton("앱 종료") { _, _ -> finish() }
            setCancelable(false)
        }.show()
    }

    override fun onBackPressed() {
        // While the screen saver is showing, Back only dismisses it. Otherwise the activity closes
        // only after the user confirms with "예".
        if (binding.screenSaverLayout.isVisible) {
            hideScreenSaver()
        } else {
            AlertDialog.Builder(this).apply {
                setTitle("앱 종료")
                setMessage("앱을 종료하시겠습니까?")
                setPositiveButton("예") { _, _ -> super@MainActivity.onBackPressed() }
                setNegativeButton("아니오",null)
            }.show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupLockScreenFlags()

        // The layout is inflated by hand instead of through a generated inflate helper, so the
        // null checks below replace the binding's own view validation.
        val view = layoutInflater.inflate(R.layout.activity_main, null, false)
        // findViewById 등의 함수를 사용하여 결과를 변수에 할당
        val callButton = view.findViewById<Button>(R.id.call_button)
        val controlPanel = view.findViewById<View>(R.id.control_panel)
        val controlPanelGuideline = view.findViewById<Guideline>(R.id.control_panel_guideline)
        val findAssignedCheckbox = view.findViewById<CheckBox>(R.id.find_assigned_checkbox)
        val findWaitCheckbox = view.findViewById<CheckBox>(R.id.find_wait_checkbox)
        val guidelineVertical = view.findViewById<Guideline>(R.id.guideline_vertical)
        val headerLayout = view.findViewById<ConstraintLayout>(R.id.header_layout)
        val logoImg = view.findViewById<ImageView>(R.id.logo_img)
        val menuButton = view.findViewById<ImageView>(R.id.menu_button)
        val refreshButton = view.findViewById<ImageView>(R.id.refresh_button)
        val screenSaverLayout = view.findViewById<FrameLayout>(R.id.screen_saver_layout)
        val screenSaverText = view.findViewById<TextView>(R.id.screen_saver_text)
        val sesinAssignmentButton = view.findViewById<Button>(R.id.sesin_assignment_button)
        val sesinNumberTextview = view.findViewById<TextView>(R.id.sesin_number_textview)
        val sesinSpinner = view.findViewById<Spinner>(R.id.sesin_spinner)
        val ticketListRecyclerView = view.findViewById<RecyclerView>(R.id.ticket_list_recycler_view)
        val ticketListText = view.findViewById<TextView>(R.id.ticket_list_text)

        // 필수 뷰가 없으면 첫 번째로 빠진 뷰의 ID로 예외 발생
        val missingId = when {
            callButton == null -> R.id.call_button
            controlPanel == null -> R.id.control_panel
            findAssignedCheckbox == null -> R.id.find_assigned_checkbox
            findWaitCheckbox == null -> R.id.find_wait_checkbox
            headerLayout == null -> R.id.header_layout
            logoImg == null -> R.id.logo_img
            menuButton == null -> R.id.menu_button
            refreshButton == null -> R.id.refresh_button
            screenSaverLayout == null -> R.id.screen_saver_layout
            screenSaverText == null -> R.id.screen_saver_text
            sesinAssignmentButton == null -> R.id.sesin_assignment_button
            sesinNumberTextview == null -> R.id.sesin_number_textview
            sesinSpinner == null -> R.id.sesin_spinner
            ticketListRecyclerView == null -> R.id.ticket_list_recycler_view
            ticketListText == null -> R.id.ticket_list_text
            else -> 0
        }
        if (missingId != 0) {
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
        }

        // The root of activity_main must be a ConstraintLayout, or this cast throws
        // ClassCastException.
        val layout = view as ConstraintLayout
        // The arguments are positional, so their order must match the ActivityMainBinding
        // constructor exactly; swapping two views of the same type would still compile.
        binding = ActivityMainBinding(
            layout,                 // rootView
            callButton,             // callButton
            findAssignedCheckbox,   // findAssignedCheckbox
            findWaitCheckbox,       // findWaitCheckbox
            logoImg,                // logoImg
            menuButton,             // menuButton
            refreshButton,          // refreshButton
            screenSaverLayout,      // screenSaverLayout
            screenSaverText,        // screenSaverText
            sesinAssignmentButton,  // sesinAssignmentButton
            sesinNumberTextview,    // sesinNumberTextview
            sesinSpinner,           // sesinSpinner
            ticketListRecyclerView, // ticketListRecyclerView
            ticketListText          // ticketListText
        )
        // The hand-built root is set as content only after the checks pass, so a missing view
        // stops startup before anything is shown.
        setContentView(layout)

        // Must run before anything that reads preferences: the checkboxes, resetScreenSaverTimer
        // and the stored "sex" value below.
        prefManager = AppPreferences(this)
        // Initialize TTS
        tts = TextToSpeech(this, this)

        // 화면 꺼짐 방지 플래그 설정
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 전체 화면 모드 설정
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and above the system bars are hidden through WindowInsetsController, and a
            // swipe shows them only briefly. Older versions use the deprecated immersive-sticky
            // flags below.
            window.insetsController?.apply {
                hide(android.view.WindowInsets.Type.systemBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    )
        }

        // Setup RecyclerView
        ticketListAdapter = TicketListAdapter(this)
        binding.ticketListRecyclerView.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            adapter = ticketListAdapter
            // With no item animator, resubmitting the list with a new selection flag updates rows
            // without the default change animation.
            itemAnimator = null
            addItemDecoration(DividerItemDecoration(context, (layoutManager as LinearLayoutManager).orientation).apply {
                setDrawable(ColorDrawable(Color.DKGRAY))
            })
        }

        // Setup Spinner
        val adapterSesin = ArrayAdapter(this, android.R.layout.simple_spinner_item, sesins)
        // This first adapter wraps the empty sesins list. The sesinData observer replaces the
        // whole adapter instead of changing this one.
        adapterSesin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.sesinSpinner.adapter = adapterSesin

        // Setup Click Listeners
        binding.callButton.setOnLongClickListener {
            // A long press is needed to call a ticket, and nothing happens when no ticket is
            // selected.
            viewModel.selectedTicket.value?.let { viewModel.callTicket(it) }
            true
        }
        binding.sesinAssignmentButton.setOnLongClickListener {
            // selectedItem is null while the spinner has no items, so assignment then does
            // nothing.
            val sesin = binding.sesinSpinner.selectedItem as Sesin?
            val ticket = viewModel.selectedTicket.value
            if (sesin != null && ticket != null) {
                viewModel.assignSesin(ticket, sesin)
            }
            true
        }

        binding.refreshButton.setOnClickListener {
            viewModel.authenticate(PollingSupport.sex, PollingSupport.deviceId)
        }

        binding.findWaitCheckbox.apply {
            // Both filters default to checked, so on first launch waiting and assigned tickets are
            // both listed. Each change is saved and the list is rebuilt at once from the last
            // status response.
            isChecked = prefManager.preferences.getBoolean("show_waiting", true)
            setOnCheckedChangeListener { _, isChecked ->
                prefManager.preferences.edit().putBoolean("show_waiting", isChecked).apply()
                updateTicketList()
            }
        }
        binding.findAssignedCheckbox.apply {
            isChecked = prefManager.preferences.getBoolean("show_assigned", true)
            setOnCheckedChangeListener { _, isChecked ->
                prefManager.preferences.edit().putBoolean("show_assigned", isChecked).apply()
                updateTicketList()
            }
        }
        binding.screenSaverLayout.setOnClickListener { hideScreenSaver() }
        binding.menuButton.setOnClickListener { openOptionsMenu() }

        // Observe LiveData
        viewModel.infoData.observe(this) { response ->
            if (!response.status) showAuthFailedDialog(response.message)
        }
        // A failed response leaves the previous staff list and spinner unchanged.
        viewModel.sesinData.observe(this) { response ->
            if (response.status) {
                // The payload is cast unchecked; a list of another element type would only fail
                // later, when an element is read as a Sesin.
                sesins = response.data as List<Sesin>
                val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, sesins)
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                binding.sesinSpinner.adapter = adapter
            }
        }
        // The list is rebuilt before any error dialog, so updateTicketList runs even on a failed
        // response and then shows the empty-list text.
        viewModel.statusData.observe(this) { response ->
            updateTicketList()
            if (!response.status) showErrorDialog(response.message)
        }
        // Each selection change, including one made by updateTicketList itself, scrolls the list
        // if needed.
        viewModel.selectedTicket.observe(this) { scrollToSelectedTicket()  }
        viewModel.callResult.observe(this) { response ->
            if (!response.status) showErrorDialog(response.message)
        }
        viewModel.errorMessage.observe(this) { message ->
            if (message != null) showErrorDialog(message)
        }

        // 배터리 최적화 제외 확인
        val pm = getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
        // Both permission checks only show an explanation dialog. The app keeps running whether or
        // not the user grants the permission.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            showPermissionDialog("배터리 최적화 제외 설정이 필요합니다.\n백그라운드 통신을 위해 필수입니다.", android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        }

        // Overlay Permission Check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !android.provider.Settings.canDrawOverlays(this)) {
            showPermissionDialog(" '다른 앱 위에 표시' 권한이 필요합니다.\n신규 오더 시 화면을 즉시 띄우기 위해 필수입니다.", android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        }

        // 리시버 등록
        val filter = android.content.IntentFilter().apply {
            addAction("com.my.youngamSesinCall.ACTION_TICKETS_UPDATED")
            addAction("com.my.youngamSesinCall.ACTION_NEW_ORDER")
        }
        // On API 33 and above the receiver is registered as not exported. Older versions use the
        // plain registration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            androidx.core.content.ContextCompat.registerReceiver(this, ticketReceiver, filter, androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(ticketReceiver, filter)
        }

        val versionName = try {
            // Falls back to "1.0" when versionName is null or the package lookup throws.
            packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0"
        } catch (e: Exception) {
            "1.0"
        }
        viewModel.checkVersion(versionName)
        // PollingSupport must hold the stored value and the device id before authenticate runs and
        // before the polling service starts, which is why these assignments come first.
        PollingSupport.sex = prefManager.preferences.getInt("sex", -1)
        PollingSupport.deviceId = getAndroidDeviceId()

        viewModel.authenticate(PollingSupport.sex, PollingSupport.deviceId)
        startService(Intent(this, PollingService::class.java))

        binding.logoImg.setOnLongClickListener {
            // Running the runnable directly shows the overlay at once. The pending timer is not
            // cancelled, but running it again only sets the overlay visible a second time.
            screenSaverRunnable.run()
            true
        }
        // Starts the first idle countdown. It needs prefManager, so it must stay after the
        // preferences are created.
        resetScreenSaverTimer()
        // Handles a ticket id in the launch intent the same way onNewIntent does later.
        handleIntent(intent)
    }

/**
 * Called when the engine set up in onCreate finishes starting. Korean is then chosen as the speech
 * language, and an error dialog appears if that language has no data or is unsupported.
 */
override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            val result = tts.setLanguage(Locale.KOREAN)
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                showErrorDialog("TTS language is not supported.")
            }
            // The completion listener is attached only after a successful start, so it is never
            // set when initialization fails.
            tts.setOnUtteranceProgressListener(SoundCompletionListener(this))
        } else {
            showErrorDialog("TTS initialization failed.")
        }
    }

    override fun onDestroy() {
        // The isInitialized check covers the case where onCreate threw before the engine was
        // created.
        if (::tts.isInitialized) {
            tts.stop()
            tts.shutdown()
        }
        mediaPlayer?.release()
        secondaryPlayer?.release()
        screenSaverHandler.removeCallbacks(screenSaverRunnable)
        overlayHandler.removeCallbacks(hideOverlayRunnable)
        stopService(Intent(this, PollingService::class.java))
        // Unregistering throws when the receiver is not registered, for example if onCreate
        // stopped before registering it. The exception is swallowed so super.onDestroy still runs.
        try {
            unregisterReceiver(ticketReceiver)
        } catch (e: Exception) {}
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent) // 가장 최신 Intent로 업데이트
        // The lock-screen flags are applied again, so an intent that brings this existing activity
        // forward can also wake the screen and show over the keyguard.
        setupLockScreenFlags()
        hideScreenSaver()
        handleIntent(intent) // 새로 도착한 Intent를 수동으로 처리
    }

    override fun onResume() {
        super.onResume()
        // Restarts the countdown so time spent in the background does not count as idle time.
        resetScreenSaverTimer() // onResume에서 타이머 초기화

    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // 아무 터치 이벤트나 발생하면 타이머를 재설정하되,
        // 스크린 세이버가 이미 활성화된 상태라면 아무 일도 일어나지 않도록 합니다.
        binding.screenSaverLayout.let {
            // This return leaves onUserInteraction, not only the let block. While the overlay is
            // showing, touches do not restart the timer; the overlay's own click listener hides it
            // and restarts the timer instead.
            if (it.isVisible) return
            resetScreenSaverTimer()
        }
    }

    private fun setupLockScreenFlags() {
        // API 27 and above uses the activity methods and asks to dismiss the keyguard. Older
        // versions use window flags, which also keep the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }
    }

    private fun getAndroidDeviceId(): String {
        // Also stores the upper-cased id in PollingSupport as a side effect, so every caller
        // refreshes the shared value.
        val id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).uppercase()
        PollingSupport.deviceId = id
        return id
    }

    private fun handleIntent(intent: Intent?) {
        // A null intent and a missing extra both give -1, which means "nothing to select".
        val sid = intent?.getIntExtra("SELECT_TICKET_SID", -1) ?: -1
        if (sid != -1) {
            if (AppManager.isDebug) Log.d(PollingSupport.logTag(), "인텐트로부터 티켓 선택 요청 수신: $sid")
            viewModel.selectTicket(sid)
            // runOnUiThread runs at once when already on the main thread. The scroll uses the
            // current list, so it may find nothing until updateTicketList runs again with the new
            // selection.
            runOnUiThread {
                scrollToSelectedTicket()
            }
        }
    }

    private fun hideScreenSaver() {
        // Acts only when the overlay is visible, so calls from onNewIntent or onBackPressed do not
        // restart the timer needlessly.
        if (binding.screenSaverLayout.isVisible) {
            binding.screenSaverLayout.isVisible = false
            overlayHandler.removeCallbacks(hideOverlayRunnable)
            resetScreenSaverTimer()
        }
    }

    private val selectedTickets = LinkedHashSet<Ticket>()



    /**
     * Rebuilds the visible list from the last status response, the two checkboxes and the current
     * selection. It also updates the header label and spinner for the selected ticket, so every
     * filter change or status response passes through here.
     */
    private fun updateTicketList() {
        // Returns early until the first status response has arrived.
        val apiResponse = viewModel.statusData.value ?: return
        val fullTicketData = apiResponse.data as List<Ticket>
        val showWaiting = binding.findWaitCheckbox.isChecked
        val showAssigned = binding.findAssignedCheckbox.isChecked
        // A ticket counts as waiting only when sesinManName equals the literal "대기중". For example,
        // with only the waiting box checked, a ticket with that value is kept and one with a staff
        // name is dropped. With both boxes unchecked, the list is always empty.
        val filteredList = fullTicketData.filter { ticket ->
            val isWaiting = (ticket.sesinManName == "대기중")
            (showWaiting && isWaiting) || (showAssigned && !isWaiting)
        }

        val previouslySelectedTicket = viewModel.selectedTicket.value
        var ticketToSelect: Ticket? = previouslySelectedTicket

        // The previous selection is kept only when its sid is still in the filtered list;
        // otherwise the first ticket is selected. An empty list clears the selection. For example,
        // with sids [7, 9] and 9 selected before, 9 stays; with 4 selected before, 7 becomes
        // selected.
        if (filteredList.isNotEmpty()) {
            if (previouslySelectedTicket != null && filteredList.any { it.sid == previouslySelectedTicket.sid }) {
                ticketToSelect = previouslySelectedTicket
            } else {
                ticketToSelect = filteredList.first()
                viewModel.setSelectedTicket(ticketToSelect)
            }
        } else {
            ticketToSelect = null
            viewModel.setSelectedTicket(null)
        }

        val ticketItems = filteredList.map { ticket ->
            TicketItem(ticket, ticket.sid == ticketToSelect?.sid)
        }
        ticketListAdapter.submitList(ticketItems)

        // The list is shown only when the response succeeded and something passed the filter.
        // Otherwise the text view is shown in its place.
        val success = apiResponse.status && filteredList.isNotEmpty()
        binding.ticketListRecyclerView.isVisible = success
        binding.ticketListText.isVisible = !success

        val selectedTicket = ticketToSelect
        // A locker number that is not an integer, or no selection, becomes 0. For example, locker
        // "12" with waitNo 3 shows "12-3", and locker "A1" shows "0-3".
        val locker = selectedTicket?.lockerNumber?.toIntOrNull() ?: 0
        val waitNo = selectedTicket?.waitNo ?: 0
        binding.sesinNumberTextview.text = String.format("%d-%d", locker, waitNo)


        if (selectedTicket != null) {
            val sesinManName = selectedTicket.sesinManName
            var position = AdapterView.INVALID_POSITION
            // The spinner moves to the staff member whose name equals the ticket's sesinManName.
            // When no name matches, as is usual for a waiting ticket, the spinner keeps its
            // current item.
            for ((index, item) in sesins.withIndex()) {
                if (item.name == sesinManName) {
                    position = index
                    break
                }
            }
            if (position != AdapterView.INVALID_POSITION) {
                binding.sesinSpinner.setSelection(position)
            }
        }

        // The scroll is posted 100 ms later instead of run at once, so the lookup in
        // scrollToSelectedTicket runs on a later main-thread pass after this update.
        Handler(Looper.getMainLooper()).postDelayed({
            scrollToSelectedTicket()
        }, 100)
    }

    private fun resetScreenSaverTimer() {
        // The preference is stored in minutes with a default of 2, so 2 gives 120000 ms and 5
        // gives 300000 ms. Any pending callback is removed first, so only one countdown is ever
        // queued.
        screenSaverDelayMs = prefManager.preferences.getLong("screensaver_delay_min", 2L) * 60 * 1000
        screenSaverHandler.removeCallbacks(screenSaverRunnable)
        screenSaverHandler.postDelayed(screenSaverRunnable, screenSaverDelayMs)
    }

    /**
     * Scrolls only when the selected ticket exists in the submitted list and is off screen, so
     * rebuilding the list does not move a view the user can already see.
     */
    private fun scrollToSelectedTicket() {
        // 현재 선택된 티켓이 없으면 아무것도 하지 않음
        val selectedId = viewModel.selectedTicket.value?.sid ?: return

        // RecyclerView의 현재 목록(List)을 순회하여 선택된 티켓의 '인덱스'를 찾음
        val selectedPosition = ticketListAdapter.currentList.indexOfFirst { it.ticket.sid == selectedId }

        // 만약 목록에서 해당 인덱스를 찾지 못했다면 (예: 이미 현재 목록에 없는 경우) 아무것도 하지 않음
        if (selectedPosition == RecyclerView.NO_POSITION) return

        // 스크롤을 수행할 LayoutManager를 가져옴
        val layoutManager = binding.ticketListRecyclerView.layoutManager as? LinearLayoutManager ?: return

        // 현재 화면에 보이는 아이템의 첫 번째와 마지막 위치를 가져옴
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        // Both positions are -1 when nothing is laid out yet, so the range cannot contain a real
        // index and the code scrolls in that case.
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()

        // 선택된 아이템이 현재 화면에 보이는 범위 안에 있다면 스크롤을 하지 않음
        if (selectedPosition in firstVisibleItemPosition..lastVisibleItemPosition) {
            return
        } else {
            // 선택된 아이템이 화면 밖에 있다면, 해당 위치로 스크롤
            // 'scrollToPosition'은 해당 아이템이 보이도록 최소한으로 스크롤합니다.
            binding.ticketListRecyclerView.scrollToPosition(selectedPosition)
        }
    }
}
