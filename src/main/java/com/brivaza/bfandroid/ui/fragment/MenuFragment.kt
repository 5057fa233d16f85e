/*
 * Builds the left drawer list: settings items from the layout's settings rows, then the view
 * model's links, shown by MenuAdapter as one flat list of titles. A tap closes the drawer if it is
 * open, sends an analytics event and stops the live linear player. It then opens a link through
 * the browser intent, starts the login activity for user management, or pushes an empty bundle, a
 * screen bundle and an info bundle onto the parent activity. Taps are ignored while navigation is
 * locked.
 */
package com.brivaza.bfandroid.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.utils.ConstructFragmentBundle
import com.brivaza.bfandroid.utils.ConstructIntent
import com.brivaza.bfandroid.utils.getParentActivity
import com.brivaza.bfcommon.BFAnalytics
import com.brivaza.bfcommon.BFAnalyticsEventManager
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.models.appconfig.BFAbout
import com.brivaza.bfsdk.models.appconfig.BFEditNotifications
import com.brivaza.bfsdk.models.appconfig.BFEditSites
import com.brivaza.bfsdk.models.appconfig.BFLink
import com.brivaza.bfsdk.models.appconfig.BFSearch
import com.brivaza.bfsdk.models.appconfig.BFSetting
import com.brivaza.bfsdk.models.appconfig.BFUserManagement

/**
 * Left drawer: the settings items of the layout's settings rows, followed by the app's links.
 */
class MenuFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_menu, container, false)
        // The key is passed on to each pushed screen's bundle; a missing "ViewModelKey" argument
        // makes the !! throw.
        val viewModelKey = requireArguments().getString("ViewModelKey")!!
        val viewModel = BFApplication.getViewModelFromBundle(requireArguments())

        rootView.setBackgroundColor(viewModel.primaryThemeColor)

        // Settings first, in the order BFSettings.getItems gives, then the links.
        val menuItems = ArrayList<Any>()
        // Null rows and rows without settings parameters add nothing.
        viewModel.layout.rows?.forEach { row ->
            row?.settingsParams?.let { menuItems.addAll(it.items) }
        }
        menuItems.addAll(viewModel.links)

        val listView = rootView.findViewById<ListView>(R.id.menuListView)
        listView.adapter = MenuAdapter(menuItems)
        // The adapter holds this same list, so position indexes it directly.
        listView.setOnItemClickListener { _, _, position, _ ->
            if (BFApplication.navigationLocked)
                return@setOnItemClickListener

            val parent = getParentActivity()
            if (parent.isLeftDrawerOpen()) parent.toggleLeftDrawer()

            val item = menuItems[position]
            if (item is BFLink) {
                BFAnalyticsEventManager.sendEvent(BFAnalytics.Tapped.MenuItemWithLink(item.url.toString()))
                parent.disableLiveLinearPlayer()
                ConstructIntent.toWebBrowser(parent, viewModel.primaryThemeColor).launchUrl(parent, item.url)
                return@setOnItemClickListener
            }

            // Every entry that isn't a BFLink must be a BFSetting, or this cast throws a
            // ClassCastException.
            val setting = item as BFSetting
            // The event carries the setting's class name, such as "BFSearch".
            BFAnalyticsEventManager.sendEvent(BFAnalytics.Tapped.MenuItem(setting.javaClass.simpleName))
            parent.disableLiveLinearPlayer()

            // User management leaves the content stack alone and starts the login activity
            // instead.
            if (setting is BFUserManagement) {
                startActivity(ConstructIntent.toLogin(parent))
                return@setOnItemClickListener
            }

            // Search uses the view model ContentContainerFragment saves under "<key>Search".
            val centralBundle = when (setting) {
                is BFSearch -> ConstructFragmentBundle.forSearch(setting, "${viewModelKey}Search")
                is BFEditSites -> ConstructFragmentBundle.forEditSites(viewModelKey, setting)
                is BFEditNotifications -> ConstructFragmentBundle.forEditNotification(viewModelKey)
                is BFAbout -> ConstructFragmentBundle.forAbout(viewModelKey, setting)
                else -> return@setOnItemClickListener
            }
            // Setting types without a case above return before this point, after the analytics
            // event was sent and the player stopped, so for them the tap only closes the drawer.
            parent.pushContent(ConstructFragmentBundle.forEmpty(), centralBundle,
                ConstructFragmentBundle.forInfo(setting.title, setting.description))
        }

        return rootView
    }

    private class MenuAdapter(val menuItems: ArrayList<Any>) : BaseAdapter() {

        override fun getItem(position: Int): Any {
            return menuItems[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return menuItems.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.view_holder_menu_item, parent, false)
            val item = menuItems[position]
            // Links show their label and settings their title; the text is set on every bind
            // because rows are recycled.
            view.findViewById<TextView>(R.id.menuItemTitle).text =
                if (item is BFLink) item.label else (item as BFSetting).title
            return view
        }
    }
}
