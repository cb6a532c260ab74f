/*
 * Launches the app under Robolectric the way the launcher would: it seeds a settings preference,
 * grants the camera permission, resolves the launch activity from the package manager and runs it
 * to the resumed state. It then prints every visible text of the first screen as an indented tree.
 * Only when Robolectric draws natively does it also render the window into a PNG.
 */
package com.garnelor.deepimage

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command (README), not part of the test run: launches the app as Android does, prints the texts on its
 * first screen and, with native graphics, saves the screen as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("application: ${app.javaClass.name}")
        // commit writes synchronously, so the value is in place before the activity reads
        // preferences.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("mirror_base", "https://localhost/dl").commit()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA) // as the user allows on first launch
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        TestSupport.idle()
        println("launched: ${activity.javaClass.name}")
        printTexts(activity.window.decorView, "")

        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/start-screen.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen saved: ${png.absolutePath}")
        } else {
            println("no native graphics library for ${System.getProperty("os.arch")}: screen not saved")
        }
    }

    private fun printTexts(view: View, indent: String) {
        // An invisible or gone view returns before its children are visited, so a hidden container
        // hides its whole subtree.
        if (view.visibility != View.VISIBLE) return
        // A blank TextView falls back to its content description. Each level of depth adds two
        // spaces of indent.
        val text = (view as? TextView)?.text?.takeIf { it.isNotBlank() } ?: view.contentDescription
        if (text != null) println("$indent${view.javaClass.simpleName}: $text")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i), "$indent  ")
    }
}
