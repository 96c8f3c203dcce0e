/*
 * Hands the activity to BranchViewModel when it is created, then finishes the activity once Branch
 * setup reports back.
 */
package com.flipboard.branch

import android.os.Bundle
import androidx.activity.viewModels
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class BranchLaunchActivity : BranchLaunchActivityBase() {
    private val viewModel: BranchViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.setup(this) { finish() }
    }
}
