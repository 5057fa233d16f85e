/*
 * Displays a title and a description taken from the "title" and "description" string arguments on
 * a simple information screen.
 */
package com.brivaza.bfandroid.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.brivaza.bfandroid.R

class InformationFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val title = arguments?.getString("title")
        val description = arguments?.getString("description")

        val view = inflater.inflate(R.layout.fragment_information, container, false)
        // A missing argument sets null text, which a TextView shows as empty. The safe call skips
        // a view the layout lacks.
        view.findViewById<TextView?>(R.id.infoTitle)?.text = title
        view.findViewById<TextView?>(R.id.infoDescription)?.text = description

        return view
    }
}
