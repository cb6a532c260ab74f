/*
 * Hosts a bottom navigation bar and shows one of three screens in a single container. Every switch
 * goes through showFragment, which records the tag in activeTag and replaces the container content
 * with a new instance. onSaveInstanceState stores that tag, and onCreate reads it back so the same
 * screen returns after recreation.
 */
package com.garnelor.deepimage

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.garnelor.deepimage.camera.CameraFragment
import com.garnelor.deepimage.photos.PhotosFragment
import com.garnelor.deepimage.settings.SettingsFragment

/**
 * 应用容器。管理底部导航，托管三个子 Fragment（拍照 / 相册 / 设置），默认显示拍照页。
 */
class MainActivity : AppCompatActivity() {

    private lateinit var bottomNav: BottomNavigationView
    /**
     * Starts as the camera tag. It is saved and restored under KEY_ACTIVE_TAG.
     */
    private var activeTag = TAG_CAMERA

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        bottomNav = findViewById(R.id.bottom_nav)
        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_camera -> showFragment(TAG_CAMERA)
                R.id.nav_photos -> showFragment(TAG_PHOTOS)
                R.id.nav_settings -> showFragment(TAG_SETTINGS)
            }
            // Returning true marks the tapped item as selected, even for an id the when does not
            // match.
            true
        }

        if (savedInstanceState == null) {
            // 冷启动默认显示拍照页
            showFragment(TAG_CAMERA)
        } else {
            // Falls back to the camera tag when the bundle lacks the key.
            activeTag = savedInstanceState.getString(KEY_ACTIVE_TAG, TAG_CAMERA)
            showFragment(activeTag)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_ACTIVE_TAG, activeTag)
    }

    private fun showFragment(tag: String) {
        activeTag = tag
        val transaction = supportFragmentManager.beginTransaction()
        // 每次新建对应 Fragment，并用 tag 标记。
        val fragment: Fragment = when (tag) {
            TAG_PHOTOS -> PhotosFragment()
            TAG_SETTINGS -> SettingsFragment()
            else -> CameraFragment()
        }
        // replace removes whatever sits in the container, so only one screen is attached. commit
        // runs the change asynchronously.
        transaction.replace(R.id.fragment_container, fragment, tag)
        transaction.commit()
    }

    companion object {
        private const val TAG_CAMERA = "camera"
        private const val TAG_PHOTOS = "photos"
        private const val TAG_SETTINGS = "settings"
        private const val KEY_ACTIVE_TAG = "active_tag"
    }
}
