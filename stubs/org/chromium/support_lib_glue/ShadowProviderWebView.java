/*
 * Stand-in: Robolectric's WebView shadow, with the class loader that the WebView provider would
 * give, so that androidx.webkit finds SupportLibReflectionUtil, the provider's stand-in.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowProviderWebView extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return ShadowProviderWebView.class.getClassLoader();
    }
}
