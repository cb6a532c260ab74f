/*
 * Shows the app version, lets the user pick a download source, and checks a server for a newer
 * release. The chosen source is kept in the "settings" shared preferences under "dl_source". An
 * update check fetches JSON on the IO dispatcher, compares its version with isNewer, and offers a
 * dialog. Accepting passes apk_url to downloadAndInstall, which queues a DownloadManager job and
 * registers a one-shot receiver that opens the package installer when the download finishes. The
 * binding exists only between onCreateView and onDestroyView, so asynchronous callbacks reach it
 * through _binding with null checks.
 */
package com.garnelor.deepimage.settings

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.garnelor.deepimage.BuildConfig
import com.garnelor.deepimage.R
import com.garnelor.deepimage.databinding.FragmentSettingsBinding

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class SettingsFragment : Fragment() {

    private var _binding: FragmentSettingsBinding? = null
    /**
     * Throws if used before onCreateView or after onDestroyView; code that can outlive the view
     * reads _binding instead.
     */
    private val binding get() = _binding!!

    /**
     * One client per fragment instance, reused by every update check.
     */
    private val httpClient = OkHttpClient()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.tvVersion.text = getString(
            R.string.version_fmt,
            BuildConfig.VERSION_NAME,
            BuildConfig.BUILD_TIME
        )
        binding.btnCheckUpdate.setOnClickListener { checkUpdate() }
        binding.btnDlSource.setOnClickListener { showDlSourceDialog() }
        refreshDlSourceLabel()
    }

    // ── Persistence ────────────────────────────────────────────────────────────

    private val dlPrefs get() =
        requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE)

    // ── Download-source picker ──────────────────────────────────────────────────

    private fun showDlSourceDialog() {
        // A missing or null preference is treated as "auto".
        val current = dlPrefs.getString("dl_source", "auto") ?: "auto"
        val values = listOf("auto", "cn", "sg")
        val labels = listOf(
            getString(R.string.dl_source_auto),
            getString(R.string.dl_source_cn),
            getString(R.string.dl_source_sg)
        )
        // An unknown stored value such as "us" gives indexOf -1, which is raised to 0 so the
        // "auto" row is checked.
        val checked = values.indexOf(current).coerceAtLeast(0)
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.dl_source_title))
            .setSingleChoiceItems(labels.toTypedArray(), checked) { dialog, idx ->
                dlPrefs.edit().putString("dl_source", values[idx]).apply()
                // apply updates the in-memory preferences at once, so the refresh already reads
                // the new value.
                refreshDlSourceLabel()
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun refreshDlSourceLabel() {
        val tv = binding.tvDlSource
        val current = dlPrefs.getString("dl_source", "auto") ?: "auto"
        // Any value other than "cn" or "sg" shows the auto label, matching the picker's fallback.
        val label = when (current) {
            "cn" -> getString(R.string.dl_source_cn)
            "sg" -> getString(R.string.dl_source_sg)
            else -> getString(R.string.dl_source_auto)
        }
        tv.text = label
    }

    private fun checkUpdate() {
        // Disabled so checks cannot overlap; the finally block below turns it back on.
        binding.btnCheckUpdate.isEnabled = false
        binding.tvUpdateStatus.visibility = View.VISIBLE
        binding.tvUpdateStatus.setText(R.string.checking)

        // Cancelled with the view, so no reply is shown on a view that is gone.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The blocking call runs on the IO dispatcher, and the body string returns to the
                // main thread for UI work.
                val body = withContext(Dispatchers.IO) {
                    val url = "https://updates.example".trimEnd('/') + "/api/version"
                    val req = Request.Builder().url(url).build()
                    // use closes the response; a non-2xx status or missing body throws through
                    // error() and ends in the failure message below.
                    httpClient.newCall(req).execute().use { resp ->
                        if (!resp.isSuccessful) error("HTTP ${resp.code}")
                        resp.body?.string() ?: error("empty body")
                    }
                }
                val json = JSONObject(body)
                // Missing fields become empty strings; an empty version parses to no numbers, so
                // isNewer returns false and the status reads up to date.
                val latestVersion = json.optString("version", "")
                val apkUrl = json.optString("apk_url", "")

                if (isNewer(latestVersion, BuildConfig.VERSION_NAME)) {
                    binding.tvUpdateStatus.setText(R.string.update_found)
                    AlertDialog.Builder(requireContext())
                        .setTitle(getString(R.string.update_title))
                        .setMessage(getString(R.string.update_msg, latestVersion, json.optString("notes", "")))
                        .setPositiveButton(R.string.update_now) { _, _ -> downloadAndInstall(apkUrl) }
                        .setNegativeButton(R.string.update_later, null)
                        .show()
                } else {
                    binding.tvUpdateStatus.setText(R.string.update_to_date)
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the coroutine is not shown as a failed check.
                throw e
            } catch (e: Exception) {
                binding.tvUpdateStatus.text =
                    getString(R.string.update_check_failed, e.message)
            } finally {
                // The view may already be destroyed when this runs after cancellation, hence the
                // null-safe access.
                _binding?.btnCheckUpdate?.isEnabled = true
            }
        }
    }

    /** Returns true when `remote` is strictly newer than `local` */
    private fun isNewer(remote: String, local: String): Boolean {
        // Segments that are not plain integers are dropped: "1.2-beta" splits into "1" and
        // "2-beta" and yields only [1].
        fun parse(v: String) = v.split('.').mapNotNull { it.toIntOrNull() }
        val r = parse(remote)
        val l = parse(local)
        // A shorter list is padded with zeros, so "1.2" equals "1.2.0" and gives false, while
        // "1.10" against "1.9" compares 10 > 9 and gives true.
        for (i in 0 until maxOf(r.size, l.size)) {
            val rv = r.getOrElse(i) { 0 }
            val lv = l.getOrElse(i) { 0 }
            if (rv != lv) return rv > lv
        }
        return false
    }

    private fun downloadAndInstall(apkUrl: String) {
        val url = if (apkUrl.startsWith("http")) apkUrl
                  else "https://updates.example".trimEnd('/') + "/" + apkUrl

        binding.tvUpdateStatus.visibility = View.VISIBLE
        // Only https URLs are queued; any other scheme shows the failure text and returns before
        // anything is downloaded.
        if (!"https".equals(Uri.parse(url).scheme, ignoreCase = true)) {
            binding.tvUpdateStatus.text =
                getString(R.string.update_check_failed, "unsupported download URL")
            return
        }
        binding.tvUpdateStatus.setText(R.string.downloading)

        val dm = requireContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val req = DownloadManager.Request(Uri.parse(url)).apply {
            setTitle(getString(R.string.app_name) + " " + getString(R.string.update_title))
            setDescription(getString(R.string.downloading))
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The file lands in the app's own external Downloads directory under a fixed name.
            setDestinationInExternalFilesDir(
                requireContext(), Environment.DIRECTORY_DOWNLOADS, "deepimage-update.apk"
            )
            setAllowedOverMetered(true)
        }
        val downloadId = dm.enqueue(req)

        binding.tvUpdateStatus.setText(R.string.downloading)

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                // ACTION_DOWNLOAD_COMPLETE fires for every finished download, so anything other
                // than this job's id is ignored.
                if (id != downloadId) return
                // The user may have left this screen: ctx is the context the receiver was
                // registered with, and the view may be gone.
                runCatching { ctx.unregisterReceiver(this) }
                // Null here means the download did not produce a usable file.
                val uri = dm.getUriForDownloadedFile(downloadId)
                if (uri != null) {
                    _binding?.tvUpdateStatus?.setText(R.string.update_found)
                    installApkUri(ctx, uri)
                } else {
                    _binding?.tvUpdateStatus?.text =
                        ctx.getString(R.string.update_check_failed, "download failed")
                }
            }
        }
        // On API 33 and later the receiver is registered through ContextCompat with the
        // not-exported flag; older releases use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.registerReceiver(
                requireContext(),
                receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            requireContext().registerReceiver(
                receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            )
        }
    }

    /**
     * Opens the system installer for the downloaded package URI.
     */
    private fun installApkUri(context: Context, uri: Uri) {
        val install = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK lets a non-activity context start it, and the read grant lets the installer
            // open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(install)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references so the fragment does not hold the destroyed view.
        _binding = null
    }
}
