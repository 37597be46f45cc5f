/*
 * Tests the SDK's global instance from build to shutdown, and the builder's checks, by comparing
 * the error code of each ServiceException. tearDown shuts the SDK down after every test, so an
 * instance left by one test cannot make the next build fail with ERROR_ALREADY_INITIALIZED.
 */
package com.ai.osmos.core

import ads.errors.ServiceException
import app.state.FlagHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OsmosSDKTest {

    @After
    fun tearDown() = OsmosSDK.shutdown()

    /**
     * Returns "none" when the block completes, or the ServiceException's errorCode; any other
     * exception escapes and fails the test.
     */
    private fun codeOf(block: () -> Unit): String =
        try {
            block()
            "none"
        } catch (e: ServiceException) {
            e.errorCode
        }

    @Test
    fun globalInstanceLivesFromBuildToShutdown() {
        assertEquals("ERROR_NOT_INITIALIZED", codeOf { OsmosSDK.globalInstance() })
        OsmosSDK.clientId("c1").productAdsHost("p.test").displayAdsHost("d.test").eventTrackingHost("e.test")
            .buildGlobalInstance()
        val sdk = OsmosSDK.globalInstance()
        assertEquals(AdConfig("c1", false, "https://d.test", "https://p.test", "https://e.test"), sdk.config)
        // Repeated adFetcherSDK calls must return the very same object.
        assertSame(sdk.adFetcherSDK(), sdk.adFetcherSDK())
        // A second build while an instance is alive is rejected rather than replacing it.
        assertEquals("ERROR_ALREADY_INITIALIZED", codeOf { OsmosSDK.clientId("c2").buildGlobalInstance() })
        OsmosSDK.shutdown()
        assertEquals("ERROR_NOT_INITIALIZED", codeOf { OsmosSDK.globalInstance() })
    }

    @Test
    fun builderNeedsClientIdAndDebugSetsTheLoggingFlag() {
        assertEquals("ERROR_MISSING_CLIENT_ID", codeOf { OsmosSDK.Companion.Builder().build() })
        OsmosSDK.clientId("c1").debug().build()
        assertTrue(FlagHolder.isLoggingEnabled)
        // Building again without debug() turns the flag back off, so the flag follows the latest
        // build.
        OsmosSDK.clientId("c1").build()
        assertFalse(FlagHolder.isLoggingEnabled)
    }
}
