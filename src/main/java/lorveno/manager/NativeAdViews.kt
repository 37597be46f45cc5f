/*
 * Builds the Android views of a native product ad card from a NativeAd and an optional
 * NativeAdCustomStyle: title, description, delivery line, price row with a computed discount,
 * rating row, membership line, corner icon, overlay label and call-to-action button. Each text
 * builder styles its TextView through applyTextStyle, which uses the custom style when given and a
 * predefined default otherwise. The row builders then combine the finished TextViews through
 * buildHorizontalRow. Apart from attachCtaButton, which adds to a container it is given, the
 * methods return new views and leave placing them to the caller.
 */
package lorveno.manager

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import ads.NativeAd
import ads.nativeview.DimensionUtils
import com.ai.osmos.ads.views.style.NativeAdCustomStyle
import com.ai.osmos.ads.views.style.TextStyle
import com.ai.osmos.ads.views.style.defaultDeliveryDetailStyle
import com.ai.osmos.ads.views.style.defaultDiscountedPriceStyle
import com.ai.osmos.ads.views.style.defaultMembershipStyle
import com.ai.osmos.ads.views.style.defaultOfferStyle
import com.ai.osmos.ads.views.style.defaultOriginalPriceStyle
import com.ai.osmos.ads.views.style.defaultRatingCountStyle
import com.ai.osmos.ads.views.style.defaultRatingStyle
import com.ai.osmos.ads.views.style.defaultSkuDescriptionStyle
import com.ai.osmos.ads.views.style.defaultTitleStyle
import com.ai.osmos.models.enums.NativeAdLayoutType

class NativeAdViews {
    /**
     * performClick runs whatever listener the original button currently holds, which is how a copy
     * made by copyButton forwards its taps.
     */
    fun clickButton(button: Button, view: View) {
        button.performClick()
    }

    fun copyButton(button: Button): Button {
        val newButton = Button(button.context)
        newButton.setText(button.text)
        // The textSize getter returns pixels while the setter takes sp, so dividing by
        // scaledDensity converts back; 42 px at a scaledDensity of 3 becomes 14 sp.
        newButton.textSize = button.textSize / newButton.resources.displayMetrics.scaledDensity
        newButton.setTextColor(button.currentTextColor)
        newButton.background = button.background
        newButton.setPadding(button.paddingLeft, button.paddingTop, button.paddingRight, button.paddingBottom)
        // When the original has no layout params, the copy falls back to wrap-content params.
        newButton.layoutParams = button.layoutParams ?: LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        newButton.setOnClickListener {
            // Call the original button's click listener
            clickButton(button, it)
        }

        return newButton
    }

