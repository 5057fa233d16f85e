/*
 * Base fragment that shows a grid of cells in a RecyclerView inside a pull-to-refresh layout, with
 * a progress bar and a message view. The column count comes from the screen width in dp divided by
 * MIN_CELL_WIDTH. A grid layout manager built from that count is created in onCreateView and
 * rebuilt on each configuration change. A span lookup makes section headers fill a whole row.
 * Subclasses fill items and implement refresh, which a swipe gesture triggers, then call
 * isLoading(false) to hide both spinners.
 */
package com.brivaza.bfandroid.ui.fragment

import android.content.res.Configuration
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brivaza.bfandroid.R
import com.brivaza.bfcommon.BFApplication
import java.util.Date

abstract class CellContainerFragment : Fragment() {
    /**
     * Subclasses fill this list; getSpanSize checks each adapter position against it to find
     * header cells.
     */
    protected var items: ArrayList<Any> = arrayListOf()
    private var containerRefreshLayout: SwipeRefreshLayout? = null
    protected var containerProgressBar: ProgressBar? = null
    protected lateinit var containerRecyclerView: RecyclerView
    protected lateinit var containerMessage: TextView
    /**
     * Current number of grid columns, never below 1 once computed; it is also the span a header
     * takes.
     */
    private var cellCount = 0

    var filteredTitle: String = ""
    var filteredSectionId: Long = 0
    var filteredBeforeDate: Date? = null
    var filteredAfterDate: Date? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_cell_container, container, false)

        val viewModelKey = arguments?.getString("ViewModelKey")
        // The fragment needs a "ViewModelKey" argument; a missing key or an unknown view model
        // throws at one of the !! operators.
        val viewModel = BFApplication.getViewModelFromKey(viewModelKey!!)!!

        containerRefreshLayout = rootView.findViewById(R.id.containerRefreshLayout)
        containerRefreshLayout?.setBackgroundColor(viewModel.secondaryThemeColor)

        containerRefreshLayout?.setOnRefreshListener { refresh() }
        isLoading(true)

        // This must run before the GridLayoutManager is built, because the manager takes its span
        // count from cellCount.
        updateCellCount()
        containerRecyclerView = rootView.findViewById(R.id.containerRecyclerView)
        val layoutManager = GridLayoutManager(activity, cellCount)
        layoutManager.spanSizeLookup = ContainerSpanSizeLookup(this)
        containerRecyclerView.layoutManager = layoutManager

        containerProgressBar = rootView.findViewById(R.id.containerProgressBar)
        containerProgressBar?.visibility = ProgressBar.INVISIBLE

        containerMessage = rootView.findViewById(R.id.containerMessage)

        return rootView
    }

    /**
     * A rotation changes the screen width, so the column count is recomputed and a new layout
     * manager with the new span count replaces the old one.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        updateCellCount()
        val layoutManager = GridLayoutManager(activity, cellCount)
        layoutManager.spanSizeLookup = ContainerSpanSizeLookup(this)
        containerRecyclerView.layoutManager = layoutManager
    }

    fun isLoading(value: Boolean) {
        // Passing true shows only the progress bar; the swipe spinner is managed by the refresh
        // layout itself and is only ever turned off here.
        containerProgressBar?.visibility = if (value) ProgressBar.VISIBLE else ProgressBar.INVISIBLE
        if (!value) {
            containerRefreshLayout?.isRefreshing = false
        }
    }

    abstract fun refresh()

    open fun sendViewToFront() {
        // A high elevation draws this fragment's view above sibling views that have a lower
        // elevation.
        view?.setElevation(1000f)
    }

    open fun sendViewToRear() {
        view?.setElevation(0f)
    }

    private fun updateCellCount() {
        val size = Point()
        activity?.windowManager?.defaultDisplay?.getSize(size)
        val density = activity?.resources?.displayMetrics
        // Example: 1080 px at 480 dpi gives 1080 / 3 = 360 dp, and floor(360 / 280) = 1 column.
        val dpWidthF = Math.rint(size.x.toDouble() / (density!!.densityDpi / 160.0))
        // With 1440 px at 560 dpi, 1440 / 3.5 is about 411 dp, and floor(411 / 280) gives 1
        // column.
        cellCount = (Math.floor(dpWidthF / MIN_CELL_WIDTH).toInt())
        if (cellCount <= 0) cellCount = 1
    }

    private fun getSpanSize(position: Int): Int {
        // Positions past the end of items are treated as ordinary cells and get a span of 1.
        val item = if (position < items.size) items[position] else null
        if (item is CellSectionHeader) {
            return cellCount
        }

        return 1
    }

    // Section headers span the whole row, other cells take a single column
    private class ContainerSpanSizeLookup(val cellContainer: CellContainerFragment) : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            return cellContainer.getSpanSize(position)
        }
    }

    companion object {
        /**
         * The minimum cell width in dp used to derive the column count.
         */
        private const val MIN_CELL_WIDTH = 280
    }
}
