/*
 * Inflates fragment_success_assessment and wires its back button to finish the hosting activity,
 * closing every screen that activity holds at once instead of popping one.
 */
package com.valvirix.sactin.Assessment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.valvirix.sactin.R

/**
 * Tells the student the answer was submitted; the button leaves the assessment screens.
 */
class SuccessAssessmentFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_success_assessment, container, false)
        view.findViewById<Button>(R.id.buttonBack).setOnClickListener {
            // activity is null once the fragment is detached, so a late tap does nothing.
            activity?.finish()
        }
        return view
    }
}
