/*
 * Stand-in for the WebView provider's support-library glue. The real glue ships inside the WebView
 * APK with its renderer, which is not rebuilt here; androidx.webkit finds this class through the
 * class loader that ShadowProviderWebView reports. It reports the features the app needs, records
 * each WebView's message listeners and document-start scripts with their origin rules, and lets a
 * run post a string message as a page at an origin would.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;
import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

public final class SupportLibReflectionUtil {
    /** A JavaScript object added with addWebMessageListener. */
    public static final class Listener {
        public final String name;
        public final Set<String> originRules;
        private final InvocationHandler handler;

        Listener(String name, Set<String> originRules, InvocationHandler handler) {
            this.name = name;
            this.originRules = originRules;
            this.handler = handler;
        }
    }

    /** A script added with addDocumentStartJavaScript. */
    public static final class Script {
        public final String source;
        public final Set<String> originRules;

        Script(String source, Set<String> originRules) {
            this.source = source;
            this.originRules = originRules;
        }
    }

    /**
     * The feature names this provider reports. androidx.webkit reads them once per Robolectric
     * sandbox, so a test that changes them does so before anything asks.
     */
    public static String[] supportedFeatures = {"WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT:1"};

    private static final Map<WebView, List<Listener>> LISTENERS = new WeakHashMap<>();
    private static final Map<WebView, List<Script>> SCRIPTS = new WeakHashMap<>();

    private SupportLibReflectionUtil() {}

    /** Called by androidx.webkit by name: the provider factory. */
    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    return supportedFeatures;
                case "createWebView":
                    return provider((WebView) args[0]);
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    private static InvocationHandler provider(WebView webView) {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "addWebMessageListener":
                    listeners(webView).add(
                            new Listener((String) args[0], rules(args[1]), (InvocationHandler) args[2]));
                    return null;
                case "addDocumentStartJavaScript":
                    scripts(webView).add(new Script((String) args[0], rules(args[1])));
                    // The script handler; its remove() is not used by the app.
                    return (InvocationHandler) (p, m, a) -> null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    private static Set<String> rules(Object rules) {
        return new HashSet<>(Arrays.asList((String[]) rules));
    }

    public static List<Listener> listeners(WebView webView) {
        return LISTENERS.computeIfAbsent(webView, key -> new ArrayList<>());
    }

    public static List<Script> scripts(WebView webView) {
        return SCRIPTS.computeIfAbsent(webView, key -> new ArrayList<>());
    }

    /**
     * Posts the string [data] to the JavaScript object [name] as a frame of a page at [origin]
     * (serialized, as "https://host" or "https://host:port") would. Only listeners whose origin
     * rules name that origin get it. Returns how many listeners did.
     */
    public static int postMessage(
            WebView webView, String name, String origin, boolean isMainFrame, String data)
            throws Exception {
        InvocationHandler message = (p, method, a) -> {
            switch (method.getName()) {
                case "getData":
                    return data;
                case "getPorts":
                    return new InvocationHandler[0];
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
        InvocationHandler replyProxy = (p, method, a) -> {
            if (method.getName().equals("getOrCreatePeer")) return ((Callable<?>) a[0]).call();
            throw new UnsupportedOperationException(method.getName());
        };
        int delivered = 0;
        for (Listener listener : new ArrayList<>(listeners(webView))) {
            if (!listener.name.equals(name) || !listener.originRules.contains(origin)) continue;
            BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                            WebMessageListenerBoundaryInterface.class, listener.handler)
                    .onPostMessage(webView, message, Uri.parse(origin), isMainFrame, replyProxy);
            delivered++;
        }
        return delivered;
    }
}
