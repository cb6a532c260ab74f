/*
 * Shows the user's photos in a two-column grid fed by PhotosViewModel and resyncs them whenever
 * the fragment resumes or the user pulls to refresh. Tapping a photo that has a remote task id
 * loads that task's per-algorithm results through ApiClient off the main thread and lists them in
 * a bottom sheet, where each finished result opens ViewerActivity with a result URL. The
 * point-cloud tag skips the sheet and opens the viewer in PLY mode with only the task id. The
 * binding is usable only between onCreateView and onDestroyView.
 */
package com.garnelor.deepimage.photos

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garnelor.deepimage.R
import com.garnelor.deepimage.databinding.FragmentPhotosBinding
import com.garnelor.deepimage.net.ApiClient
import com.garnelor.deepimage.viewer.ViewerActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 图片 Fragment — 接入 ApiClient 获取算法状态，点击条查看算法结果列表。 */
class PhotosFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView, so the binding getter below throws if
     * used outside that window.
     */
    private var _binding: FragmentPhotosBinding? = null
    private val binding get() = _binding!!
    private val viewModel: PhotosViewModel by viewModels()
    /**
     * Assigned in onViewCreated before the grid or the observers can use it.
     */
    private lateinit var adapter: PhotoListAdapter

    // algo→显示名映射
    private val algoNames = mapOf(
        "trellis" to "TRELLIS 3D 重建", "yolo26" to "YOLO26-Depth 点云",
        "dav2" to "Depth Anything V2", "midas" to "MiDaS DPT-Hybrid",
        "zoe" to "ZoeDepth", "da3" to "Depth Anything 3",
        "depthpro" to "DepthPro", "moge2" to "MoGe-2",
        "unidepth" to "UniDepth", "dage" to "视频 3D 点云",
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToParent is false because the fragment framework attaches the returned root
        // itself.
        _binding = FragmentPhotosBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = PhotoListAdapter(
            onItemClick = { item ->
                // 点击照片 → 弹出算法结果列表
                val taskId = item.photo.remoteTaskId
                if (!taskId.isNullOrBlank()) {
                    showAlgoSheet(item)
                } else {
                    // Photos with no remote task id, null or blank, get this toast instead of a
                    // sheet.
                    Toast.makeText(requireContext(), R.string.reconstruction_not_ready, Toast.LENGTH_SHORT).show()
                }
            },
            onPointCloudClick = { item ->
                // 点击 PLY 标签 → 直接用 viewer 看 .ply
                val taskId = item.photo.remoteTaskId
                if (!taskId.isNullOrBlank()) {
                    // Unlike the sheet rows, which pass a ready result URL, this path hands the
                    // viewer only the task id plus MODE_PLY.
                    val intent = Intent(requireContext(), ViewerActivity::class.java).apply {
                        putExtra(ViewerActivity.EXTRA_TASK_ID, item.photo.remoteTaskId)
                        putExtra(ViewerActivity.EXTRA_MODE, ViewerActivity.MODE_PLY)
                    }
                    startActivity(intent)
                }
            },
        )

        binding.recycler.layoutManager = GridLayoutManager(requireContext(), 2)
        binding.recycler.adapter = adapter

        binding.swipeRefresh.setColorSchemeResources(R.color.green_primary)
        binding.swipeRefresh.setOnRefreshListener {
            // The refreshing LiveData observed below is what turns the spinner off again.
            viewModel.forceSync()
        }

        viewModel.items.observe(viewLifecycleOwner) { list ->
            adapter.submitList(list)
            // The empty hint is toggled on every emission, so it disappears as soon as a non-empty
            // list arrives.
            binding.emptyHint.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        }
        // A null value counts as not refreshing.
        viewModel.refreshing.observe(viewLifecycleOwner) { refreshing ->
            binding.swipeRefresh.isRefreshing = refreshing == true
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one after onViewCreated, so returning from the
        // viewer refreshes statuses.
        viewModel.forceSync()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references, because the fragment instance can outlive its view.
        _binding = null
    }

    private fun showAlgoSheet(item: PhotoUiItem) {
        // Callers have already checked the id, so a null here just returns without showing
        // anything.
        val taskId = item.photo.remoteTaskId ?: return
        val sheet = BottomSheetDialog(requireContext())
        val sheetView = layoutInflater.inflate(R.layout.sheet_algos, null)

        sheetView.findViewById<TextView>(R.id.sheet_title).text = getString(R.string.algo_sheet_title)
        sheetView.findViewById<TextView>(R.id.sheet_hint).text = taskId.take(8)

        val algoList = sheetView.findViewById<LinearLayout>(R.id.sheet_algo_list)

        // The content is set now, but the sheet is shown only after the results load, so a failed
        // fetch shows a toast rather than an empty sheet.
        sheet.setContentView(sheetView)

        // 加载算法结果（异步）
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The network call runs on IO, and execution resumes on the main thread for the
                // view updates below.
                val results = withContext(Dispatchers.IO) {
                    ApiClient.fetchTaskResults(taskId)
                }

                // Clears whatever the layout inflated into the list before the fetched rows are
                // added.
                algoList.removeAllViews()
                for (res in results) {
                    val itemView = layoutInflater.inflate(R.layout.item_algo, algoList, false)
                    // An algo key missing from algoNames is shown raw.
                    itemView.findViewById<TextView>(R.id.algo_name).text = algoNames[res.algo] ?: res.algo

                    val statusView = itemView.findViewById<TextView>(R.id.algo_status)
                    // Any other status leaves the status text as inflated and leaves the row
                    // unclickable.
                    when (res.status) {
                        "done" -> {
                            statusView.text = "查看 →"
                            statusView.setTextColor(requireContext().getColor(R.color.green_primary))
                            // 点击打开 3D viewer
                            itemView.setOnClickListener {
                                sheet.dismiss()
                                // For example, task "ab12" with algo "dav2" gives "ab12_dav2.ply"
                                // and the URL "/api/results/ab12_dav2.ply", while trellis gives
                                // "ab12.glb".
                                val composite = if (res.algo == "trellis") "$taskId.glb" else "${taskId}_${res.algo}.ply"
                                val intent = Intent(requireContext(), ViewerActivity::class.java).apply {
                                    putExtra(ViewerActivity.EXTRA_RESULT_URL, "/api/results/$composite")
                                    putExtra(ViewerActivity.EXTRA_TITLE, algoNames[res.algo] ?: res.algo)
                                    putExtra(ViewerActivity.EXTRA_PHOTO_PATH, item.photo.localPath)
                                }
                                startActivity(intent)
                            }
                        }
                        "running" -> {
                            statusView.text = "计算中…"
                            statusView.setTextColor(requireContext().getColor(R.color.text_secondary))
                        }
                        "queued" -> {
                            statusView.text = "排队中"
                            statusView.setTextColor(requireContext().getColor(R.color.text_secondary))
                        }
                        "failed" -> {
                            statusView.text = "失败"
                            statusView.setTextColor(requireContext().getColor(R.color.badge_failed))
                        }
                    }
                    algoList.addView(itemView)
                }

                sheet.show()
            } catch (e: CancellationException) {
                // Leaving the view cancels the fetch; that is no load failure to toast.
                throw e
            } catch (e: Exception) {
                // The message is cut to 40 characters, and a null message is rendered as the text
                // null.
                Toast.makeText(requireContext(), "加载失败: ${e.message?.take(40)}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
