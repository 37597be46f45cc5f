/*
 * Holds the FrameLayout card that NativeAdAdapter fills with an ad view.
 */
package app.layout

import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

class NativeAdViewHolder(val container: FrameLayout) : RecyclerView.ViewHolder(container)
