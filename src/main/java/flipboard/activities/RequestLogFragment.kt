package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import flipboard.io.RequestLogManager

/**
 * Debug screen (GenericFragmentActivity.TYPE_REQUEST_LOG): the API requests the app made, newest
 * as the log keeps them, one line each with method, status, time taken and url.
 */
class RequestLogFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val lines = RequestLogManager.getLogs().map { entry ->
            "${entry.httpMethod} ${entry.statusCode} ${entry.timeTakenMillis}ms ${entry.url}"
        }
        return ListView(requireContext()).apply {
            adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, lines)
        }
    }
}
