/*
 * Builds a search screen where the user enters a title, picks one of two search types, can narrow
 * by a section and an after/before date range, and then opens a results screen. onCreateView reads
 * the "search" and "ViewModelKey" arguments, creates a stand-alone section that represents every
 * section, and wires the header and search controls. The pickers write selectedSection, afterDate
 * and beforeDate through the internal setters, which also relabel their buttons. The search button
 * registers a fresh ContentViewModel and pushes a bundle built from that state. onResume locks
 * portrait and sizes the type buttons, and onPause releases the lock.
 */
package com.brivaza.bfandroid.ui.fragment

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.brivaza.bfandroid.BuildConfig
import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.utils.ConstructFragmentBundle
import com.brivaza.bfandroid.utils.getParentActivity
import com.brivaza.bfcommon.BFAnalytics
import com.brivaza.bfcommon.BFAnalyticsEventManager
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfcommon.BFDatePickerDialog
import com.brivaza.bfcommon.BFDatePickerOnDateSetListener
import com.brivaza.bfcommon.BFSectionPickerDialog
import com.brivaza.bfcommon.BFSectionPickerOnSectionSetListener
import com.brivaza.bfcommon.BootStrapConfig
import com.brivaza.bfcommon.Extras
import com.brivaza.bfsdk.BuildConfig as SDKBuildConfig
import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.adapters.Cache
import com.brivaza.bfsdk.models.api.BFSection
import com.brivaza.bfsdk.models.appconfig.BFSearch
import com.brivaza.bfsdk.viewmodels.ContentViewModel

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class SearchFragment : Fragment() {
    /**
     * 0 is the starting value and is set again by the broadcast button; the site button sets 1.
     * The value is passed unchanged into the results bundle.
     */
    private var selectedSearchType: Int = 0
    /**
     * Built in onCreateView with id 0 and the plural section label. It heads the picker list and
     * is the starting selection, so a search with no pick sends section id 0. Reading it before
     * onCreateView throws.
     */
    private lateinit var allSection: BFSection
    private lateinit var selectedSection: BFSection
    /**
     * Both dates stay null until the user picks one, and a null date is passed to the results
     * bundle as null millis.
     */
    private var afterDate: Date? = null
    private var beforeDate: Date? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Both arguments are required. A missing one makes the non-null assertion throw during
        // view creation.
        val search = requireArguments().getParcelable<BFSearch>("search")!!
        val rootView = inflater.inflate(R.layout.fragment_search, container, false)

        val viewModelKey = requireArguments().getString("ViewModelKey")!!
        // A view model must already be saved under this key, or this assertion throws.
        val viewModel = BFApplication.getViewModelFromKey(viewModelKey)!!
        rootView.setBackgroundColor(viewModel.secondaryThemeColor)

        allSection = BFSection()
        allSection.id = 0
        allSection.title = "All " + viewModel.labels.sectionLabelPlural
        // This runs on every view creation, so any earlier section pick is dropped. The date
        // fields and search type keep their values.
        selectedSection = allSection

        configureHeader(rootView, viewModel, search)
        configureSearchButtons(rootView, viewModel, viewModelKey, search)

        return rootView
    }

    override fun onResume() {
        super.onResume()

        // Lock Screen orientation to Portrait
        val activity = requireActivity()
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Get screen size so we can lay out buttons evenly
        val size = Point()
        activity?.windowManager?.defaultDisplay?.getSize(size)
        // Using the shorter side gives the portrait width whichever way the display is turned.
        val min = if (size.x < size.y) size.x else size.y
        // Each button gets half of the shorter side after an 80dp margin. For example, at 1080 px
        // wide and density 2.75, dpToPx gives 220, so (1080 - 220) / 2 = 430 px per button.
        val buttonWidth = (min - dpToPx(80.0)) / 2



        // The old layout params are replaced with fresh LinearLayout params that use the computed
        // width and fill the parent's height.
        requireView().findViewById<RadioButton>(R.id.broadcastRadioButton).layoutParams = LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.MATCH_PARENT)
        requireView().findViewById<RadioButton>(R.id.siteRadioButton).layoutParams = LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.MATCH_PARENT)
    }

    override fun onPause() {
        super.onPause()

        // Clears the portrait lock set in onResume so it does not carry over to other screens.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    private fun configureHeader(rootView: View, viewModel: ContentViewModel, search: BFSearch) {
        val statusBarView = rootView.findViewById<View>(R.id.statusBar)
        statusBarView.setBackgroundColor(viewModel.primaryThemeColor)

        // The existing params object is changed in place, before the view is laid out.
        val params = statusBarView.layoutParams

        // Size the status bar view to the system status bar height
        params.height = BFApplication.getStatusBarHeight(BFApplication.applicationContext().resources)

        val header = rootView.findViewById<LinearLayout>(R.id.header)
        header.setBackgroundColor(viewModel.primaryThemeColor)

        val headerTitle = rootView.findViewById<TextView>(R.id.headerTitle)
        headerTitle.text = search.title

        // Back button
        rootView.findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            // Taps are ignored while navigation is locked. Otherwise the back tap is logged to
            // analytics and then the content is popped.
            if (BFApplication.navigationLocked) {
                return@setOnClickListener
            }

            BFAnalyticsEventManager.sendEvent(BFAnalytics.Tapped.Back)

            getParentActivity().popContent()
        }
        // Left-drawer swiping is locked as soon as the header is set up. Nothing in this class
        // unlocks it.
        getParentActivity().lockLeftDrawerSwipe()

        // Info button
        rootView.findViewById<ImageButton>(R.id.infoButton).setOnClickListener {
            if (BFApplication.navigationLocked) {
                return@setOnClickListener
            }

            getParentActivity().toggleRightDrawer()
        }

        // Holding the title for the full long-click duration opens the build-info alert.
        setOnVeryLongClickListener(rootView.findViewById<TextView>(R.id.headerTitle)) {
            if (BFApplication.navigationLocked) {
                return@setOnVeryLongClickListener
            }

            showDevDebugAlert()
        }
    }

    private fun configureSearchButtons(rootView: View, viewModel: ContentViewModel, viewModelKey: String, bfSearch: BFSearch) {
        // INVISIBLE keeps the group's space in the layout, and the type stays at its current
        // value.
        if (!bfSearch.isShowSites) {
            val searchTypeRadioGroup = rootView.findViewById<RadioGroup>(R.id.searchTypeRadioGroup)
            searchTypeRadioGroup.visibility = View.INVISIBLE
        }

        val broadcastRadioButton = rootView.findViewById<RadioButton>(R.id.broadcastRadioButton)
        broadcastRadioButton.text = viewModel.labels.broadcastLabelPlural
        broadcastRadioButton.setTextColor(viewModel.secondaryThemeColor)
        broadcastRadioButton.setBackgroundColor(Color.WHITE)
        // Marks this button as selected by giving it a white background with theme-coloured text,
        // and inverts the other button. It also shows the section and date buttons and sets type
        // 0.
        broadcastRadioButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                if (isFunctionalLock()) { return }

                requireView().findViewById<RadioButton>(R.id.siteRadioButton).setTextColor(Color.WHITE)
                requireView().findViewById<RadioButton>(R.id.siteRadioButton).setBackgroundColor(viewModel.secondaryThemeColor)

                broadcastRadioButton.setTextColor(viewModel.secondaryThemeColor)
                broadcastRadioButton.setBackgroundColor(Color.WHITE)

                requireView().findViewById<Button>(R.id.sectionButton).visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.afterButton).visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.beforeButton).visibility = View.VISIBLE

                selectedSearchType = 0
            }
        })

        val siteRadioButton = rootView.findViewById<RadioButton>(R.id.siteRadioButton)
        siteRadioButton.text = viewModel.labels.siteLabelPlural
        siteRadioButton.setTextColor(Color.WHITE)
        siteRadioButton.setBackgroundColor(viewModel.secondaryThemeColor)
        // Mirrors the broadcast handler but hides the section and date buttons with GONE. Their
        // stored values still go into the results bundle.
        siteRadioButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                if (isFunctionalLock()) {
                    return
                }

                broadcastRadioButton.setTextColor(Color.WHITE)
                broadcastRadioButton.setBackgroundColor(viewModel.secondaryThemeColor)

                siteRadioButton.setTextColor(viewModel.secondaryThemeColor)
                siteRadioButton.setBackgroundColor(Color.WHITE)

                requireView().findViewById<Button>(R.id.sectionButton).visibility = View.GONE
                requireView().findViewById<Button>(R.id.afterButton).visibility = View.GONE
                requireView().findViewById<Button>(R.id.beforeButton).visibility = View.GONE

                selectedSearchType = 1
            }
        })

        val titleEdit = rootView.findViewById<EditText>(R.id.titleEdit)
        titleEdit.setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Both sides are lowercased, so the keys match whatever the case of the input.
                // Other text does nothing here, and returning true consumes every editor action,
                // so only the search button starts a search.
                val token = titleEdit.text.toString().lowercase()

                // Dev Debug
                if (token == Extras.DEV_DEBUG_UI_KEY.lowercase()) {
                    showDevDebugAlert()
                }
                // Dev Clear Cache
                else if (token == Extras.DEV_CACHE_RESET_KEY.lowercase()) {
                    devResetCache()
                }
                // Support Info
                else if (token == Extras.DEV_SUPPORT_KEY.lowercase()) {
                    BFApplication.showSupportAlert(parentFragmentManager)
                }

                return true
            }
        })

        val sectionButton = rootView.findViewById<Button>(R.id.sectionButton)
        sectionButton.text = "Select " + viewModel.labels.sectionLabelPlural
        sectionButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                if (isFunctionalLock()) {
                    return
                }

                // Builds a new list on each tap, with allSection first and the view model's
                // sections after it. indexOf compares by equals and gives -1 if the stored section
                // is not in the list.
                val sections = arrayListOf(allSection)
                sections.addAll(viewModel.sections)
                BFSectionPickerDialog.ShowSectionPicker(requireActivity(), BFSectionPickerOnSectionSetListener { section: BFSection ->
                    this@SearchFragment.setSelectedSection(section)
                }, sections, sections.indexOf(selectedSection), viewModel.labels.sectionLabel, false)
            }
        })

        val afterButton = rootView.findViewById<Button>(R.id.afterButton)
        afterButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                if (isFunctionalLock()) {
                    return
                }

                // The picker opens on today's date when no date is stored, and on the stored date
                // otherwise.
                val calendar = Calendar.getInstance()
                if (afterDate != null)
                    calendar.time = afterDate
                val year = calendar[Calendar.YEAR]
                val month = calendar[Calendar.MONTH]
                val day = calendar[Calendar.DAY_OF_MONTH]

                BFDatePickerDialog.ShowDatePicker(requireActivity(), BFDatePickerOnDateSetListener { year: Int, month: Int, dayOfMonth: Int ->
                    val myCal = Calendar.getInstance()
                    // set() changes only year, month and day, so the stored time keeps the current
                    // time of day. The month is zero-based, so the third month arrives as 2.
                    myCal.set(year, month, dayOfMonth)
                    this@SearchFragment.setAfterDate(myCal.time)
                }, year, month, day)
            }
        })

        val beforeButton = rootView.findViewById<Button>(R.id.beforeButton)
        beforeButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                if (isFunctionalLock()) {
                    return
                }

                val calendar = Calendar.getInstance()
                if (beforeDate != null)
                    calendar.time = beforeDate
                val year = calendar[Calendar.YEAR]
                val month = calendar[Calendar.MONTH]
                val day = calendar[Calendar.DAY_OF_MONTH]

                BFDatePickerDialog.ShowDatePicker(requireActivity(), BFDatePickerOnDateSetListener { year: Int, month: Int, dayOfMonth: Int ->
                    val myCal = Calendar.getInstance()
                    myCal.set(year, month, dayOfMonth)
                    // The before-date flow mirrors the after-date flow and differs only in the
                    // field and label it writes.
                    this@SearchFragment.setBeforeDate(myCal.time)
                }, year, month, day)
            }
        })

        val searchButton = rootView.findViewById<Button>(R.id.searchButton)
        searchButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                if (isFunctionalLock()) {
                    return
                }

                // The key is derived from the current one, so a key "home" gives "homeResult".
                // Every search builds a new view model under that same key.
                val resultKey = viewModelKey + "Result"

                val newViewModel = ContentViewModel(BFApplication.getClientAPIInstance(requireContext()), requireContext(), viewModel.appConfig, resultKey)
                BFApplication.saveViewModel(resultKey, newViewModel)
                BFApplication.setDomainFrom(newViewModel)

                // The bundle carries the raw title text, which is not lowercased, plus the search
                // type, the section id (0 for all sections) and each date as epoch millis or null.
                val resultBundle = ConstructFragmentBundle.forSearchResults(titleEdit.text.toString(),
                        selectedSearchType,
                        selectedSection.id,
                        afterDate?.time,
                        beforeDate?.time,
                        resultKey)
                val emptyBundle = ConstructFragmentBundle.forEmpty()
                // The results bundle is the middle argument, with an empty bundle on each side.
                getParentActivity().pushContent(emptyBundle, resultBundle, emptyBundle)
            }
        })
    }

    /**
     * These setters are internal so the picker listeners can call them. They need the view to
     * exist, because requireView throws otherwise.
     */
    internal fun setSelectedSection(selectedSection: BFSection) {
        this.selectedSection = selectedSection

        requireView().findViewById<Button>(R.id.sectionButton).text = selectedSection.title
    }

    internal fun setAfterDate(selectedAfterDate: Date?) {
        this.afterDate = selectedAfterDate

        // The label shows the date as two-digit month, day and year joined by hyphens, after the
        // word "After".
        requireView().findViewById<Button>(R.id.afterButton).text = "After " + SimpleDateFormat("MM-dd-yy").format(afterDate)
    }

    internal fun setBeforeDate(selectedBeforeDate: Date?) {
        this.beforeDate = selectedBeforeDate

        // Same formatting as the after-date label, with the word "Before".
        requireView().findViewById<Button>(R.id.beforeButton).text = "Before " + SimpleDateFormat("MM-dd-yy").format(beforeDate)
    }

    /**
     * Scales by the display density and rounds up. For example, 80dp at density 1.5 gives 120 px,
     * and 3dp at 1.5 gives 4.5, which ceil turns into 5.
     */
    private fun dpToPx(dps: Double): Int {
        val displayMetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        return Math.ceil(dps * displayMetrics.density).toInt()
    }

    private fun showDevDebugAlert() {
        // trimIndent removes the shared leading indent so each line of build info starts flush in
        // the alert.
        val message = """
                App Version: ${BuildConfig.VERSION_NAME} (${BuildConfig.BuildNumber})  (${BuildConfig.GitHash})
                App Git Branch: ${BuildConfig.GitBranch}
                Flavor: ${BuildConfig.FLAVOR}
                BuildType: ${BuildConfig.BUILD_TYPE}
                SDK Version Code: ${SDKBuildConfig.VERSION_CODE} (${BuildConfig.SDKGitHash})
                SDK Version Name: ${SDKBuildConfig.VERSION_NAME}
                SDK Git Branch: ${BuildConfig.SDKGitBranch}
                App Config URL: ${BootStrapConfig.getAppConfigURL(BootStrapConfig.configType, BFApplication.applicationContext())}
                """.trimIndent()
        BFApplication.showAlert(parentFragmentManager, "Dev Debug UI", message)
    }

    private fun devResetCache() {
        // The cache is cleared first, then the settings for the current domain, and only then is
        // the confirmation alert shown.
        Cache(BFApplication.applicationContext()).resetCache()
        SettingsManager.reset(requireContext(), BFApplication.getDomain())
        BFApplication.showAlert(parentFragmentManager, "Dev options", "Cache has been reset")
    }

    private fun setOnVeryLongClickListener(view: View, listener: () -> Unit) {
        view.setOnTouchListener(object : View.OnTouchListener {
            // The no-argument Handler binds to the calling thread's looper, here the UI thread
            // that builds the header.
            private val handler = Handler()
            private val longClickDuration = 3000L // 3 seconds

            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // A press schedules the listener after the delay. A release or cancel removes
                // every pending callback, so letting go early cancels the action.
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    handler.postDelayed({ listener() }, longClickDuration)
                } else if (event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_CANCEL) {
                    handler.removeCallbacksAndMessages(null)
                }
                // Returning true consumes every touch event, so the view's normal click and
                // long-click handling never run.
                return true
            }
        })
    }

    /**
     * True while either drawer is open. Most control handlers check this first and ignore the tap.
     */
    internal fun isFunctionalLock(): Boolean {
        return getParentActivity().isRightDrawerOpen() || getParentActivity().isLeftDrawerOpen()
    }
}
