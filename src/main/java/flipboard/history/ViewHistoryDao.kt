package flipboard.history

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ViewHistoryDao {

    /** Viewing an item again replaces its row, so it moves to the top with the new time. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: ViewHistoryEntity)

    /** Newest first. */
    @Query("SELECT * FROM view_history ORDER BY time_viewed DESC")
    fun getAll(): List<ViewHistoryEntity>

    /** Newest first, only the rows whose title, publisher or domain contains [text]. */
    @Query("SELECT * FROM view_history WHERE title LIKE '%' || :text || '%' OR publisher_name LIKE '%' || :text || '%' OR domain_name LIKE '%' || :text || '%' ORDER BY time_viewed DESC")
    fun search(text: String): List<ViewHistoryEntity>

    @Query("DELETE FROM view_history")
    fun clearAll()
}
