/*
 * Declares the photo table queries that Room implements; observeAll and getAll both return rows
 * newest first. The single-column UPDATE queries change only the columns they name, whereas update
 * rewrites every column of the row.
 */
package com.garnelor.deepimage.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface PhotoDao {
    /**
     * REPLACE makes a second insert with an existing localId overwrite that row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(photo: Photo)

    @Update
    suspend fun update(photo: Photo)

    /**
     * The LiveData re-emits the whole list whenever the photos table changes.
     */
    @Query("SELECT * FROM photos ORDER BY createdAt DESC")
    fun observeAll(): LiveData<List<Photo>>

    @Query("SELECT * FROM photos ORDER BY createdAt DESC")
    suspend fun getAll(): List<Photo>

    /**
     * Returns null when no row has this localId.
     */
    @Query("SELECT * FROM photos WHERE localId = :localId")
    suspend fun getById(localId: String): Photo?

    @Query("SELECT * FROM photos WHERE remoteTaskId = :taskId")
    suspend fun getByTaskId(taskId: String): Photo?

    @Query("UPDATE photos SET uploadState = :state WHERE localId = :localId")
    suspend fun updateState(localId: String, state: String)

    /**
     * Progress and state are written together, so a reader never sees the new progress with the
     * old state.
     */
    @Query("UPDATE photos SET uploadState = :state, progress = :progress WHERE localId = :localId")
    suspend fun updateProgress(localId: String, progress: Int, state: String)

    /**
     * Sets the remote id and the state together; state defaults to STATE_UPLOADED.
     */
    @Query("UPDATE photos SET remoteTaskId = :taskId, uploadState = :state WHERE localId = :localId")
    suspend fun markUploaded(localId: String, taskId: String, state: String = Photo.STATE_UPLOADED)

    @Query("DELETE FROM photos WHERE localId = :localId")
    suspend fun delete(localId: String)
}
