/*
 * Watches a MathJax WebView page, setting the shared failed flag when the page cannot load and,
 * once it finishes, injecting a script that reports via the document title.
 */
package ir.ixrozo.chat

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

class MathJaxWebViewClient(
    private val failed: MutableState<Boolean>,
) : WebViewClient() {

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // Only main-frame errors count; if a subresource like the MathJax script fails, the
        // polling script instead ends with MATHJAX_FAILED.
        if (request.isForMainFrame) {
            setMathRichFailed(failed, true)
        }
    }

    override fun onPageFinished(view: WebView, url: String?) {
        // Waits for MathJax, typesets, then reports the rendered height (or failure) through the page title.
        val js =
            """
            (function pollMathJax(a) {
              if (window.MathJax && MathJax.typesetPromise) {
                MathJax.typesetPromise().then(function(){ requestAnimationFrame(function(){ requestAnimationFrame(function(){
                  var h = Math.max(document.body.scrollHeight, document.documentElement.scrollHeight, document.getElementById('math').scrollHeight);
                  document.title = 'MATHJAX_HEIGHT:' + Math.ceil(h);
                });}); }).catch(function(){ document.title='MATHJAX_FAILED'; });
              } else if (a < 40) { setTimeout(function(){ pollMathJax(a+1); }, 250); }
              else { document.title='MATHJAX_FAILED'; }
            })(0);
            """.trimIndent()
        // Polling waits 40 × 250 ms, about 10 seconds, for MathJax; the two animation frames let
        // layout settle before the height is measured.
        view.evaluateJavascript(js, null)
    }
}
