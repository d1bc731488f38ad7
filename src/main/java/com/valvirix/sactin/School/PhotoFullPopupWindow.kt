package com.valvirix.sactin.School

import android.content.Context
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import androidx.annotation.LayoutRes
import com.bumptech.glide.Glide
import com.valvirix.sactin.R

/**
 * Full-screen popup of one photo, shown as soon as it is made: the local Uri when given, else the
 * image at imageUrl. The fifth argument is null at every call and not used.
 */
class PhotoFullPopupWindow(
    context: Context?,
    @LayoutRes layout: Int,
    v: View,
    imageUrl: String,
    unused: Any?,
    imageUri: Uri?
) : PopupWindow(
    LayoutInflater.from(context ?: v.context).inflate(layout, null),
    ViewGroup.LayoutParams.MATCH_PARENT,
    ViewGroup.LayoutParams.MATCH_PARENT,
    true
) {
    init {
        val imageView = contentView.findViewById<ImageView>(R.id.imageViewPhoto)
        if (imageUri != null) {
            imageView.setImageURI(imageUri)
        } else {
            Glide.with(contentView.context).load(imageUrl).into(imageView)
        }
        contentView.findViewById<View>(R.id.buttonClose).setOnClickListener { dismiss() }
        showAtLocation(v, Gravity.CENTER, 0, 0)
    }
}
