/*
 * Binds a PDA ad's product list into a RecyclerView, one native ad card per product.
 * onCreateViewHolder makes a half-screen-wide FrameLayout with margins. onBindViewHolder converts
 * each ProductItem to a NativeAd, builds a vertical or horizontal card from the custom style, and
 * places it in that frame. Each card gets a click handler that forwards the product's element map
 * and records the action with the tracker, plus a pre-draw listener keyed by the ad's cliUbid and
 * the position. Binding position 0 for the first time sends the ad's request parameters to
 * onFirstBind once, and binding errors are reported through the host.
 */
package app.ads.render

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import ads.NativeAd
import ads.PdaAd
import ads.ProductItem
import ads.nativeview.BaseNativeAdView
import ads.nativeview.DimensionUtils
import ads.errors.ErrorCode
import app.view.toElementMap
import app.view.toRequestParams
import com.ai.osmos.ads.views.PDAProductStyle
import com.ai.osmos.ads.views.style.PDAAdCustomStyle

class ProductListAdapter(
    private val adViewHost: PdaAdRenderer,
    val context: Context,
    val pdaAdData: PdaAd,
    val productList: ArrayList<ProductItem>,
    val customStyle: PDAAdCustomStyle?,
    private val baseNativeAdView: BaseNativeAdView,
    private val onProductClick: ((Map<String, Any?>) -> Unit)?,
    private val onFirstBind: ((Map<String, Any?>, String) -> Unit)?
) : RecyclerView.Adapter<AdItemViewHolder>() {

    /**
     * Guards the one-time onFirstBind call. Once cleared, it stays false for the adapter's
     * lifetime, so binding position 0 again after scrolling back does not fire the callback.
     */
    var firstBind = true

    override fun getItemCount(): Int {
        return productList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdItemViewHolder {
        val padding = DimensionUtils.calculateSpacing(context, 1, 5).toInt()
        val deviceWidth = context.resources.displayMetrics.widthPixels
        // Each card takes half the device width in pixels; for example, 1080 px gives 540 px,
        // while the height wraps the content.
        val adCardWidth = deviceWidth / 2

        val frameLayout = FrameLayout(context).apply {
            layoutParams = RecyclerView.LayoutParams(adCardWidth, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                leftMargin = padding
                rightMargin = padding
                // Only the left, right and top margins are set; the bottom margin stays at its
                // default.
                topMargin = padding
            }
        }
        return AdItemViewHolder(frameLayout)
    }

    override fun onBindViewHolder(holder: AdItemViewHolder, position: Int) {
        try {
            // Every item carries the parent PDA ad's crt into its NativeAd.
            val productAd = productList[position].toProductAd(pdaAdData.crt)

            // A missing style reports "not specified". The Vertical and Horizontal cases assume
            // customStyle is non-null.
            val viewLayout = when (customStyle?.pdaProductStyle) {
                // When nativeAdWidth or nativeAdHeight is null, it defaults to 200; the horizontal
                // branch uses the same defaults.
                PDAProductStyle.Vertical -> baseNativeAdView.buildVerticalNativeAdViewByType(
                    context, productAd,
                    customStyle!!.nativeAdLayoutType,
                    customStyle!!.nativeAdWidth ?: 200,
                    customStyle!!.nativeAdHeight ?: 200,
                    customStyle!!.nativeStyle,
                    customStyle!!.ctaButton
                    )
                PDAProductStyle.Horizontal -> baseNativeAdView.buildHorizontalNativeAdViewByType(
                    context, productAd,
                    customStyle!!.nativeAdLayoutType,
                    customStyle!!.nativeAdWidth ?: 200,
                    customStyle!!.nativeAdHeight ?: 200,
                    customStyle!!.nativeStyle,
                    customStyle!!.ctaButton
                )
                // Custom and unspecified styles report an error and then bind an empty View, so
                // the row still exists but shows nothing.
                PDAProductStyle.Custom -> {
                    adViewHost.reportError("Custom PDA product style not implemented",
                        ErrorCode.PARSING_ERROR, null)
                    View(context)
                }
                else -> {
                    adViewHost.reportError("PDA product style not specified",
                        ErrorCode.PARSING_ERROR, null)
                    View(context)
                }
            }

            viewLayout.setOnClickListener { view -> onProductItemClick(this, productAd, view) }

            (viewLayout.parent as? ViewGroup)?.removeView(viewLayout)

            // The preceding line detaches the card from any earlier parent, because addView throws
            // for a view that already has one. Clearing the recycled container drops the previous
            // product's views.
            holder.container.removeAllViews()
            holder.container.addView(viewLayout)

            // Builds a 1 dp light gray divider with 5 dp above and 8 dp below. At density 3.0,
            // that gives a 3 px line with margins of 15 and 24 px, each truncated by toInt.
            val lineView = View(context).apply {
                val display = context.resources.displayMetrics
                val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, display).toInt()
                val marginTop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, display).toInt()
                val marginBottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, display).toInt()

                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height
                ).apply {
                    topMargin = marginTop
                    bottomMargin = marginBottom
                }
                setBackgroundColor(android.graphics.Color.LTGRAY)
            }

            // The divider is added only for a vertical list and never at position 0. Position
            // can never equal the list size, so that test never excludes anything.
            if (customStyle?.productScrollDirection == RecyclerView.VERTICAL && position != 0 && position!=productList.size) {
                holder.container.addView(lineView)
            }

            // A listener is registered on every bind. For cliUbid "abc" at position 3, the key is
            // "abc-product-3"; a null cliUbid gives "null-product-3".
            adViewHost.addPreDrawListener(holder.container, productAd, "${pdaAdData.cliUbid}-product-$position")

            if (firstBind && position==0) {
                firstBind = false
                if (onFirstBind != null) {
                    val pdaProductCardReqParams = pdaAdData.toRequestParams()
                    // A null cliUbid is passed to the callback as an empty string.
                    onFirstBind.invoke(pdaProductCardReqParams, pdaAdData.cliUbid ?: "")
                }
            }
        } catch (e: Exception) {
            adViewHost.reportError(
                "Error binding product item at position $position: " + e.message,
                ErrorCode.PARSING_ERROR,
                e
            )
        }
    }

    companion object {

        /**
         * Invokes the product click callback with the element map first, then records the action
         * with the tracker only when the product has a uclid, using the PDA ad's cliUbid or an
         * empty string.
         */
        fun onProductItemClick(adapter: ProductListAdapter, productAd: NativeAd, view: View) {
            adapter.onProductClick?.invoke(productAd.toElementMap())
            // Each product card registers its own click, as the native carousel's cards do.
            productAd.uclid?.let { adapter.adViewHost.adTracker.onAction(it, adapter.pdaAdData.cliUbid ?: "") }
        }

        /**
         * Copied field by field from the item; the seller is the client and the crt is the PDA
         * ad's own.
         */
        private fun ProductItem.toProductAd(crt: String): NativeAd {
            return NativeAd(
                clientId = sellerClientId,
                skuId = skuId,
                productName = productName,
                mrp = mrp,
                productUrl = productUrl,
                storeId = storeId,
                imageUrl = imageUrl,
                videoUrl = videoUrl,
                salePrice = salePrice,
                sellerId = sellerId,
                itemGroupId = itemGroupId,
                brand = brand,
                description = description,
                customLabel0 = customLabel0,
                customLabel1 = customLabel1,
                customLabel2 = customLabel2,
                customLabel3 = customLabel3,
                customLabel4 = customLabel4,
                uclid = uclid,
                categoryL1 = categoryL1,
                categoryL2 = categoryL2,
                categoryL3 = categoryL3,
                cliUbid = cliUbid,
                crt = crt
            )
        }
    }
}
