/*
 * Binds the message input bar: the attachment thumbnail list, the attachment icon, the text field
 * and the send button, all found under a LinearLayout root.
 */
package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.ui.R

class KusChatInputBarLayoutBinding private constructor(
    val root: LinearLayout,
    val rvThumbnailAttachment: RecyclerView,
    val ivAttachment: ImageView,
    val etTypeMessage: EditText,
    val btnSendMessage: ImageButton,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KusChatInputBarLayoutBinding {
            // Passing the parent with attach set to false lets the root take layout params from
            // that parent, while this method still returns the root itself.
            val root = inflater.inflate(R.layout.kus_chat_input_bar_layout, parent, false)
            // If attachToParent is true but parent is null, the view is still inflated and
            // returned, just not added anywhere.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        fun bind(root: View) = KusChatInputBarLayoutBinding(
            root as LinearLayout,
            root.findViewById(R.id.rv_thumbnail_attachment),
            root.findViewById(R.id.iv_attachment),
            root.findViewById(R.id.et_type_message),
            root.findViewById(R.id.btn_send_message),
        )
    }
}
