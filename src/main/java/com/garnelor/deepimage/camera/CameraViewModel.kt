package com.garnelor.deepimage.camera

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.garnelor.deepimage.db.AppDatabase
import com.garnelor.deepimage.db.Photo
import com.garnelor.deepimage.db.PhotoDao
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class CameraViewModel(application: Application) : AndroidViewModel(application) {
    private val dao: PhotoDao = AppDatabase.get(application).photoDao()

    suspend fun insertPhoto(photo: Photo) {
        // Returns once the row exists, so the caller's upload finds it; a started insert is not
        // cancelled with the caller.
        withContext(NonCancellable) {
            dao.insert(photo)
        }
    }
}
