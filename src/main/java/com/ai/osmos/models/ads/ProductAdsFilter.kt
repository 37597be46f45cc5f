/*
 * Builds product-ad filter parameters as a map from query keys to string or string-list values.
 * Each factory returns a filter holding one key, a fixed pair of keys, or only the optional
 * arguments that are not null. Filters are combined with mergeFilters, where a key present in both
 * takes the other filter's value, so combining never adds values to a list. Lists are copied with
 * toList, so later changes to a caller's list do not reach the filter.
 */
package com.ai.osmos.models.ads

/**
 * Product ads filters model
 */
class ProductAdsFilter internal constructor(private val params: Map<String, Any>) {

    /**
     * Returns the stored map itself rather than a copy.
     */
    fun toMap(): Map<String, Any> = params

    /**
     * The other filter wins on shared keys: merging {min_price=10, max_price=50} with
     * {min_price=20} yields {min_price=20, max_price=50}.
     */
    internal fun mergeFilters(other: ProductAdsFilter): ProductAdsFilter {
        val mergedMap = this.params.toMutableMap()
        other.toMap().forEach { (key, value) ->
            mergedMap[key] = value
        }
        return ProductAdsFilter(mergedMap)
    }

    companion object {
        fun categoryId(categoryId: String): ProductAdsFilter =
            ProductAdsFilter(mapOf("category_id" to categoryId))

        fun categories(categories: List<String>): ProductAdsFilter =
            ProductAdsFilter(mapOf("categories" to categories.toList()))

        fun mcategoryIds(mcategoryIds: List<String>): ProductAdsFilter =
            ProductAdsFilter(mapOf("mcategory_ids" to mcategoryIds.toList()))

        fun skuIds(skuIds: List<String>): ProductAdsFilter =
            ProductAdsFilter(mapOf("sku_ids" to skuIds.toList()))

        /**
         * Sets both bounds at once; merging a later minPrice or maxPrice filter replaces only that
         * bound.
         */
        fun priceRange(minPrice: String, maxPrice: String): ProductAdsFilter =
            ProductAdsFilter(mapOf("min_price" to minPrice, "max_price" to maxPrice))

        fun minPrice(minPrice: String): ProductAdsFilter =
            ProductAdsFilter(mapOf("min_price" to minPrice))

        fun maxPrice(maxPrice: String): ProductAdsFilter =
            ProductAdsFilter(mapOf("max_price" to maxPrice))

        fun colors(colors: List<String>): ProductAdsFilter =
            ProductAdsFilter(mapOf("colors" to colors.toList()))

        fun sizes(sizes: List<String>): ProductAdsFilter =
            ProductAdsFilter(mapOf("sizes" to sizes.toList()))

        fun keywords(keywords: List<String>): ProductAdsFilter =
            ProductAdsFilter(mapOf("keywords" to keywords.toList()))

        /**
         * Uses the same "keywords" key as keywords(), so merging keyword("a") into
         * keywords(["b","c"]) leaves just ["a"] rather than appending.
         */
        fun keyword(keyword: String): ProductAdsFilter =
            ProductAdsFilter(mapOf("keywords" to listOf(keyword)))

        fun brands(brands: List<String>): ProductAdsFilter =
            ProductAdsFilter(mapOf("brands" to brands.toList()))

        fun brandIds(brandIds: List<String>): ProductAdsFilter =
            ProductAdsFilter(mapOf("brand_ids" to brandIds.toList()))

        /**
         * The key is singular even though the value is a list; networks and udps follow the same
         * pattern.
         */
        fun storeIds(storeIds: List<String>): ProductAdsFilter =
            ProductAdsFilter(mapOf("store_id" to storeIds.toList()))

        fun networks(networks: List<String>): ProductAdsFilter =
            ProductAdsFilter(mapOf("network" to networks.toList()))

        fun udps(udps: List<String>): ProductAdsFilter =
            ProductAdsFilter(mapOf("udp" to udps.toList()))

        fun device(device: String): ProductAdsFilter =
            ProductAdsFilter(mapOf("device" to device))

        fun customLabels(
            label1: List<String>? = null,
            label2: List<String>? = null,
            label3: List<String>? = null,
            label4: List<String>? = null,
            label5: List<String>? = null,
            label6: List<String>? = null,
            label7: List<String>? = null,
            label8: List<String>? = null,
            rtlLabel0: List<String>? = null
        ): ProductAdsFilter {
            // Only non-null labels become entries; an empty list is still added as an empty list,
            // and all-null arguments give an empty filter.
            val params = buildMap<String, Any> {
                label1?.let { put("custom_label_1", it.toList()) }
                label2?.let { put("custom_label_2", it.toList()) }
                label3?.let { put("custom_label_3", it.toList()) }
                label4?.let { put("custom_label_4", it.toList()) }
                label5?.let { put("custom_label_5", it.toList()) }
                label6?.let { put("custom_label_6", it.toList()) }
                label7?.let { put("custom_label_7", it.toList()) }
                label8?.let { put("custom_label_8", it.toList()) }
                rtlLabel0?.let { put("rtl_custom_label_0", it.toList()) }
            }
            return ProductAdsFilter(params)
        }

        fun create(
            categoryId: String? = null,
            categories: List<String>? = null,
            mcategoryIds: List<String>? = null,
            skuIds: List<String>? = null,
            brands: List<String>? = null,
            minPrice: String? = null,
            maxPrice: String? = null,
            colors: List<String>? = null,
            sizes: List<String>? = null,
            keywords: List<String>? = null,
            storeIds: List<String>? = null,
            networks: List<String>? = null,
            device: String? = null
        ): ProductAdsFilter {
            // Same rule as customLabels: each non-null argument adds one entry, list arguments are
            // copied, and price and category id stay plain strings.
            val params = buildMap<String, Any> {
                categoryId?.let { put("category_id", it) }
                categories?.let { put("categories", it.toList()) }
                mcategoryIds?.let { put("mcategory_ids", it.toList()) }
                skuIds?.let { put("sku_ids", it.toList()) }
                brands?.let { put("brands", it.toList()) }
                minPrice?.let { put("min_price", it) }
                maxPrice?.let { put("max_price", it) }
                colors?.let { put("colors", it.toList()) }
                sizes?.let { put("sizes", it.toList()) }
                keywords?.let { put("keywords", it.toList()) }
                storeIds?.let { put("store_id", it.toList()) }
                networks?.let { put("network", it.toList()) }
                device?.let { put("device", it) }
            }
            return ProductAdsFilter(params)
        }
    }
}
