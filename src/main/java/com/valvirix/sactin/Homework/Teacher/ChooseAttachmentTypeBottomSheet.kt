/*
 * Shows four attachment choices. A tap on any of them goes to the listener given to newInstance,
 * and then the sheet dismisses itself. The listener is a plain field, not a fragment argument. If
 * the system recreates the sheet, for example after a configuration change, it has no listener,
 * and taps only close it.
 */
package com.valvirix.sactin.Homework.Teacher

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valvirix.sactin.R

/**
 * Bottom sheet offering the attachment sources; the chosen row goes to the listener and the sheet
 * closes.
 */
class ChooseAttachmentTypeBottomSheet : BottomSheetDialogFragment() {

    /**
     * Null until newInstance sets it. Every handler calls it with ?., so a missing listener is
     * skipped.
     */
    private var listener: Listener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_choose_attachment_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.textViewDocument).setOnClickListener {
            listener?.onDocumentClicked()
            // The listener runs before dismiss, so it acts while the sheet is still attached.
            dismiss()
        }
        view.findViewById<View>(R.id.textViewGallery).setOnClickListener {
            listener?.onGalleryClicked()
            dismiss()
        }
        view.findViewById<View>(R.id.textViewCamera).setOnClickListener {
            listener?.onCameraClicked()
            dismiss()
        }
        view.findViewById<View>(R.id.textViewScan).setOnClickListener {
            listener?.onScanClicked()
            dismiss()
        }
    }

    interface Listener {
        fun onDocumentClicked()
        fun onGalleryClicked()
        fun onCameraClicked()
        fun onScanClicked()
    }

    companion object {
        /**
         * newInstance is the only way to attach a listener. A sheet built with the plain
         * constructor just closes on any tap.
         */
        fun newInstance(listener: Listener): ChooseAttachmentTypeBottomSheet {
            val sheet = ChooseAttachmentTypeBottomSheet()
            sheet.listener = listener
            return sheet
        }
    }
}
