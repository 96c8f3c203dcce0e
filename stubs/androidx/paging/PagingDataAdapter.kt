package androidx.paging

import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

/**
 * Stand-in for androidx.paging (not served here): the whole list is one page, handed over with
 * [submitData] and diffed into the adapter with the given callback.
 */
class PagingData<T : Any> internal constructor(internal val items: List<T>) {
    companion object {
        @JvmStatic
        fun <T : Any> from(data: List<T>): PagingData<T> = PagingData(data)

        @JvmStatic
        fun <T : Any> empty(): PagingData<T> = PagingData(emptyList())
    }
}

class ItemSnapshotList<T>(val items: List<T>) : AbstractList<T?>() {
    override val size: Int get() = items.size
    override fun get(index: Int): T? = items[index]
}

abstract class PagingDataAdapter<T : Any, VH : RecyclerView.ViewHolder>(
    diffCallback: DiffUtil.ItemCallback<T>
) : RecyclerView.Adapter<VH>() {
    private val differ = AsyncListDiffer(this, diffCallback)

    fun submitData(lifecycle: Lifecycle, pagingData: PagingData<T>) {
        differ.submitList(pagingData.items)
    }

    protected fun getItem(position: Int): T? = differ.currentList.getOrNull(position)

    fun peek(index: Int): T? = differ.currentList.getOrNull(index)

    fun snapshot(): ItemSnapshotList<T> = ItemSnapshotList(differ.currentList)

    override fun getItemCount(): Int = differ.currentList.size
}
