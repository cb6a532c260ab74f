/*
 * Combines the locally stored photo list with task statuses fetched from the server into display
 * items, each carrying a badge text and a clickable flag. Any change to the observed local rows
 * triggers a merge with the last known status maps. forceSync fetches tasks on the IO dispatcher,
 * replaces both maps only on success, then merges again with the rows from dao.getAll().
 */
package com.garnelor.deepimage.photos

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import com.garnelor.deepimage.DeviceId
import com.garnelor.deepimage.db.AppDatabase
import com.garnelor.deepimage.db.Photo
import com.garnelor.deepimage.db.PhotoDao
import com.garnelor.deepimage.net.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhotosViewModel(application: Application) : AndroidViewModel(application) {

    private val dao = AppDatabase.get(application).photoDao()
    private val photos: LiveData<List<Photo>> = dao.observeAll()

    /**
     * This is registered in init, which runs after both status maps below are initialized, so the
     * lambda always finds them set.
     */
    private val photosObserver = Observer<List<Photo>> { local ->
        merge(local, remoteStatuses.value ?: emptyMap(), depthStatuses.value ?: emptyMap())
    }

    private val remoteStatuses = MutableLiveData<Map<String, String>>(emptyMap())
    private val depthStatuses = MutableLiveData<Map<String, String>>(emptyMap())

    private val _items = MutableLiveData<List<PhotoUiItem>>(emptyList())
    val items: LiveData<List<PhotoUiItem>> = _items

    private val _refreshing = MutableLiveData(false)
    val refreshing: LiveData<Boolean> = _refreshing

    init {
        // observeForever has no lifecycle owner, so the matching removeObserver in onCleared is
        // required to stop updates after the model is gone.
        photos.observeForever(photosObserver)
        forceSync()
    }

    override fun onCleared() {
        photos.removeObserver(photosObserver)
        super.onCleared()
    }

    // Fetches remote task statuses; on failure the previous statuses are kept.
    fun forceSync() {
        viewModelScope.launch {
            _refreshing.value = true
            // Any exception yields null here, so a failed fetch leaves both maps unchanged.
            val pair = withContext(Dispatchers.IO) {
                try {
                    val tasks = ApiClient.fetchTasks(DeviceId.get(getApplication()))
                    Pair(
                        tasks.associate { it.taskId to it.status },
                        tasks.associate { it.taskId to it.depthStatus },
                    )
                } catch (_: Exception) { null }
            }
            if (pair != null) {
                remoteStatuses.value = pair.first
                depthStatuses.value = pair.second
            }
            // The flag is cleared whether or not the fetch succeeded.
            _refreshing.value = false
            val local = dao.getAll()
            merge(local, remoteStatuses.value ?: emptyMap(), depthStatuses.value ?: emptyMap())
        }
    }

    private fun merge(
        local: List<Photo>,
        remote: Map<String, String>,
        depth: Map<String, String>,
    ) {
        _items.value = local.map { p ->
            val rs = p.remoteTaskId?.let { remote[it] }
            // The depth status becomes an empty string when there is no task id or no entry, while
            // the remote status stays null.
            val ds = p.remoteTaskId?.let { depth[it] } ?: ""
            val (text, clickable) = computeBadge(p, rs)
            PhotoUiItem(p, rs, ds, text, clickable)
        }
    }

    private fun computeBadge(photo: Photo, remoteStatus: String?): Pair<String, Boolean> {
        // Without a usable remote status the badge comes from the local upload state, so an
        // uploading photo at 40 shows its progress text. Only the "done" status makes an item
        // clickable.
        if (photo.remoteTaskId.isNullOrBlank() || remoteStatus == null) {
            return when (photo.uploadState) {
                Photo.STATE_UPLOADED -> "已上传" to false
                Photo.STATE_UPLOADING -> "上传中 ${photo.progress}%" to false
                Photo.STATE_FAILED -> "失败" to false
                else -> "待上传" to false
            }
        }
        return when (remoteStatus) {
            "done" -> "完成" to true
            "reconstructing" -> "重建中" to false
            "failed" -> "失败" to false
            else -> "已上传" to false
        }
    }
}
