package com.garnelor.deepimage.camera

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garnelor.deepimage.db.AppDatabase
import com.garnelor.deepimage.db.Photo
import com.garnelor.deepimage.db.PhotoDao
import kotlinx.coroutines.launch

class CameraViewModel(application: Application) : AndroidViewModel(application) {
    private val dao: PhotoDao = AppDatabase.get(application).photoDao()

    fun insertPhoto(photo: Photo) {
        // Runs in viewModelScope, so an insert that has not finished is cancelled when the
        // ViewModel is cleared.
        viewModelScope.launch {
            dao.insert(photo)
        }
    }
}
