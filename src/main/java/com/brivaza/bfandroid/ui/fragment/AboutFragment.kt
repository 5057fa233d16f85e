/*
 * Builds the About screen from a BFAbout passed in the arguments: a header tinted with the view
 * model's theme color, back and info buttons that act on the ParentActivity, and a list of
 * label/value rows. The rows are collected into aboutRows in a fixed order, drawn by AboutAdapter,
 * and a tap on a row is dispatched on its label to open a custom tab, the dialer, a mail app or
 * the store listing. The ViewModelKey argument must resolve to a view model before any setup past
 * inflation happens. While BFApplication.navigationLocked is set, the header buttons do nothing.
 */
package com.brivaza.bfandroid.ui.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.ui.activity.ParentActivity
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.models.appconfig.BFAbout
import com.brivaza.bfsdk.viewmodels.ContentViewModel

class AboutFragment : Fragment() {
    private lateinit var viewModel: ContentViewModel
    /**
     * Cached host activity, filled on the first read of parent.
     */
    private var parentActivity: ParentActivity? = null

    /**
     * The first read casts the host activity, so the cast fails if the fragment is not hosted by a
     * ParentActivity.
     */
    private val parent: ParentActivity
        get() {
            if (parentActivity == null) {
                parentActivity = this.activity as ParentActivity
            }
            return parentActivity!!
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The "about" parcelable is a required argument; without it the !! throws before anything
        // is inflated.
        val about: BFAbout = this.arguments?.getParcelable<BFAbout>("about")!!

        val rootView = inflater.inflate(R.layout.fragment_about, container, false)

        // If the key is missing or maps to no view model, the inflated layout is returned as is,
        // with no header colors, buttons or list.
        arguments?.getString("ViewModelKey")?.let {
            viewModel = BFApplication.getViewModelFromKey(it) ?: return rootView
        } ?: return rootView

        // The status bar spacer takes the system status bar height so the header sits just below
        // it.
        rootView.findViewById<View>(R.id.statusBar).apply {
            setBackgroundColor(viewModel.primaryThemeColor)
            layoutParams.height = BFApplication.getStatusBarHeight(BFApplication.applicationContext().resources)
        }

        rootView.findViewById<LinearLayout>(R.id.header).setBackgroundColor(viewModel.primaryThemeColor)
        rootView.findViewById<TextView>(R.id.headerTitle).text = about.title
        rootView.findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            if (BFApplication.navigationLocked) {
                return@setOnClickListener
            }
            parent.popContent()
        }
        // The left drawer cannot be opened by swiping while this screen is shown.
        parent.lockLeftDrawerSwipe()

        rootView.findViewById<ImageButton>(R.id.infoButton).setOnClickListener {
            if (BFApplication.navigationLocked) {
                return@setOnClickListener
            }
            parent.toggleRightDrawer()
        }

        val aboutRows = ArrayList<Pair<String, String>>()
        about.contactUrl?.let {
            if (!it.isNullOrEmpty()) {
                aboutRows.add(Pair(CONTACT_URL_LABEL, it))
            }
        }
        about.contactPhone?.let {
            if (!it.isNullOrEmpty()) {
                aboutRows.add(Pair(CONTACT_PHONE_LABEL, it))
            }
        }
        about.contactEmail?.let {
            if (!it.isNullOrEmpty()) {
                aboutRows.add(Pair(CONTACT_EMAIL_LABEL, it))
            }
        }
        about.copyright?.let {
            if (!it.isNullOrEmpty()) {
                aboutRows.add(Pair(COPYRIGHT_LABEL, it))
            }
        }
        val sb = StringBuilder()
        // The App Info subtitle is the app label, a comma, "v" and the version name, e.g. "Name,
        // v2.3".
        aboutRows.add(Pair(APP_INFO_LABEL, sb.append(context?.applicationInfo?.loadLabel(context!!.packageManager).toString())
            .append(", v").append(context?.packageManager?.getPackageInfo(context?.packageName, 0)?.versionName).toString()))
        // The rate row shows the app's label as its subtitle
        aboutRows.add(Pair(RATE_LABEL, context?.applicationInfo?.loadLabel(context?.packageManager!!).toString()))

        val view: ListView = rootView.findViewById(R.id.aboutListView)
        view.adapter = AboutAdapter(activity!!, aboutRows)
        view.setOnItemClickListener { _, _, position, _ ->
            when (aboutRows[position].first) {
                CONTACT_URL_LABEL -> {
                    // The custom tab uses the theme color for its toolbar and slides in from the
                    // right and out to the right on exit.
                    val builder = CustomTabsIntent.Builder()
                    builder.setToolbarColor(viewModel.primaryThemeColor)
                    builder.setShowTitle(true)
                    builder.setStartAnimations(activity!!, R.anim.slide_in_right, R.anim.slide_out_left)
                    builder.setExitAnimations(activity!!, R.anim.slide_in_left, R.anim.slide_out_right)
                    val customTabsIntent = builder.build()
                    customTabsIntent.launchUrl(activity!!, Uri.parse(aboutRows[position].second))
                }

                CONTACT_PHONE_LABEL -> {
                    try {
                        // ACTION_DIAL only fills in the number in the dialer and does not place
                        // the call.
                        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${aboutRows[position].second}"))
                        startActivity(intent)
                    } catch (anf: ActivityNotFoundException) {
                        // No dialer available; ignore the tap
                    }
                }

                CONTACT_EMAIL_LABEL -> {
                    try {
                        // ACTION_SENDTO with a mailto URI is answered only by apps that handle
                        // email.
                        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${aboutRows[position].second}"))
                        startActivity(intent)
                    } catch (anf: ActivityNotFoundException) {
                        // No mail app available; ignore the tap
                    }
                }

                RATE_LABEL -> {
                    try {
                        // The market scheme opens the store app; if no app handles it, the store's
                        // web listing is opened instead.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context?.packageName}")))
                    } catch (anf: ActivityNotFoundException) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${context?.packageName}")))
                    }
                }
            }
        }

        return rootView
    }

    companion object {
        /**
         * Each label is both the row's visible title and the key the click handler dispatches on.
         */
        private const val CONTACT_URL_LABEL = "Support Url"
        private const val CONTACT_PHONE_LABEL = "Call Support"
        private const val CONTACT_EMAIL_LABEL = "Email Support"
        private const val COPYRIGHT_LABEL = "Copyright"
        private const val APP_INFO_LABEL = "App Info"
        private const val RATE_LABEL = "Rate this App"
    }

    /**
     * Shows each row's first value as its title and its second as its subtitle; the item id is the
     * position.
     */
    private class AboutAdapter(val context: FragmentActivity, val aboutRows: ArrayList<Pair<String,String>>): BaseAdapter() {

        override fun getItem(position: Int): Any {
            return aboutRows[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return aboutRows.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val row: Pair<String, String> = aboutRows[position]

            val holder = convertView ?: context.layoutInflater.inflate(R.layout.view_holder_about, null)

            // Title and subtitle are written on every call, so a recycled row never keeps the text
            // of the row it showed before.
            val title = holder.findViewById<TextView>(R.id.title)
            title?.let {
                it.text = row.first
            }

            val subtitle = holder.findViewById<TextView>(R.id.subtitle)
            subtitle?.let {
                it.text = row.second
            }

            return holder
        }

    }

}
