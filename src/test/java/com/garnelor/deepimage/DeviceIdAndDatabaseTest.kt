/*
 * Covers device identity and the database upgrade. DeviceId.get must join a 16-character
 * ANDROID_ID to a short model tag, fall back to a UUID for any other value, and keep its first
 * answer in deepimage_prefs. AppDatabase must open a version-1 photos table and fill the new kind
 * column with "photo".
 */
package com.garnelor.deepimage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.provider.Settings
import com.garnelor.deepimage.db.AppDatabase
import com.garnelor.deepimage.db.Photo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceIdAndDatabaseTest {
    private val app = TestSupport.freshApp()

    @Test
    fun deviceIdPrefersAValidAndroidIdFallsBackToUuidAndStaysStored() {
        val uuid = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
        val prefs = app.getSharedPreferences("deepimage_prefs", Context.MODE_PRIVATE)
        // Clearing the preferences first forces a fresh derivation for each ANDROID_ID tried.
        fun idFor(androidId: String?): String {
            prefs.edit().clear().commit()
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
            return DeviceId.get(app)
        }
        // The tail is the model's first six characters, lower-cased, keeping only letters and
        // digits.
        val tail = Build.MODEL.take(6).lowercase().filter { it.isLetterOrDigit() }
        assertEquals("0123456789abcdef-$tail", idFor("0123456789abcdef"))
        // Null, empty, blank, the listed value and wrong-length values (15 and 17 characters) all
        // take the UUID path.
        listOf(null, "", "   ", "9774d56d682e549c", "0123456789abcde", "0123456789abcdef0").forEach {
            assertTrue("$it", idFor(it).matches(uuid))
        }

        val stored = DeviceId.get(app)
        // The preferences are not cleared here, so a changed ANDROID_ID must not change the stored
        // id.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "fedcba9876543210")
        assertEquals(stored, DeviceId.get(app))
    }

    @Test
    fun versionOneDatabaseIsMigratedWithPhotoAsTheKind() {
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("deepimage.db").apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE photos (localId TEXT NOT NULL, remoteTaskId TEXT, localPath TEXT NOT NULL, " +
                "uploadState TEXT NOT NULL, progress INTEGER NOT NULL, createdAt INTEGER NOT NULL, PRIMARY KEY(localId))")
            it.execSQL("INSERT INTO photos VALUES ('a', 't1', '/p/a.jpg', 'uploaded', 100, 5)")
            // Setting the user version to 1 makes Room treat the file as the old schema and run
            // its migration.
            it.version = 1
        }
        val rows = runBlocking { AppDatabase.get(app).photoDao().getAll() }
        assertEquals(listOf(Photo("a", "t1", "/p/a.jpg", "uploaded", 100, 5, "photo")), rows)
    }
}
