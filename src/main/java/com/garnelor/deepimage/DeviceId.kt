/*
 * Returns a per-install identifier. It is built once and stored in private preferences, so later
 * calls only read it back.
 */
package com.garnelor.deepimage

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.IOException
import java.util.UUID

/**
 * 设备匿名 id，本地持久化。
 *
 * 首次生成后存入 `deepimage_prefs` SharedPreferences，后续直接返回。
 * 优先用 ANDROID_ID + 型号前 6 位中的字母数字（尾段仅 [a-z0-9]）；
 * ANDROID_ID 为空、长度不是 16 或为已知固定值 9774d56d682e549c 时退回随机 UUID。
 */
object DeviceId {
    private const val PREFS = "deepimage_prefs"
    private const val KEY_DEVICE_ID = "device_id"

    @Throws(IOException::class)
    fun get(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val cached = prefs.getString(KEY_DEVICE_ID, null)
        // A stored value is returned unchanged, whatever its format.
        if (cached != null) return cached

        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // 空值、长度不符或已知的固定值排除，退到 UUID
        val fresh = if (androidId.isNullOrBlank() || androidId == "9774d56d682e549c" || androidId.length != 16) {
            UUID.randomUUID().toString()
        } else {
            // take(6) counts characters before the filter. A model "AB-C123X" becomes "ab-c12" and
            // then "abc12", which is five characters.
            val modelTail = Build.MODEL.take(6).lowercase().filter { it.isLetterOrDigit() }
            "$androidId-$modelTail"
        }

        // apply() writes to disk asynchronously, but the in-memory preferences hold the value at
        // once. A second call in the same process therefore returns it.
        prefs.edit().putString(KEY_DEVICE_ID, fresh).apply()
        return fresh
    }
}
