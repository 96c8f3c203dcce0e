/*
 * Builds the lists a magazine picker shows from two supplied magazine sources: it drops the
 * selected magazine and ownerId, narrows by search text, picks recent magazines and sorts by a
 * stored sort type. selectMagazine, changeSortType and search first set Compose state and then
 * call processMagazineLists. That method recomputes on the IO dispatcher and emits to the state
 * flows. updateAndGetMagazines does the same work in the caller's coroutine and also returns the
 * sorted list. selectedMagazineIds holds zero or one id, because updateMagazineSelection either
 * leaves it as it is or replaces it with a single id.
 */
package com.flipboard.flip_compose.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.flipboard.data.models.Magazine
import com.flipboard.data.models.MentionLink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import network.FlapApi
import preferences.PreferenceKeys
import preferences.UserPreferences
import user.UserInfoProvider

/**
 * ViewModel for managing magazine selection in the flip compose experience
 */
class MagazinePickerViewModel(
    private val flapService: FlapApi,
    private val myMagazinesLambda: () -> List<Magazine>,
    private val contributorMagazinesLambda: () -> List<Magazine>,
    private val userInfoProvider: UserInfoProvider,
    private val userSharedPreferences: UserPreferences,
) : ViewModel() {
    // Core state
    val selectedMagazine: MutableStateFlow<Magazine?> = MutableStateFlow(null)

    // UI state flows
    val filteredMyMagazines = MutableStateFlow<List<Magazine>>(emptyList())
    val filteredContributorMagazines = MutableStateFlow<List<Magazine>>(emptyList())
    val recentMagazines = MutableStateFlow<List<Magazine>>(emptyList())

    // External interface state
    val selectedMagazineIds = MutableStateFlow<List<String>>(emptyList())
    val sortedMagazines = MutableStateFlow<List<Magazine>>(emptyList())

    // Compose state
    private var isLoading by mutableStateOf(false)
    var searchActive by mutableStateOf(false)
    var searchQuery by mutableStateOf("")
    /**
     * Reads a stored ordinal, defaulting to 0 (MY_ORDER), and indexes SortType.values() with it.
     * changeSortType writes the ordinal, so values it stores fall in 0..3.
     */
    var sortType by mutableStateOf(SortType.values()[userSharedPreferences.getInt(PreferenceKeys.create_flip_magazine_sort_type, 0)])

    private var previousSearch: String = ""
    private var previousSelection: String = ""
    /**
     * The latest launched refresh. Each new refresh cancels this one and waits for it to end
     * before it reads the sources.
     */
    private var refreshJob: Job? = null
    
    // Selection state
    var selectedMagazineId: String? = null
        private set
    /**
     * Id removed from both filtered lists, alongside the selected magazine.
     */
    private var ownerId: String? = null
    private var mentionLinks: List<MentionLink> = emptyList()

    // Sort type enum
    enum class SortType {
        // The ordinal is what gets persisted, so reordering these entries changes what a stored
        // value means.
        MY_ORDER, MOST_RECENT, A_TO_Z, Z_TO_A
    }

    /**
     * Process and categorize magazine lists
     */
    private fun processMagazineLists(query: String) {
        // The old job is captured before refreshJob is replaced, so the new coroutine can still
        // cancel and join it.
        val previousJob = refreshJob
        refreshJob = viewModelScope.launch(Dispatchers.IO) {
            previousJob?.cancelAndJoin()
            val myMagazines = myMagazinesLambda()
            val contributorMagazines = contributorMagazinesLambda()

            // Find selected magazine
            val selectedMagazine = myMagazines.find { it.getId() == selectedMagazineId }
                ?: contributorMagazines.find { it.getId() == selectedMagazineId }

            // Filter out the selected magazine and the excluded id, then match the search
            var filteredMyMagazinesList = if (query.isEmpty())
                myMagazines.filter { it.getId() != selectedMagazine?.getId() && it.getId() != ownerId }
            else
                myMagazines.filter {
                    // The query argument only picks the branch. The title match reads the
                    // searchQuery property, and every caller passes that same value.
                    it.getId() != selectedMagazine?.getId() &&
                            it.getId() != ownerId
                }.filter { mag ->
                    mag.getTitle().contains(searchQuery, ignoreCase = true)
                }

            var filteredContributorMagazinesList = if (query.isEmpty())
                contributorMagazines.filter { it.getId() != selectedMagazine?.getId() && it.getId() != ownerId }
            else
                contributorMagazines.filter {
                    it.getId() != selectedMagazine?.getId() &&
                            it.getId() != ownerId
                }.filter { mag ->
                    mag.getTitle().contains(searchQuery, ignoreCase = true)
                }

            // Get recents from both lists
            recentMagazines.emit((filteredMyMagazinesList + filteredContributorMagazinesList)
                .sortedByDescending { it.getLastUpdated() }
                .take(4)
                .filter { it.getLastUpdated() > System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 14 })

            // Sort magazines using the utility function
            sortedMagazines.emit(sortMagazines(filteredMyMagazinesList + filteredContributorMagazinesList, sortType))

            // Update state
            this@MagazinePickerViewModel.selectedMagazine.emit(selectedMagazine)
            // selectedMagazine is emitted before the filtered lists, so collectors may briefly see
            // the new selection alongside the old lists.
            filteredMyMagazines.emit(filteredMyMagazinesList)
            filteredContributorMagazines.emit(filteredContributorMagazinesList)
        }
    }

    /**
     * Sort magazines based on sort type
     */
    private fun sortMagazines(magazines: List<Magazine>, sortType: SortType): List<Magazine> {
        return when (sortType) {
            SortType.MY_ORDER -> magazines
            // lastUpdated wins when it is above 0, otherwise created is used. For example,
            // lastUpdated 0 with created 500 sorts as 500.
            SortType.MOST_RECENT -> magazines.sortedByDescending { mag ->
                if (mag.getLastUpdated() > 0) mag.getLastUpdated() else mag.getCreated()
            }
            // Plain String ordering is case-sensitive, so "Zoo" sorts before "apple".
            SortType.A_TO_Z -> magazines.sortedBy { it.getTitle() }
            SortType.Z_TO_A -> magazines.sortedByDescending { it.getTitle() }
        }
    }

    /**
     * Update and get magazines based on current state
     */
    suspend fun updateAndGetMagazines(): List<Magazine> {
        // This runs in the caller's coroutine and never touches refreshJob, so it can overlap a
        // launched refresh. Whichever emits last sets the flows.
        val myMagazines = myMagazinesLambda()
        val contributorMagazines = contributorMagazinesLambda()

        val selectedMagazine = myMagazines.find { it.getId() == selectedMagazineId }
            ?: contributorMagazines.find { it.getId() == selectedMagazineId }

        val filteredMyMagazinesList = if (searchQuery.isEmpty())
            myMagazines.filter { it.getId() != selectedMagazine?.getId() && it.getId() != ownerId }
        else
            myMagazines.filter { it.getId() != selectedMagazine?.getId() && it.getId() != ownerId }
                .filter { mag -> mag.getTitle().contains(searchQuery, ignoreCase = true) }

        val filteredContributorMagazinesList = if (searchQuery.isEmpty())
            contributorMagazines.filter { it.getId() != selectedMagazine?.getId() && it.getId() != ownerId }
        else
            contributorMagazines.filter { it.getId() != selectedMagazine?.getId() && it.getId() != ownerId }
                .filter { mag -> mag.getTitle().contains(searchQuery, ignoreCase = true) }

        // Takes the four newest by lastUpdated, then keeps only those updated within 14 days
        // (1,209,600,000 ms, which fits in Int). If two of the top four are older than that, only
        // two come out, even when no other magazine qualifies.
        recentMagazines.emit((filteredMyMagazinesList + filteredContributorMagazinesList)
            .sortedByDescending { it.getLastUpdated() }
            .take(4)
            .filter { it.getLastUpdated() > System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 14 })

        val sorted = sortMagazines(filteredMyMagazinesList + filteredContributorMagazinesList, sortType)
        sortedMagazines.emit(sorted)

        // Update state
        this@MagazinePickerViewModel.selectedMagazine.emit(selectedMagazine)
        filteredMyMagazines.emit(filteredMyMagazinesList)
        filteredContributorMagazines.emit(filteredContributorMagazinesList)

        // The caller gets the same list that was just emitted to sortedMagazines.
        return sorted
    }

    /**
     * Update the selected magazine IDs list
     */
    fun updateMagazineSelection(magazineId: String?) {
        // Ensure magazineId is not null or empty
        if (magazineId.isNullOrEmpty()) return

        viewModelScope.launch(Dispatchers.IO) {
            // Works on a copy, so the flow's current list is replaced by the emit rather than
            // changed in place.
            val updatedMagazineIds = selectedMagazineIds.value.toMutableList()

            // Replace the selection unless the magazine is already selected
            if (!updatedMagazineIds.contains(magazineId)) {
                // With ["a"], selecting "b" gives ["b"]. Selecting "a" again emits ["a"]
                // unchanged.
                updatedMagazineIds.clear()
                updatedMagazineIds.add(magazineId)
            }
            selectedMagazineIds.emit(updatedMagazineIds)
        }
    }

    /**
     * Public method to select a magazine
     */
    fun selectMagazine(magazineId: String?) {
        // A null or empty id clears the selection and the refresh runs. updateMagazineSelection
        // then returns early, so selectedMagazineIds keeps its previous id.
        selectedMagazineId = magazineId
        // searchActive becomes true exactly when a non-empty id is selected.
        searchActive = !(magazineId.isNullOrEmpty())
        processMagazineLists(searchQuery)
        updateMagazineSelection(magazineId)
    }

    /**
     * Change sort type
     */
    fun changeSortType(newMagazineSortType: SortType) {
        sortType = newMagazineSortType
        processMagazineLists(searchQuery)
        // The refresh is launched before the ordinal is saved. The new sortType is already set, so
        // the refresh uses it either way.
        userSharedPreferences.putInt(PreferenceKeys.create_flip_magazine_sort_type, sortType.ordinal)
    }

    /**
     * Search magazines
     */
    fun search(search: String) {
        // Trimming means "  " becomes empty, which shows the unfiltered lists.
        searchQuery = search.trim()
        processMagazineLists(searchQuery)
    }

    companion object
}
