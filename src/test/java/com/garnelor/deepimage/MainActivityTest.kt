/*
 * Launches MainActivity with the camera permission granted. The camera tab must show first, and
 * selecting bottom-navigation items must swap the fragment in fragment_container. After recreate,
 * the settings tab must come back under the tag "settings" rather than reset to the camera.
 */
package com.garnelor.deepimage

import android.Manifest
import android.os.Looper
import androidx.fragment.app.Fragment
import com.garnelor.deepimage.camera.CameraFragment
import com.garnelor.deepimage.photos.PhotosFragment
import com.garnelor.deepimage.settings.SettingsFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchShowsCameraTabAndTabsSwitchAndSurviveRecreation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Fragment transactions run on the main looper, so each step idles it before looking.
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()
        fun shown(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
        assertTrue(shown() is CameraFragment)

        val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_nav)
        nav.selectedItemId = R.id.nav_photos
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown() is PhotosFragment)
        nav.selectedItemId = R.id.nav_settings
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown() is SettingsFragment)

        // recreate runs the full destroy-and-create cycle with saved state, as a configuration
        // change would.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val again = controller.get().supportFragmentManager.findFragmentById(R.id.fragment_container)
        assertTrue(again is SettingsFragment)
        assertEquals("settings", again!!.tag)
    }
}