    fun invokeCtaAction(style: NativeAdCustomStyle, view: View) {
        // The !! throws when ctaAction is null; the style fallback in attachCtaButton checks for a
        // non-null action before wiring this up.
        style.ctaAction!!.invoke()
    }
    /**
     * Uses a supplied Button when there is one, otherwise builds a button from the style's title
     * and action. When neither applies, including a non-Button ctaButtonView without a usable
     * style, nothing is added.
     */
    fun attachCtaButton(
        context: Context,
        adData: NativeAd,
        ctaButtonView: View?,
        customStyle: NativeAdCustomStyle?,
        container: LinearLayout,
        isMany: Boolean
    ) = run {
        // Prefer user-provided Button
        when {
            ctaButtonView is Button -> {
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                ).apply { gravity = Gravity.CENTER_HORIZONTAL }

                // The button is detached from any current parent because addView throws when a
                // child already has a parent.
                ctaButtonView.layoutParams = params
                (ctaButtonView.parent as? ViewGroup)?.removeView(ctaButtonView)

                // For a card that is one of many, a copy is added and the supplied button stays
                // detached, so the copy's clicks are routed to the original.
                if(isMany){
                    val newButton= copyButton(ctaButtonView)
                    // The copy gets the centered params here instead of the ones copyButton
                    // carried over from the original.
                    newButton.layoutParams =params
                    container.addView(newButton)

                }else{
                    (ctaButtonView.parent as? ViewGroup)?.removeView(ctaButtonView)
                    ctaButtonView.layoutParams = params
                    container.addView(ctaButtonView)
                }


            }

            // Fallback: create CTA from style
            customStyle != null
                    && customStyle.ctaTitle != null
                    && customStyle.ctaAction != null -> {

                // This branch runs only when both the title and the action are set.
                val button = Button(context).apply {
                    text = customStyle.ctaTitle

                    // setPadding takes raw pixels, so the padding does not scale with screen
                    // density.
                    setPadding(20, 10, 20, 10)
                    setOnClickListener { invokeCtaAction(customStyle, it) }
                }

                container.addView(button)
            }
        }
    }

    /**
     * Returns a full-width RelativeLayout with the icon pinned to its top-end corner. The layout
     * is returned even when there is no icon.
     */
    fun buildIconLayout(
        context: Context,
        customStyle: NativeAdCustomStyle?,
        iconView: View?
    ): RelativeLayout {
        return RelativeLayout(context).apply {
            layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                )
            setPadding(10, 5, 10, 8)

            iconView?.let { view ->
                val layoutParams = if (view is TextView) {
                    RelativeLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        // ALIGN_PARENT_END follows the layout direction and ALIGN_PARENT_RIGHT is
                        // absolute, and both rules are set.
                        addRule(RelativeLayout.ALIGN_PARENT_END)
                        addRule(RelativeLayout.ALIGN_PARENT_TOP)
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    }
                } else {
                    RelativeLayout.LayoutParams(
                        DimensionUtils.toPixels(context, 1, 50).toInt(),
                        DimensionUtils.toPixels(context, 1, 30).toInt()
                    ).apply {
                        addRule(RelativeLayout.ALIGN_PARENT_END)
                        addRule(RelativeLayout.ALIGN_PARENT_TOP)
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    }
                }
                view.layoutParams = layoutParams
                // For the Small layout type the icon gets its params but is not added. A null
                // style has a null adType, so the icon is added.
                if (customStyle?.adType != NativeAdLayoutType.Small)
                    addView(view)
            }
        }
    }

    fun buildTitleView(context: Context, adData: NativeAd, customStyle: NativeAdCustomStyle?):TextView {
        return TextView(context).apply {
            text = adData.productName
            // The custom style replaces the default as a whole rather than field by field, so a
            // custom style without a font also drops the default font.
            applyTextStyle(
                customStyle?.titleTextStyle,
                defaultTitleStyle
            )
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        }
    }

    fun buildDescriptionView(context: Context, adData: NativeAd, customStyle: NativeAdCustomStyle?):TextView {
        return TextView(context).apply {
            text = adData.description
            applyTextStyle(
                customStyle?.skuDescriptionTextStyle,
                defaultSkuDescriptionStyle
            )
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        }
    }

    fun buildDeliveryView(context: Context, adData: NativeAd, customStyle: NativeAdCustomStyle?):TextView {
        return TextView(context).apply {
            text = adData.customLabel2
            applyTextStyle(
                customStyle?.deliveryDetailTextStyle,
                defaultDeliveryDetailStyle
            )
        }
    }

    /**
     * Builds a row of sale price, struck-through MRP and discount percentage, in that order.
     */
    fun buildPriceRow(context: Context, adData: NativeAd, customStyle: NativeAdCustomStyle?): View {
        val originalPriceView = TextView(context).apply {
            text = "₹${adData.mrp}"
            paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            maxLines = 1
            isSingleLine = true
            ellipsize = null
            setHorizontallyScrolling(false)
            applyTextStyle(
                customStyle?.originalPriceTextStyle,
                defaultOriginalPriceStyle
            )
        }

        val discountedPriceView = TextView(context).apply {
            text = "₹${adData.salePrice}"
            maxLines = 1
            isSingleLine = true
            ellipsize = null
            setHorizontallyScrolling(false)
            applyTextStyle(
                customStyle?.discountedPriceTextStyle,
                defaultDiscountedPriceStyle
            )
        }

        var discountStr: String = ""

        val salePrice = adData.salePrice
        // A discount is shown only for a positive MRP and a non-null sale price below it. With
        // decimal prices, an MRP of 1000.0 and a sale price of 750.0 give 25.0, which toInt
        // truncates to the text 25%.
        if (adData.mrp > 0 && salePrice != null && salePrice < adData.mrp) {
            val discount = ((adData.mrp - salePrice) / adData.mrp) * 100
            discountStr = "${discount.toInt()}%"
        }
        // The discount view is built even when the text is empty, so the row always holds three
        // views.
        val discountedView = TextView(context).apply {
            text = discountStr
            maxLines = 1
            isSingleLine = true
            ellipsize = null
            setHorizontallyScrolling(false)
            applyTextStyle(
                customStyle?.offerTextStyle,
                defaultOfferStyle
            )


        }

        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // These three views share one params object, but buildHorizontalRow gives each view fresh
        // params, so these are replaced.
        originalPriceView.layoutParams = layoutParams
        discountedPriceView.layoutParams = layoutParams
        discountedView.layoutParams = layoutParams

        return buildHorizontalRow(
            context,
            discountedPriceView,
            originalPriceView,
            discountedView
        )
    }

    fun buildRatingRow(context: Context, adData: NativeAd, customStyle: NativeAdCustomStyle?): View {
        val ratingView = TextView(context).apply {
            text = "${adData.customLabel0} ★"
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            applyTextStyle(
                customStyle?.ratingTextStyle,
                defaultRatingStyle
            )
            setPadding(16, 8, 16, 8)

            // The background color comes from the custom rating style when that style and its
            // color are both set, and from the default style otherwise. This happens even when the
            // custom style supplies the other text attributes.
            val ratingTextStyle = customStyle?.ratingTextStyle
            var backgroundColor = ratingTextStyle?.backgroundColor
            if(customStyle==null || (customStyle!!.ratingTextStyle == null || backgroundColor == null))
            {
                backgroundColor=defaultRatingStyle.backgroundColor
            }
            // This rounded drawable replaces any flat background that applyTextStyle set. If no
            // color is found, that flat background stays.
            if(backgroundColor!=null) {
                val ratingColor = backgroundColor
                val bg = GradientDrawable().apply {
                    // cornerRadius is in pixels.
                    cornerRadius = 10f // Rounded corners
                    setColor(ratingColor)
                }
                this.background = bg
            }

        }

        val ratingCountView = TextView(context).apply {
            text = "(${adData.customLabel1})"
            applyTextStyle(
                customStyle?.ratingCountTextStyle,
                defaultRatingCountStyle
            )
        }

        return buildHorizontalRow(context, ratingView, ratingCountView)
    }

    fun buildMembershipPriceView(
        context: Context,
        adData: NativeAd,
        customStyle: NativeAdCustomStyle?
    ): TextView {
        return TextView(context).apply {
            text = adData.customLabel3
            applyTextStyle(
                customStyle?.membershipPriceTextStyle,
                defaultMembershipStyle
            )

        }
    }

    /**
     * Null views are skipped. Right padding depends on the list position: the first two positions
     * get 10 and the third gets 0, even if an earlier view is null. Any exception during building
     * yields an empty View instead of the row.
     */
    private fun buildHorizontalRow(
        context: Context,
        first: TextView?,
        second: TextView?,
        third: TextView? = null
    ): View {
        return try {
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // The margins are raw pixels and take effect only if the caller's parent is a
                    // LinearLayout.
                    topMargin = 10
                    bottomMargin = 10
                }

                listOf(first, second, third).forEachIndexed { index, view ->

                    view?.apply {
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        setPadding(5, 0, if (index < 2) 10 else 0, 0)
                        addView(this)
                    }


                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return View(context)
        }

    }


    fun buildLabel(
        context: Context,
        labelText: String?,
        gravity: Int?
    ): TextView {
        // Infix or binds tighter than the elvis operator, so a null gravity becomes START or TOP.
        var labelGravity = gravity ?: Gravity.START or Gravity.TOP
        // A null or empty label still returns a TextView, set to GONE, so callers can add it
        // without a null check.
        if (labelText.isNullOrEmpty())
            return TextView(context).apply {
                text = ""
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    this.gravity = Gravity.CENTER
                }
                this.visibility = View.GONE
            }
        else
            return TextView(context).apply {

                text = labelText
                setTextColor(Color.WHITE)
                textSize = 14f
                setBackgroundColor(Color.parseColor("#66808080")) // Semi-transparent
                setPadding(5, 5, 5, 5)
                // A centered label is moved to the top-start corner
                if (labelGravity == Gravity.CENTER) {
                    labelGravity = Gravity.START or Gravity.TOP
                }
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    labelGravity
                ).apply {


                    this.setMargins(5, 5, 5, 5)
                }
            }
    }

    /**
     * As a member extension, this can be called only where NativeAdViews is in scope. Any field
     * left null in the chosen style leaves the view's current value unchanged.
     */
    fun TextView.applyTextStyle( customStyle: TextStyle?,defaultStyle: TextStyle?) {
        val style = customStyle ?: defaultStyle

        style?.apply {
            font?.let { typeface = it }
            color?.let { setTextColor(it) }
            backgroundColor?.let { setBackgroundColor(it) }
            // The textSize setter interprets the value as sp.
            textSizeSp?.let { textSize = it.toFloat() }
        }
    }

}
