package com.flipboard.composeMigration.presenter

import kotlinx.coroutines.CoroutineScope
import androidx.compose.material.ModalBottomSheetState

/**
 * Suspending entry point that calls the submitter's hide() once per invocation.
 */
internal class SubmitCoroutine(private val submitter: ModalBottomSheetState) {
    suspend operator fun invoke(scope: CoroutineScope) {
        submitter.hide()
    }
}
