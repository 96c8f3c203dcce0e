/*
 * Fragment whose view is a WebView built in code that shows the licenses.html page from the app's
 * bundled assets; newInstance is a static factory that Java callers can use.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

class LicensesFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val licensesView = WebView(inflater.context)
        licensesView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        licensesView.loadUrl("file:///android_asset/licenses.html")
        return licensesView
    }

    companion object {
        @JvmStatic
        fun newInstance() = LicensesFragment()
    }
}
