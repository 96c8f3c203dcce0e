/*
 * Checks a host name with the Mastodon or Pixelfed repository picked by a service id, and shows
 * progress and failures through a single Compose state. verifyHost sets loading, runs the check on
 * the IO dispatcher, then on the main dispatcher clears loading and either calls the success
 * callback or turns the failure into an ErrorType.
 */
package com.flipboard.external

import meldetor.ui.MeldeTorInstanceSelectorUiState
import meldetor.ui.ErrorType
import meldetor.ui.PixelfedRepository
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mastodon.MastodonRepository
import network.FetchResult
import network.NetworkError
import app.feed.item.SourceService

class MeldeTorInstanceSelectorViewModel(
    private val mastodonRepository: MastodonRepository,
    private val pixelfedRepository: PixelfedRepository
) : ViewModel() {

    /**
     * Each update replaces the whole value with a copy, and that new value is what Compose
     * observes.
     */
    var state by mutableStateOf(MeldeTorInstanceSelectorUiState())

    fun setLoading(loading: Boolean) {
        state = state.copy(isLoading = loading)
    }

    /**
     * The message defaults to null, so an error without server text also clears any earlier
     * message.
     */
    private fun setError(type: ErrorType, message: String? = null) {
        state = state.copy(errorMessageFromServer = message, error = type)
    }

    fun resetError() {
        setError(ErrorType.NONE, null)
    }

    fun verifyHost(
        serviceId: String,
        hostName: String,
        onVerifySuccess: (String) -> Unit
    ) {
        setLoading(true)

        viewModelScope.launch {
            val response: FetchResult<Boolean> = withContext(Dispatchers.IO) {
                // The service id is compared with the enum constant names, so the string
                // "mastodon" picks the Mastodon repository.
                when (serviceId) {
                    SourceService.mastodon.name -> mastodonRepository.verifyInstance(hostName)
                    SourceService.pixelfed.name -> pixelfedRepository.verifyInstance(hostName)
                    else -> throw IllegalArgumentException("Service $serviceId not supported")
                }
            }

            // Loading is cleared on the main dispatcher before the outcome is handled, whatever
            // that outcome is.
            withContext(Dispatchers.Main) {
                setLoading(false)

                when (response) {
                    is FetchResult.Success -> {
                        onVerifySuccess(hostName)
                    }

                    is FetchResult.Failure -> {
                        when {
                            // The 404 check comes first, so it wins over the error type and shows
                            // a missing instance with the server's message.
                            response.code == 404 -> {
                                setError(
                                    ErrorType.NO_INSTANCE,
                                    response.message,
                                )
                            }

                            // Connection errors carry no server message, and a failure that
                            // matches no branch leaves the error state as it was.
                            response.error is NetworkError.ConnectionError -> {
                                setError(ErrorType.CONNECTION)
                            }

                            response.error is NetworkError.UnknownError -> {
                                setError(
                                    ErrorType.UNKNOWN,
                                    response.message
                                )
                            }
                        }
                    }
                }
            }
        }
    }


}
