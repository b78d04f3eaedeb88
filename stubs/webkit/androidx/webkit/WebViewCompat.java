/*
 * Stand-in for androidx.webkit's WebViewCompat, which only Google's own repository serves. It
 * holds just the member the app calls. There is no renderer here to run a script, so each script
 * is kept, with its allowed origins, for the WebView it was added to.
 */
package androidx.webkit;

import android.webkit.WebView;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class WebViewCompat {
    private static final Map<WebView, Map<String, Set<String>>> SCRIPTS = new WeakHashMap<>();

    private WebViewCompat() {
    }

    public static synchronized void addDocumentStartJavaScript(
            WebView webView, String script, Set<String> allowedOriginRules) {
        SCRIPTS.computeIfAbsent(webView, ignored -> new LinkedHashMap<>())
                .put(script, Collections.unmodifiableSet(allowedOriginRules));
    }
}
