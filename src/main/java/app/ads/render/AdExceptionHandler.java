/*
 * Acts as a coroutine context element that catches uncaught coroutine failures and reports them to
 * one BaseAdView with ErrorCode.UNKNOWN.
 */
package app.ads.render;

import com.ai.osmos.ads.views.BaseAdView;

import ads.errors.ErrorCode;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

public final class AdExceptionHandler extends AbstractCoroutineContextElement
        implements CoroutineExceptionHandler {
    public final BaseAdView adView;

    public AdExceptionHandler(CoroutineExceptionHandler.Key key, BaseAdView adView) {
        super(key);
        this.adView = adView;
    }

    // Forwards uncaught coroutine failures to the ad view as an unknown error.
    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        // A failure without a message is reported as "Coroutine exception: null" through string
        // concatenation.
        adView.reportError("Coroutine exception: " + exception.getMessage(), ErrorCode.UNKNOWN);
    }

}
