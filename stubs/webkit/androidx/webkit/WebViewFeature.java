/*
 * Stand-in for androidx.webkit's WebViewFeature, which only Google's own repository serves. It
 * holds just the member the app calls. This host has no WebView renderer whose features could be
 * probed, so it answers that the document-start script feature is there, and WebViewCompat keeps
 * each script for its WebView.
 */
package androidx.webkit;

public final class WebViewFeature {
    public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";

    private WebViewFeature() {
    }

    public static boolean isFeatureSupported(String feature) {
        return DOCUMENT_START_SCRIPT.equals(feature);
    }
}
