/*
 * Shows a downloaded 3D result in a Filament SurfaceView, either as a glTF binary loaded through
 * gltfio or as a binary little-endian PLY point cloud drawn as POINTS. onCreate binds the views,
 * then setupFilament creates the engine, scene, lights, camera and a UiHelper whose callbacks own
 * the swap chain, and then loadModel reads the intent and launches the coroutine that loads the
 * result. The download helpers compare a HEAD fingerprint against a file cache, resume partial
 * files with Range requests, retry each source with backoff and check the file header before
 * returning. A Choreographer loop in doFrame applies fling inertia and renders each frame, while
 * touch input changes the shared orbit fields (yaw, pitch, radius, target) that applyOrbitCamera
 * turns into a lookAt. The orbit camera stays fixed until initOrbit has run for a loaded GLB asset
 * or point cloud.
 */
package com.garnelor.deepimage.viewer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.MotionEvent
import android.view.PixelCopy
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.filament.Box
import com.google.android.filament.Camera
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.IndexBuffer
import com.google.android.filament.IndirectLight
import com.google.android.filament.LightManager
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.RenderableManager
import com.google.android.filament.Renderer
import com.google.android.filament.Scene
import com.google.android.filament.SwapChain
import com.google.android.filament.VertexBuffer
import com.google.android.filament.Viewport
import com.google.android.filament.android.UiHelper
import com.google.android.filament.gltfio.AssetLoader
import com.google.android.filament.gltfio.FilamentAsset
import com.google.android.filament.gltfio.ResourceLoader
import com.google.android.filament.gltfio.UbershaderProvider
import com.google.android.filament.utils.Utils
import com.garnelor.deepimage.R
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 成品模型的原生 3D 预览（Filament / gltfio），支持 GLB 模型与 PLY 点云。
 */
class ViewerActivity : AppCompatActivity(), Choreographer.FrameCallback {

    /**
     * Intent extra keys, mode strings and fixed camera and gesture tuning values. MODE_PLY and
     * MODE_GLB also serve as file extensions when cache names, URLs and integrity checks are
     * built.
     */
    companion object {
        const val EXTRA_TASK_ID = "task_id"
        const val EXTRA_RESULT_URL = "result_url"
        const val MODE_PLY = "ply"
        const val MODE_GLB = "glb"
        const val EXTRA_PHOTO_PATH = "photo_path"
        const val EXTRA_TITLE = "title"
        const val EXTRA_MODE = "mode"

        /** 镜像下载地址模板 */
        const val MIRROR_CN = "https://203.0.113.10/dl/api/results/%s.glb"

        // ── 手势 / 相机 ──
        private const val ROTATE_SPEED = 0.01F           // 每像素旋转角度(rad)
        /**
         * Scales the world-per-pixel distance in panTarget, so a two-finger drag moves the target
         * 1.4 times the plain screen-to-world distance.
         */
        private const val PAN_SPEED = 1.4F                // 平移系数
        private const val MODEL_SCALE_MIN = 0.3F
        private const val MODEL_SCALE_MAX = 3.0F
        /**
         * Vertical field of view, used both for the projection and in panTarget, so that pan speed
         * tracks the visible height at the current orbit radius.
         */
        private const val FOV_DEGREES = 45.0
        /**
         * Near and far clip distances in world units; zoom is clamped to orbitMaxDist, which stays
         * well inside FAR_PLANE for models of ordinary size.
         */
        private const val NEAR_PLANE = 0.05
        private const val FAR_PLANE = 1000.0
        /**
         * 1.4835 rad is about 85 degrees. Keeping pitch below ±π/2 stops the view direction from
         * becoming parallel to the fixed (0,1,0) up vector that applyOrbitCamera passes to lookAt.
         */
        private const val PITCH_LIMIT = 1.4835F           // 俯仰上限, 避开两极
        /**
         * For example, a half-diagonal of 2 gives an initial eye distance of 5 from the target.
         */
        private const val CAMERA_DIST_FACTOR = 2.5F       // 初始相机距离 = 半径 × 系数
    }

    /**
     * Filament core objects are created in setupFilament. onDestroy checks ::engine.isInitialized
     * before touching them, so the activity can finish before setup completes.
     */
    private lateinit var choreographer: Choreographer
    private lateinit var uiHelper: UiHelper
    private lateinit var engine: Engine
    private lateinit var renderer: Renderer
    private lateinit var scene: Scene
    private lateinit var view: com.google.android.filament.View
    private lateinit var camera: Camera
    /**
     * The gltfio loaders are nullable because loadAssetIntoScene builds a fresh set for each GLB
     * and destroys the previous set only after the new asset has been created.
     */
    private var assetLoader: AssetLoader? = null
    private var resourceLoader: ResourceLoader? = null
    private var materialProvider: UbershaderProvider? = null

    private lateinit var surfaceView: SurfaceView
    internal lateinit var tvLoading: TextView
    private lateinit var ivPhotoRef: ImageView
    private lateinit var ivPhotoFull: ImageView
    private lateinit var tvError: TextView
    private lateinit var errorPanel: View
    private lateinit var btnRetry: View

    /**
     * OkHttp client for HEAD and GET downloads, with an 8 s connect timeout and a 120 s per-read
     * timeout. onDestroy shuts down its dispatcher executor.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * The current GLB asset. It stays null in point-cloud mode and before the first successful
     * load.
     */
    private var asset: FilamentAsset? = null
    /**
     * Set by loadModel on every load or retry. applyModelTransform reads it to choose between the
     * point-cloud entity and the GLB root.
     */
    internal var isPlyMode = false

    // PLY 模式：Filament Material/RenderableManager 原生对象（FilamentAsset 之外独立管理）
    private var plyMaterial: Material? = null
    /**
     * Handles for the point-cloud GPU objects. They are kept so that destroyPlyObjects can release
     * them before a reload or on destroy.
     */
    private var plyMaterialInstance: MaterialInstance? = null
    private var plyVertexBuffer: VertexBuffer? = null
    private var plyIndexBuffer: IndexBuffer? = null
    /**
     * 0 means no point-cloud entity exists; destroyPlyObjects and applyModelTransform both test
     * for this.
     */
    private var plyEntity = 0
    /**
     * Copied from the parsed PointCloud. The center serves as the orbit target and as the pivot in
     * composeTRS, and the radius sets the zoom range.
     */
    private var plyCenter = floatArrayOf(0f, 0f, 0f)       // 点云中心
    private var plyRadius = 1f                                // 点云包围球半径

    // 统一模型变换: GLB 与点云用同一段 TRS 居中+缩放.
    private val modelQuat = floatArrayOf(0f, 0f, 0f, 1f)   // 旋转四元数 xyzw
    /**
     * With the identity quaternion (0,0,0,1) and a scale of 1, composeTRS produces the identity
     * matrix, so the model stays where its file placed it.
     */
    private var modelScale = 1f

    // 轨道相机: target(注视点)+radius+yaw+pitch, 经 lookAt 应用.
    private val orbitTarget = floatArrayOf(0f, 0f, 0f)
    /**
     * The eye sits orbitRadius away from orbitTarget. Pinch zoom clamps the radius to
     * [orbitMinDist, orbitMaxDist], and initOrbit sets both limits from the model size.
     */
    private var orbitRadius = 4f
    private var orbitMinDist = 0.5f           // 最近可缩放距离 (模型尺寸依赖)
    private var orbitMaxDist = 100f           // 最远可缩放距离
    /**
     * Copies of the target and radius taken by initOrbit. resetOrbit restores them on a double
     * tap.
     */
    private val homeTarget = floatArrayOf(0f, 0f, 0f)
    private var homeRadius = 4f
    private var orbitYaw = 0f                 // 水平绕转角 rad
    private var orbitPitch = 0f               // 俯仰 rad, 0=平视
    /**
     * Inertial angular velocity in rad/s, set by trackFlingVelocity and decayed in doFrame. Any
     * new touch-down or second finger clears it.
     */
    private var velYaw = 0f                   // 惯性角速度
    private var velPitch = 0f
    /**
     * Stays false until initOrbit runs, so applyOrbitCamera ignores touches and inertia until a
     * model has framed the camera.
     */
    private var orbitInit = false

    /**
     * Stamped with System.nanoTime on every touch event and compared in doFrame with the
     * Choreographer frame time, which uses the same monotonic clock.
     */
    private var lastGestureNanos = 0L         // 上次触摸时刻
    private var fingerDown = false            // 手指按住时不启动惯性
    /**
     * 0 marks the first frame, for which no dt can be computed and inertia is skipped.
     */
    private var lastFrameNanos = 0L
    /**
     * Null while no native window is attached; doFrame then skips rendering but keeps the frame
     * loop alive.
     */
    private var swapChain: SwapChain? = null

    /**
     * Two-finger gesture state: the last finger spread and midpoint, compared against each move
     * event.
     */
    private var inTwoFingerMode = false
    private var oneFingerLastX = 0f
    private var oneFingerLastY = 0f
    private var twoFingerLastDist = 0f
    private var twoFingerLastX = 0f
    private var twoFingerLastY = 0f

    /**
     * Position and time of the last finger lift, used to detect a double tap on the next
     * ACTION_DOWN.
     */
    private var lastTapUpMillis = 0L
    private var lastTapX = 0f
    private var lastTapY = 0f

    // 拖拽速度估计, 用于松手后的惯性旋转
    private var estVelYaw = 0f
    /**
     * Smoothed per-event rotation in radians; trackFlingVelocity updates it with an exponential
     * moving average.
     */
    private var estVelPitch = 0f

    // viewport 尺寸: 由 UiHelper 回调 onResized 更新
    @Volatile private var viewportWidth = 1
    /**
     * Starts at 1 so that the aspect ratio and the pan scale avoid dividing by zero before
     * UiHelper reports a real size. It is volatile because onResized may not run on the UI thread.
     */
    @Volatile private var viewportHeight = 1

    /**
     * The views must be bound before setupFilament, which attaches UiHelper and the touch listener
     * to surfaceView. setupFilament must finish before loadModel, which changes the renderer clear
     * options.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_viewer)

        surfaceView = findViewById(R.id.surfaceView)
        tvLoading = findViewById(R.id.tvLoading)
        ivPhotoRef = findViewById(R.id.ivPhotoRef)
        ivPhotoFull = findViewById(R.id.ivPhotoFull)
        tvError = findViewById(R.id.tvError)
        errorPanel = findViewById(R.id.errorPanel)
        btnRetry = findViewById(R.id.btnRetry)

        // A retry reruns the whole load, re-reading the intent extras and redoing the mode
        // detection and the thumbnail.
        btnRetry.setOnClickListener { loadModel() }

        setupFilament()
        loadModel()
    }

    /**
     * Teardown order matters. The frame loop stops first so doFrame cannot render with freed
     * objects. The asset goes through its own loader before the loaders are destroyed, and the
     * engine is destroyed only after everything it created.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Clearing the flag also neutralises a frame callback that is already posted, because
        // doFrame checks it before reposting.
        frameCallbackActive = false
        if (::choreographer.isInitialized) choreographer.removeFrameCallback(this)
        asset?.let { assetLoader?.destroyAsset(it) }
        asset = null
        destroyPlyObjects()
        resourceLoader?.destroy()
        assetLoader?.destroy()
        materialProvider?.destroy()

        // Skipped when setupFilament never created the engine; the view, scene and renderer are
        // lateinit and would throw if read.
        if (::engine.isInitialized) {
            swapChain?.let { engine.destroySwapChain(it) }
            engine.destroyCameraComponent(cameraEntity)
            EntityManager.get().destroy(cameraEntity)
            engine.destroyView(view)
            engine.destroyScene(scene)
            engine.destroyRenderer(renderer)
            engine.destroy()
            httpClient.dispatcher.executorService.shutdown()
        }
    }

    /**
     * Entity that carries the camera component. onDestroy removes both the component and the
     * entity.
     */
    private var cameraEntity = 0

    /**
     * Utils.init loads the Filament native libraries and must run before Engine.create. The frame
     * loop starts at the end, once the renderer, view and camera exist.
     */
    private fun setupFilament() {
        Utils.init()
        cameraEntity = EntityManager.get().create()
        engine = Engine.create()

        renderer = engine.createRenderer()
        scene = engine.createScene()
        view = engine.createView()
        camera = engine.createCamera(cameraEntity)
        view.scene = scene
        view.camera = camera

        // The clear color is white by default; loadModel replaces it with a dark color in
        // point-cloud mode.
        renderer.clearOptions = Renderer.ClearOptions().apply {
            clear = true
            clearColor = floatArrayOf(1f, 1f, 1f, 1f)
        }

        // 主光源: 太阳光
        val sunLight = EntityManager.get().create()
        // Main directional sun without shadows. Together with the weaker fill light below, it
        // lights the GLB materials from two sides.
        LightManager.Builder(LightManager.Type.SUN)
            .color(1f, 1f, 1f).intensity(100_000f)
            .direction(0.5f, -1.0f, -0.5f).castShadows(false).build(engine, sunLight)
        scene.addEntity(sunLight)
        // 补光: 另一方向的方向光
        val fillLight = EntityManager.get().create()
        LightManager.Builder(LightManager.Type.DIRECTIONAL)
            .color(0.9f, 0.95f, 0.9f).intensity(20_000f)
            .direction(-0.5f, -0.6f, 0.4f).build(engine, fillLight)
        scene.addEntity(fillLight)

        // A single spherical-harmonics band gives a constant ambient term, so faces turned away
        // from both lights are not black.
        val indirectLight = IndirectLight.Builder()
            .irradiance(1, floatArrayOf(16000f, 16000f, 16000f))
            .build(engine)
        scene.indirectLight = indirectLight

        // The callbacks own the swap chain's lifetime. One is created per native window, replaced
        // when the window changes and dropped on detach, and doFrame only ever renders into
        // whichever exists.
        uiHelper = UiHelper(UiHelper.ContextErrorPolicy.DONT_CHECK).apply {
            setRenderCallback(object : UiHelper.RendererCallback {
                override fun onNativeWindowChanged(surface: Surface) {
                    beacon("native-window-changed")
                    // The old swap chain is destroyed before a new one is created for the new
                    // surface, and the failure counters are reset so the stuck-frame beacon can
                    // fire again for the new chain.
                    swapChain?.let { engine.destroySwapChain(it) }
                    swapChain = engine.createSwapChain(surface)
                    // 新 swapChain 创建后重置诊断计数
                    beginFrameFailCount = 0; beginFrameFailReported = false
                }

                override fun onDetachedFromSurface() {
                    beacon("surface-detached")
                    swapChain?.let { engine.destroySwapChain(it) }
                    swapChain = null
                }

                override fun onResized(width: Int, height: Int) {
                    beacon("resized $width$height")
                    // Zero sizes are ignored because they would give a zero viewport and an
                    // infinite or NaN aspect ratio in updateCameraProjection.
                    if (width > 0 && height > 0) {
                        viewportWidth = width; viewportHeight = height
                        view.viewport = Viewport(0, 0, width, height)
                        updateCameraProjection()
                    }
                }
            })
            attachTo(surfaceView)
        }

        surfaceView.setOnTouchListener { _, event -> handleTouch(event) }

        // Starts the frame loop; each doFrame reposts itself while frameCallbackActive is true.
        choreographer = Choreographer.getInstance()
        frameCallbackActive = true
        choreographer.postFrameCallback(this)
    }

    @Volatile private var frameCallbackActive = false

    /**
     * Reposting comes first so the loop continues even when this frame returns early for lack of a
     * swap chain. dt is clamped to [1/120, 0.1] s. At 60 Hz a 16.7 ms delta passes unchanged,
     * while a 2 s pause counts as only 0.1 s, so inertia cannot jump.
     */
    override fun doFrame(frameTimeNanos: Long) {
        if (!frameCallbackActive) return
        choreographer.postFrameCallback(this)
        // 惯性衰减: 用户松手后按估计速度继续旋转, 速度指数衰减
        if (lastFrameNanos > 0L) {
            // Inertia starts only after the finger is lifted, 60 ms have passed since the last
            // touch event, and some velocity is above 1e-4 rad/s.
            val dt = ((frameTimeNanos - lastFrameNanos) / 1_000_000_000.0).toFloat().coerceIn(1f / 120f, 0.1f)
            if (!fingerDown && frameTimeNanos - lastGestureNanos > 60_000_000L &&   // 松手且距上次触摸 60ms 后才启动惯性
                (Math.abs(velYaw) > 1e-4f || Math.abs(velPitch) > 1e-4f)) {
                orbitYaw += velYaw * dt
                orbitPitch = (orbitPitch + velPitch * dt).coerceIn(-PITCH_LIMIT, PITCH_LIMIT)
                // exp(-3·dt) is about 0.951 per frame at 60 Hz, so the velocity falls to about 5%
                // (e^-3) after one second.
                val decay = Math.exp(-3.0 * dt).toFloat()         // 惯性减速系数
                velYaw *= decay; velPitch *= decay
                applyOrbitCamera()
            }
        }
        lastFrameNanos = frameTimeNanos
        val sc = swapChain ?: return
        // beginFrame 返回 false 时跳过本帧, 不调 render / endFrame
        if (renderer.beginFrame(sc, frameTimeNanos)) {
            // A successful beginFrame resets the consecutive-failure count. render and endFrame
            // run only inside this branch, as beginFrame's contract requires.
            onBeginFrameSuccess()
            renderer.render(view)
            renderer.endFrame()
        } else {
            beginFrameFailCount++
            // 连续失败超过 90 帧时上报一次诊断
            if (beginFrameFailCount > 90 && !beginFrameFailReported) {
                // Only failures after more than 90 consecutive failed frames are reported, about
                // 1.5 s at 60 Hz. The flag limits this to one beacon per swap chain, because only
                // a new swap chain clears it.
                beginFrameFailReported = true
                beacon("beginFrame-stuck fails=${beginFrameFailCount} viewport=${viewportWidth}${viewportHeight} swapChain-null=${swapChain == null}")
            }
        }
    }
    private var beginFrameFailCount = 0
    private var beginFrameFailReported = false

    /**
     * For example, a 1080×2340 viewport gives an aspect of about 0.46. The 45° vertical field of
     * view is kept, so a portrait screen shows a narrow horizontal slice.
     */
    private fun updateCameraProjection() {
        val aspect = viewportWidth.toDouble() / viewportHeight.toDouble()
        camera.setProjection(FOV_DEGREES, aspect, NEAR_PLANE, FAR_PLANE, Camera.Fov.VERTICAL)
    }

    private fun loadModel() {
        val taskId = intent.getStringExtra(EXTRA_TASK_ID)
        val resultUrl = intent.getStringExtra(EXTRA_RESULT_URL)
        // taskId 与 resultUrl 有一个即可
        if (taskId.isNullOrBlank() && resultUrl.isNullOrBlank()) {
            // With neither a task id nor a URL there is nothing to fetch, so the error panel is
            // shown and no coroutine starts.
            showError(""); return
        }
        // 按 resultUrl 后缀或 intent 中的模式判定点云
        isPlyMode = (resultUrl ?: "").endsWith(".$MODE_PLY")
            || (resultUrl == null && intent.getStringExtra(EXTRA_MODE) == MODE_PLY)

        // 原始照片缩略图, 点击查看大图
        val photoPath = intent.getStringExtra(EXTRA_PHOTO_PATH)
        // The thumbnail is decoded at 1/8 resolution, so a 4000×3000 photo becomes 500×375. The
        // same downsampled bitmap is reused for the full-screen view.
        if (!photoPath.isNullOrBlank()) {
            val file = File(photoPath)
            if (file.exists()) {
                try {
                    val opts = BitmapFactory.Options().apply { inSampleSize = 8 }
                    BitmapFactory.decodeFile(photoPath, opts)?.let { bmp ->
                        ivPhotoRef.setImageBitmap(bmp)
                        ivPhotoRef.visibility = View.VISIBLE
                        ivPhotoRef.setOnClickListener {
                            ivPhotoFull.setImageBitmap(bmp); ivPhotoFull.visibility = View.VISIBLE
                        }
                        ivPhotoFull.setOnClickListener { ivPhotoFull.visibility = View.GONE }
                    }
                } catch (_: Exception) { }
            }
        }

        // Point-cloud mode applies when the result URL ends in ".ply", or when there is no URL at
        // all and EXTRA_MODE is "ply". A ".glb" URL therefore wins over the mode extra.
        if (isPlyMode) {
            // 点云模式: 深色背景 + 浅色加载文字
            renderer.clearOptions = Renderer.ClearOptions().apply {
                clear = true
                clearColor = floatArrayOf(0.055f, 0.071f, 0.11f, 1f)
            }
            // Light text color for contrast against the dark point-cloud background.
            tvLoading.setTextColor(0xFFF3F4F6.toInt())
        }
        // The coroutine below receives a blank URL as null and a missing task id as an empty
        // string.
        showLoading(true)
        // 下载、解析与载入由 loadModel(resultPath, taskId) 扩展完成
        lifecycleScope.launch { loadModel(resultUrl.takeUnless { it.isNullOrBlank() }, taskId.orEmpty()) }
    }

    // ── 镜像偏好 & URL 拼合
    /** 下载来源偏好 (settings/dl_source), 决定各下载源的顺序 */
    private fun mirrorPreference(): String =
        getSharedPreferences("settings", MODE_PRIVATE).getString("dl_source", "auto") ?: "auto"

    /**
     * Builds the server path "/api/results/<taskId>.<ext>" and expands it into the ordered source
     * list.
     */
    private fun mirrorUrls(taskId: String, ext: String): List<String> =
        mirrorUrlsForPath("/api/results/" + taskId + "." + ext)

    /**
     * The preference "cn" yields only the mirror and "sg" only the primary host. Any other value,
     * including the default "auto", tries the mirror first and then the primary. The mirror base
     * is read from the mirror_base preference.
     */
    private fun mirrorUrlsForPath(path: String): List<String> {
        // Primary source URL for the given path.
        val official = "https://models.example" + path
        val mirror = getSharedPreferences("settings", MODE_PRIVATE)
            .getString("mirror_base", "https://203.0.113.10/dl") + path
        return when (mirrorPreference()) {
            "cn" -> listOf(mirror)
            "sg" -> listOf(official)
            else -> listOf(mirror, official)
        }
    }

    /**
     * Labels a URL by substring for the beacon messages only; the result does not affect which URL
     * is downloaded.
     */
    private fun regionOf(u: String): String =
        if (u.contains("/dl/")) ""
        else if (u.contains("models.example")) "" else "?"

    /** 下载任务结果（缓存 + 续传 + 校验） */
    internal fun downloadGlb(taskId: String, onProgress: (Int, String?) -> Unit): File =
        downloadResult(taskId, MODE_GLB, onProgress)

    /**
     * 按服务端路径下载（文件级缓存 + HTTP Range 断点续传）。
     * 先 HEAD 取 ETag+总长与缓存比对, 变化则作废缓存; 长度一致且校验通过直接用缓存。
     */
    internal fun downloadByPath(path: String, ext: String, onProgress: (Int, String?) -> Unit): File {
        // The cache file is named from the last path segment, so two paths that end in the same
        // filename share one cache file.
        val filename = path.substringAfterLast('/')
        val urls = mirrorUrlsForPath(path)
        val cacheFile = File(cacheDir, "model_" + filename)
        onProgress(-1, null)   // 先显示连接中 (进度未知)
        // 1. HEAD 取 ETag+总长, 做缓存一致性检查
        try {
            // Only the first source in the list is probed with HEAD; its fingerprint is then
            // assumed valid for every source.
            val primaryUrl = urls.first()
            val head = httpClient.newCall(
                Request.Builder().url(primaryUrl).head().build()
            ).execute()
            // The fingerprint is "ETag|Content-Length". For example, ETag abc with length 5000
            // gives "abc|5000", and headLenFromEtagTag later extracts 5000 from it.
            val etag = (head.header("ETag") ?: "") + "|" + (head.header("Content-Length") ?: "")
            head.close()
            val etagFile = File(cacheDir, "model_" + filename + ".etag")
            // A changed fingerprint deletes the cached file, so the next GET starts from byte 0
            // instead of resuming stale data. The new fingerprint is stored at once.
            if (etag.isNotBlank() && etag != readTextOrNull(etagFile)) {
                cacheFile.delete(); etagFile.delete(); etagFile.writeText(etag)
            } else {
                val headLen = headLenFromEtagTag(etag)
                // 本地长度 == HEAD 长度, 校验通过即直接用缓存
                if (headLen in 1..Int.MAX_VALUE && cacheFile.exists() && cacheFile.length() == headLen) {
                    // The cache is used only when the server length matches exactly and the header
                    // check passes. Otherwise the code falls through and downloads, resuming from
                    // whatever partial file remains.
                    if (runCatching { verifyIntact(cacheFile, ext) }.isSuccess) {
                        beacon("cache-hit-complete skip-download")
                        return cacheFile
                    }
                }
            }
        } catch (_: Exception) { /* HEAD 失败照常 GET, 不阻断 */ }
        // 2. 逐源下载: 每源最多 5 次, 指数退避, 下载后校验完整性
        var lastErr: IOException? = null
        // Each source gets up to 5 attempts, with 1, 2, 4 and 8 s waits between them. The partial
        // file is kept between attempts so the next try resumes with a Range request.
        for (url in urls) {
            for (attempt in 1..5) {
                try {
                    beacon("download-start via ${regionOf(url)} attempt#$attempt")
                    downloadOnce(url, cacheFile, onProgress, attempt, ext)
                    if (cacheFile.length() < 12) throw IOException("")
                    verifyIntact(cacheFile, ext)
                    return cacheFile
                } catch (e: IOException) {
                    lastErr = e
                    beacon("attempt-fail#$attempt ${regionOf(url)} ${e.message.orEmpty().take(60)}")
                    if (attempt < 5) backoffWait(attempt)
                }
            }
        }
        // Reached only after every source has failed; the last IOException is rethrown to the
        // caller.
        throw lastErr ?: IOException("")
    }

    /**
     * 1000 shl (attempt−1) doubles the wait on each attempt; attempt 3 sleeps 4000 ms. An
     * interrupt ends the sleep early and restores the thread's interrupt flag.
     */
    private fun backoffWait(attempt: Int) {
        try { Thread.sleep(1_000L shl (attempt - 1)) }
        catch (_: InterruptedException) { Thread.currentThread().interrupt() }
    }

    /**
     * Same cache and retry scheme as downloadByPath, but keyed as model_<taskId>.<ext>. It also
     * deletes a cache file that is longer than the server's length, and it logs when a source is
     * exhausted.
     */
    internal fun downloadResult(taskId: String, ext: String, onProgress: (Int, String?) -> Unit): File {
        val urls = mirrorUrls(taskId, ext)
        val cacheFile = File(cacheDir, "model_${taskId}.$ext")
        onProgress(-1, null)   // 先显示连接中 (进度未知)
        // 1. 先 HEAD 取 ETag+总长, 与缓存的指纹比对: 变化则作废缓存重下。
        //    网络不可达则跳过照常下载(不阻断)。
        try {
            // A failed HEAD, from network, DNS or TLS errors, lands in the catch below and does
            // not block the GET attempts.
            val primaryUrl = urls.first()
            val head = httpClient.newCall(
                Request.Builder().url(primaryUrl).head().build()
            ).execute()
            val etag = (head.header("ETag") ?: "") + "|" + (head.header("Content-Length") ?: "")
            head.close()
            val etagFile = File(cacheDir, "model_${taskId}.$ext.etag")
            if (etag.isNotBlank() && etag != readTextOrNull(etagFile)) {
                cacheFile.delete(); etagFile.delete(); etagFile.writeText(etag)
                beacon("cache-invalidated etag-changed")
            } else {
                val headLen = headLenFromEtagTag(etag)
                // 本地文件比 HEAD 长度长 → 缓存损坏, 删除重下
                if (headLen in 1..Int.MAX_VALUE && cacheFile.exists() && cacheFile.length() > headLen) {
                    // A local file longer than the server's copy cannot be resumed, because
                    // appending would only add bytes past the real end. It is deleted so that the
                    // download restarts from zero.
                    cacheFile.delete()
                    beacon("cache-truncated local>$headLen")
                }
                // 本地长度 == HEAD 长度, 校验通过即直接用缓存
                if (headLen in 1..Int.MAX_VALUE && cacheFile.exists() && cacheFile.length() == headLen) {
                    // A cache hit returns without any GET, so a complete earlier download is
                    // reused across sessions.
                    if (runCatching { verifyIntact(cacheFile, ext) }.isSuccess) { beacon("cache-hit-complete skip-download"); return cacheFile }
                }
            }
        } catch (_: Exception) { /* HEAD 失败照常 GET, 不阻断 */ }
        // The sleep runs after every failed attempt, the fifth included, so a source that fails
        // all five times takes about 31 s of waiting before the next source.
        var lastErr: IOException? = null
        // 下载完成后校验文件头, 不通过按失败重试
        for (url in urls) {
          for (attempt in 1..5) {
            try {
                beacon("download-start via ${regionOf(url)} attempt#$attempt")
                downloadOnce(url, cacheFile, onProgress, attempt, ext)
                if (cacheFile.length() < 12) throw IOException("")     // 产物过小视为失败
                verifyIntact(cacheFile, ext)
                beacon("download-ok via ${regionOf(url)}")
                return cacheFile
            }
            catch (e: IOException) { lastErr = e
                val backoffMs = 1_000L shl (attempt - 1)   // 1s,2s,4s,8s,16s
                beacon("attempt-fail via ${regionOf(url)} #$attempt: ${e.message.orEmpty().take(80)}")
                try { Thread.sleep(backoffMs) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
                if (attempt == 5) beacon("mirror-exhausted ${regionOf(url)}")
            }
          }
        }
        throw lastErr ?: IOException("")
    }

    /**
     * 单次下载（支持 HTTP Range 续传）。onProgress(percent, speed)：percent=-1=未知进度；
     * 0..100=确定进度；speed 为自开始以来的平均速率，开始 0.3s 后才给，其余 null。
     */
    private fun downloadOnce(url: String, target: File, onProgress: (Int, String?) -> Unit, attempt: Int, ext: String = "") {
        // Resuming starts from the existing file length. For example, a 2000-byte partial file
        // sends "Range: bytes=2000-".
        val resume = if (target.exists()) target.length() else 0L
        // 已有部分文件时带 Range 续传（200=整份、206=部分）
        val req = Request.Builder().url(url).get().apply {
            if (resume > 0) header("Range", "bytes=$resume-")
        }.build()
        val resp = httpClient.newCall(req).execute()
        resp.use {
            val code = resp.code
            // 416: 续传位置超出文件, 多半已下完; 校验通过则直接用缓存, 否则删除重下
            if (code == 416 && resume > 0) {
                // The server returned 416 for a Range request, which usually means the file is
                // already complete. If the header check passes, the file is kept; otherwise it is
                // deleted and fetched whole by a recursive call.
                resp.close()
                if (runCatching { verifyIntact(target, ext) }.isSuccess) { beacon("range-416-but-complete serve-cache"); return }
                target.delete(); beacon("range-416-recovered"); downloadOnce(url, target, onProgress, attempt); return
            }
            // A 200 reply to a Range request carries the whole file from byte 0. The partial file
            // is deleted and the call restarts without a Range header, so the bytes are not
            // appended after stale data.
            if (code == 200 && resume > 0) { resp.close(); target.delete(); downloadOnce(url, target, onProgress, attempt); return }
            if (code != 200 && code != 206) throw IOException("HTTP $code")
            val body = resp.body ?: throw IOException("")
            // 206 时 contentLength 只是剩余部分, 需加上已有的 resume
            val total = when {
                // For a 206 reply, the body holds only the remainder. For example, 3000 remaining
                // bytes with resume 2000 gives a total of 5000. An unknown length gives −1 and
                // indeterminate progress.
                code == 206 -> body.contentLength().let { if (it <= 0) -1L else it + resume }
                else -> body.contentLength().takeIf { it > 0 } ?: -1L
            }
            var downloaded = resume
            val startTime = System.nanoTime()
            var lastRead = startTime                    // 上次读到数据的时间 (用于静默超时)
            val buf = ByteArray(16 * 1024)
            body.byteStream().use { input ->
                RandomAccessFile(target, "rw").use { raf ->
                    raf.seek(resume)
                    // The file is opened "rw", which does not truncate, and then seeks to resume,
                    // so new bytes land right after the existing data.
                    var read: Int
                    while (input.read(buf).also { read = it } >= 0) {
                        raf.write(buf, 0, read)
                        downloaded += read
                        val nowT = System.nanoTime()
                        val percent = if (total > 0) (100 * downloaded / total).toInt().coerceIn(0, 100) else -1
                        val elapsed = (nowT - startTime) / 1_000_000_000.0 + 0.001
                        var speed: String? = null
                        if (elapsed > 0.3) {
                            val bytesPerSec = (downloaded - resume) / elapsed     // 平均速率 B/s
                            speed = if (bytesPerSec >= 1024.0 * 1024) String.format("", bytesPerSec / (1024.0 * 1024))
                                else String.format("", (bytesPerSec / 1024).toInt())
                        }
                        onProgress(percent, speed)
                        // 静默超时 20s
                        if (nowT - lastRead > 20_000_000_000L) throw IOException("")
                        // The stall check measures time since the last non-empty read, and it runs
                        // only when a read returns. A read that blocks forever is bounded by the
                        // client's 120 s read timeout instead.
                        if (read > 0) lastRead = nowT
                    }
                }
            }
        }
    }

    /**
     * 把 GLB 的 JSON 段里所有材质的 metallicFactor 改为 0。
     * 在 ByteBuffer 里重组 GLB: 头(12) / JSON chunk 头(8) / JSON / BIN chunk。
     * 没有大于 0.05 的 metallicFactor 且没有 pbrMetallicRoughness 时不改, 直接 reset 跳过。
     */
    internal fun patchMetallicIfNeeded(glb: ByteBuffer) {
        // The buffer is marked at its current position so every early exit can reset it unchanged.
        // The header fields are read with absolute getInt, which uses the buffer's own byte order,
        // so the buffer must be little-endian for the magic and type to match.
        try {
            // GLB 总头 12 字节: magic(4) + version(4) + length(4)
            // chunk0 头 8 字节: jsonLen(4) + type(4 = JSON)
            glb.mark()
            // Under 20 bytes there is no room for the file header plus the first chunk header, so
            // the buffer is left untouched.
            if (glb.remaining() < 20) { glb.reset(); return }
            val magic = glb.getInt(0)
            if (magic != 0x46546C67) { glb.reset(); return }   // "glTF" 魔数
            val jsonLen = glb.getInt(12)
            val jsonType = glb.getInt(16)
            if (jsonType != 0x4E4F534A) { glb.reset(); return }  // 非 "JSON" 段
            // 读 JSON 段(位置 20 起 jsonLen 字节)
            val jsonBytes = ByteArray(jsonLen)
            // The JSON chunk is copied from offset 20 for jsonLen bytes. A jsonLen larger than the
            // buffer throws, and the catch below reports it.
            glb.position(20); glb.get(jsonBytes)
            var json = String(jsonBytes, Charsets.UTF_8)
            val metallicFactorRegex = Regex("\\\"metallicFactor\\\"\\s*:\\s*([0-9.eE+-]+)")
            val matchFound = metallicFactorRegex.containsMatchIn(json)
            if (matchFound) {
                // 所有 metallicFactor 都不大于 0.05 时无需修改
                var hasMetallic = false
                // The patch is skipped when every metallicFactor is at most 0.05. Values of 0.0
                // and 0.02 leave the file as it is, while a single 0.5 causes all materials to be
                // rewritten.
                for (m in metallicFactorRegex.findAll(json)) {
                    val v = m.groupValues[1].toFloatOrNull() ?: 0f
                    if (v > 0.05f) { hasMetallic = true; break }
                }
                if (!hasMetallic) { glb.reset(); return }
            }
            // 未写 metallicFactor 但有 pbrMetallicRoughness 时(默认值 1)同样需要修改
            if (!matchFound && !json.contains("\"pbrMetallicRoughness\"")) { glb.reset(); return }
            // 各材质的 pbrMetallicRoughness.metallicFactor 置 0.0
            val gltf = org.json.JSONObject(json)
            // Only materials that have a pbrMetallicRoughness object get a metallicFactor of 0;
            // materials without one are skipped.
            val mats = gltf.optJSONArray("materials")
            if (mats != null) {
                for (mi in 0 until mats.length()) {
                    val mat = mats.optJSONObject(mi) ?: continue
                    val pbr = mat.optJSONObject("pbrMetallicRoughness") ?: continue
                    pbr.put("metallicFactor", 0.0)
                }
            }
            json = gltf.toString()
            val newJsonBytes = json.toByteArray(Charsets.UTF_8)
            // JSON 段按 4 字节对齐补零
            val newJsonLen = newJsonBytes.size
            // Pads the JSON to a multiple of 4 bytes; for example, 1001 bytes get 3 padding bytes
            // for a total of 1004.
            val padding = (4 - newJsonLen % 4) % 4
            val paddedJson = ByteArray(newJsonLen + padding)
            System.arraycopy(newJsonBytes, 0, paddedJson, 0, newJsonLen)
            // 原 BIN 段(含其 chunk 头): JSON 段之后到末尾
            val jsonChunkEnd = 20 + jsonLen
            val binLen = glb.limit() - jsonChunkEnd
            val binBytes = ByteArray(binLen)
            glb.position(jsonChunkEnd); glb.get(binBytes)
            // 重组新 GLB buffer
            val totalSize = 20 + paddedJson.size + binLen
            val out = ByteBuffer.allocateDirect(totalSize).order(ByteOrder.LITTLE_ENDIAN)
            out.putInt(0x46546C67)            // magic
            out.putInt( 2)                    // version
            out.putInt(totalSize)             // total
            out.putInt(paddedJson.size)       // chunk0 长
            out.putInt(0x4E4F534A)            // "JSON"
            out.put(paddedJson)
            out.put(binBytes)
            // 写回原 buffer
            out.flip()                                  // limit=totalSize, position=0
            // 原 buffer 容量不足时放弃改写
            glb.clear(); if (glb.capacity() >= totalSize) { glb.put(out).flip(); } else { beacon("patch-metallic-overflow:$totalSize>${glb.capacity()}" ); glb.reset() }
            // When the new content fits, the buffer is overwritten and flipped, so it reads from 0
            // to totalSize; old bytes beyond the new limit are ignored.
            reportBeaconAsync("patch-metallic-applied")
        } catch (e: Exception) {
            // 失败只上报, 不向上抛
            try { beacon("patch-metallic-fail:${e.message ?: "?"}") } catch (_: Exception) {}
        }
    }

    /**
     * 诊断截图: 3s 后用 PixelCopy 截取 surfaceView 内容并上传, 仅执行一次。
     */
    internal fun scheduleDiagnosticShot() {
        // The flag makes the diagnostic screenshot fire at most once per activity instance,
        // however many loads occur.
        if (diagShotDone) return
        diagShotDone = true
        surfaceView.postDelayed({
            try {
                val bmp = Bitmap.createBitmap(
                    surfaceView.width.coerceAtLeast(1),
                    surfaceView.height.coerceAtLeast(1),
                    Bitmap.Config.ARGB_8888
                )
                val done = CountDownLatch(1)
                var copyOk = false
                // The PixelCopy callback is posted to the main looper, so the latch wait runs on a
                // separate thread; blocking the main thread would stop the callback from ever
                // arriving.
                PixelCopy.request(surfaceView, bmp, { result ->
                    copyOk = (result == PixelCopy.SUCCESS)
                    done.countDown()
                }, Handler(Looper.getMainLooper()))
                // PixelCopy 回调在主线程, 等待与上传放到后台线程
                Thread {
                    // Waits at most 5 s. On timeout copyOk stays false and only a failure beacon
                    // is sent.
                    done.await(5, TimeUnit.SECONDS)
                    if (copyOk) uploadShot(bmp) else beacon("shot-pixelcopy-fail")
                }.start()
            } catch (e: Exception) {
                beacon("shot-fail: ${(e.message ?: "?").take(80)}")
            }
        }, 3000L)
    }

    /** 缩小到边长 ≤512 + JPEG 70%, 以 tag=viewer 上传。 */
    private fun uploadShot(src: Bitmap) {
        // The longer side is scaled to at most 512 px; for example, 1080×2340 scales by about
        // 0.219 to 236×512. Both bitmaps are recycled after JPEG compression at quality 70, so the
        // source must not be used by the caller afterwards.
        try {
            val w = src.width; val h = src.height
            val maxSide = 512
            val scale = minOf(1f, maxSide.toFloat() / maxOf(w, h))
            val scaled = if (scale < 1f) Bitmap.createScaledBitmap(
                src, (w * scale).toInt().coerceAtLeast(1),
                (h * scale).toInt().coerceAtLeast(1), true) else src
            val baos = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 70, baos)
            if (scaled !== src) scaled.recycle()
            src.recycle()
            val data = baos.toByteArray()
            val url = "https://models.example" + "/api/screenshot?tag=viewer"
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 20000
            conn.readTimeout = 60000
            conn.setRequestProperty("Content-Type", "image/jpeg")
            conn.outputStream.use { it.write(data) }
            val code = conn.responseCode
            if (code == 200) beacon("shot-uploaded ${data.size}") else beacon("shot-upload-http-$code")
            conn.disconnect()
        } catch (e: Exception) {
            beacon("shot-upload-fail: ${(e.message ?: "?").take(80)}")
        }
    }

    private var diagShotDone = false

    /**
     * 诊断信标: 在后台守护线程里 GET /api/beacon?m=<消息>, 失败忽略, 不阻塞主线程。
     */
    private fun beacon(msg: String) {
        // Starts a new daemon thread for each message, so a slow network never blocks the caller
        // or keeps the process alive. The message is cut to 300 characters and URL-encoded, and
        // opening the input stream sends the GET.
        try {
            Thread {
                try {
                    val enc = java.net.URLEncoder.encode(msg.take(300), "UTF-8")
                    val url = URL("https://models.example" + "/api/beacon?m=" + enc)
                    val conn = url.openConnection() as HttpURLConnection
                    conn.connectTimeout = 5000; conn.readTimeout = 5000
                    conn.inputStream.close()
                } catch (_: Exception) { /* best effort */ }
            }.apply { isDaemon = true }.start()
        } catch (_: Exception) { /* no thread, no op */ }
    }

    /**
     * Forwards to beacon; the message is sent on beacon's background thread.
     */
    private fun reportBeaconAsync(msg: String) { beacon(msg) }

    /**
     * Returns null for a missing or unreadable file, so a fresh cache never matches any server
     * fingerprint.
     */
    private fun readTextOrNull(f: File): String? =
        try { if (f.exists()) f.readText() else null } catch (_: Exception) { null }

    /**
     * 缓存完整性校验: 点云查 PLY 头部与数据长度是否足够, 其余按 GLB 头校验。
     */
    private fun verifyIntact(f: File, ext: String) {
        // PLY check: it reads up to the first 1024 bytes, as parsePly does, and requires "ply", an
        // "end_header" line and a vertex count above 0. The file must be at least the data start
        // plus 15 bytes per point; for example, a 200-byte header with 1000 points needs 15,200
        // bytes.
        if (ext == MODE_PLY) {
            RandomAccessFile(f, "r").use { raf ->
                if (raf.length() < 20) throw IOException("${raf.length()}")
                val hdr = ByteArray(1024)   // 与 parsePly 读取的头部长度一致
                val n = raf.read(hdr)
                val s = String(hdr, 0, n, Charsets.US_ASCII)
                if (!s.trimStart().startsWith("ply")) throw IOException("")
                val endIdx = s.indexOf("end_header")
                if (endIdx < 0) throw IOException("")
                val cnt = Regex("element\\s+vertex\\s+(\\d+)").find(s)?.groupValues?.get(1)?.toLong() ?: -1L
                if (cnt <= 0) throw IOException("$cnt")
                val dataStart = s.indexOf("\n", endIdx) + 1L
                val need = dataStart + cnt * 15    // pos(12)+color(3) 每点 15 字节
                if (raf.length() < need) throw IOException("${raf.length()}<$need")
            }
        } else {
            verifyGlbIntact(f)
        }
    }

    /** 查 GLB 头: 至少 20 字节、魔数、偏移 12 处的长度不超过文件长度 */
    private fun verifyGlbIntact(f: File) {
        // Non-I/O exceptions are rewrapped as IOException so that the retry loops, which catch
        // only IOException, treat every check failure as a failed attempt.
        try {
            RandomAccessFile(f, "r").use { raf ->
                if (raf.length() < 20) throw IOException("${raf.length()}")
                val magic = ByteArray(4); raf.readFully(magic)
                if (!magic.contentEquals("glTF".toByteArray(Charsets.UTF_8))) throw IOException("")
                raf.seek(12)   // chunk0 长度位于偏移 12
                // readInt is big-endian, and reverseBytes turns the value back into the
                // little-endian field stored at offset 12.
                val tot = Integer.reverseBytes(raf.readInt()).toLong()
                if (tot > raf.length()) throw IOException("$tot${raf.length()}")
            }
        } catch (e: IOException) { throw e }
        catch (e: Exception) { throw IOException("${e.message}") }
    }

    /** 从 "ETag|Content-Length" 指纹中取出长度, 无则 -1 */
    private fun headLenFromEtagTag(tag: String): Long =
        tag.substringAfterLast('|', "").toLongOrNull() ?: -1L

    /** 把 GLB 加载进场景, 替换旧 asset 与加载器, 相机按包围盒自动取景。 */
    internal fun loadAssetIntoScene(glb: ByteBuffer) {
        // The previous asset is destroyed through its own loader before any new loader exists. If
        // createAsset fails, the new provider and loaders are destroyed and the old loaders are
        // kept.
        asset?.let { assetLoader?.destroyAsset(it) }
        asset = null
        val provider = UbershaderProvider(engine)
        val loader = AssetLoader(engine, provider, EntityManager.get())
        val resLoader = ResourceLoader(engine)
        val a = loader.createAsset(glb)
            ?: run { resLoader.destroy(); loader.destroy(); provider.destroy(); throw IllegalStateException("") }
        // Resources are loaded before releaseSourceData, which frees gltfio's reference to the
        // source data. The old loaders are swapped out only after the new asset is ready.
        resLoader.loadResources(a)
        a.releaseSourceData()
        materialProvider?.destroy(); resourceLoader?.destroy(); assetLoader?.destroy()
        materialProvider = provider; assetLoader = loader; resourceLoader = resLoader; asset = a
        scene.addEntities(a.entities)
        fitCameraToAsset(a)
        // 诊断: 上报 entity 数与包围盒
        val bound = a.boundingBox
        val count = a.entities.size
        val boxStr = bound.center.joinToString(transform = BoxCenterFormatter)
        val halfStr = bound.halfExtent.joinToString(transform = BoxHalfExtentFormatter)
        beacon("asset-loaded entities=$count box=$boxStr half=$halfStr")
    }

    /**
     * 按资源包围盒初始化轨道相机: target=包围盒中心, 初始距离=半对角线×CAMERA_DIST_FACTOR,
     *   可缩放范围见 initOrbit。
     */
    private fun fitCameraToAsset(a: FilamentAsset) {
        // diag is the length of the box's half-diagonal, with a floor of 0.001 so empty boxes
        // still produce a usable zoom range. For half extents (1,1,1), diag is √3 ≈ 1.73, giving
        // an initial distance of about 4.33.
        val box = a.boundingBox
        val c = box.center
        val h = box.halfExtent
        val diag = Math.hypot(Math.hypot(h[0].toDouble(), h[1].toDouble()), h[2].toDouble()).coerceAtLeast(0.001)
        // 初始相机距离 = 半对角线 × CAMERA_DIST_FACTOR, 至少比半径远 0.05
        val dist = (diag * CAMERA_DIST_FACTOR).coerceAtLeast(diag + 0.05)
        // The initial distance is 2.5 × diag, but never closer than diag + 0.05, so the eye always
        // starts outside the bounding sphere.
        initOrbit(c[0].toDouble(), c[1].toDouble(), c[2].toDouble(), dist, diag)
        // Fixed exposure (aperture f/16, shutter 1/125 s, ISO 100), matched to the light
        // intensities set in setupFilament.
        camera.setExposure(16.0f, 1f / 125f, 100f)
    }

    /** 轨道相机初始化(点云/模型共用): 注视点、初始距离、可缩放范围, 并记为回正位置。 */
    private fun initOrbit(cx: Double, cy: Double, cz: Double, dist: Double, diag: Double) {
        // Continuing the √3 example, orbitMinDist becomes about 2.08 and orbitMaxDist about 20.8.
        orbitTarget[0] = cx.toFloat(); orbitTarget[1] = cy.toFloat(); orbitTarget[2] = cz.toFloat()
        orbitRadius = dist.toFloat()
        // 可缩放距离范围: 最近=半径×1.2, 最远=半径×12(至少为最近的 4 倍)
        orbitMinDist = (diag * 1.2).coerceAtLeast(0.05).toFloat()
        // The 4× floor matters only for tiny models. With diag 0.001, the minimum is raised to
        // 0.05 and the maximum becomes 0.2 instead of 0.012.
        orbitMaxDist = (diag * 12).coerceAtLeast(orbitMinDist * 4.0).toFloat()
        // Stores this framing as the home view for resetOrbit.
        homeTarget[0] = orbitTarget[0]; homeTarget[1] = orbitTarget[1]; homeTarget[2] = orbitTarget[2]
        homeRadius = orbitRadius
        // 默认视角: 略微俯视
        orbitYaw = 0f; orbitPitch = 0.35f; velYaw = 0f; velPitch = 0f; orbitInit = true
        // 0.35 rad is about 20 degrees, so the default view looks slightly down on the model. Any
        // leftover inertia is cleared so the new model starts still.
        applyOrbitCamera()
    }

    /** 一键回正(双击): 回到初始视角 */
    private fun resetOrbit() {
        // Restores the home view and clears inertia; only the double-tap branch of handleTouch
        // calls it.
        orbitYaw = 0f; orbitPitch = 0.35f
        orbitRadius = homeRadius
        orbitTarget[0] = homeTarget[0]; orbitTarget[1] = homeTarget[1]; orbitTarget[2] = homeTarget[2]
        velYaw = 0f; velPitch = 0f; applyOrbitCamera()
    }

    /** 按 yaw/pitch/radius/target 设定 lookAt (y 轴朝上, 绕 y 轴水平转) */
    private fun applyOrbitCamera() {
        // Does nothing until initOrbit has run, so early touches do not move the camera's default
        // pose.
        if (!orbitInit) return
        // Places the eye on a sphere around the target. Yaw 0 and pitch 0 put it at target +
        // (0,0,r), looking down −z. With r = 4 and pitch 0.35, the eye sits about 1.37 above the
        // target and 3.76 in front of it.
        val cp = kotlin.math.cos(orbitPitch)
        val ex = orbitTarget[0] + orbitRadius * cp * kotlin.math.sin(orbitYaw)
        val ey = orbitTarget[1] + orbitRadius * kotlin.math.sin(orbitPitch)
        val ez = orbitTarget[2] + orbitRadius * cp * kotlin.math.cos(orbitYaw)
        camera.lookAt(ex.toDouble(), ey.toDouble(), ez.toDouble(),
            orbitTarget[0].toDouble(), orbitTarget[1].toDouble(), orbitTarget[2].toDouble(),
            0.0, 1.0, 0.0)
    }

    /** 把旋转四元数+缩放写到模型根 entity 的 TransformComponent 上, 以包围盒中心为支点。 */
    internal fun applyModelTransform() {
        // 点云模式作用于 plyEntity; GLB 模式作用于 asset 根
        if (isPlyMode && plyEntity != 0) {
            // Returns without effect when the entity has no transform component, because
            // getInstance then yields 0.
            val plyTransform = engine.transformManager.getInstance(plyEntity)
            if (plyTransform == 0) return
            engine.transformManager.setTransform(
                plyTransform,
                composeTRS(plyCenter[0], plyCenter[1], plyCenter[2], modelQuat, modelScale)
            )
            return
        }
        val a = asset ?: return
        val root = engine.transformManager.getInstance(a.root)
        if (root == 0) return
        val c = a.boundingBox.center
        engine.transformManager.setTransform(
            root, composeTRS(c[0], c[1], c[2], modelQuat, modelScale)
        )
    }

    /** 四元数 q + 均匀缩放 s, 绕 (cx, cy, cz) 变换的列主序 4x4 矩阵。 */
    private fun composeTRS(cx: Float, cy: Float, cz: Float, q: FloatArray, s: Float): FloatArray {
        // The upper 3×3 block is the rotation matrix of the unit quaternion multiplied by s. It is
        // written in column-major order, with entries 12–14 holding the translation, as Filament's
        // setTransform expects.
        val x = q[0]; val y = q[1]; val z = q[2]; val w = q[3]
        val m = FloatArray(16)
        m[0] = (1 - 2 * (y * y + z * z)) * s; m[4] = (2 * (x * y - z * w)) * s; m[8] = (2 * (x * z + y * w)) * s
        m[1] = (2 * (x * y + z * w)) * s; m[5] = (1 - 2 * (x * x + z * z)) * s; m[9] = (2 * (y * z - x * w)) * s
        m[2] = (2 * (x * z - y * w)) * s; m[6] = (2 * (y * z + x * w)) * s; m[10] = (1 - 2 * (x * x + y * y)) * s
        m[3] = 0f; m[7] = 0f; m[11] = 0f; m[15] = 1f
        // 平移: c + M * (-c * s)
        val tx = -cx * s; val ty = -cy * s; val tz = -cz * s
        // With the identity quaternion and s = 1, each translation term reduces to c − c = 0, so
        // the transform leaves the model in place.
        m[12] = cx + m[0] * tx + m[4] * ty + m[8] * tz
        m[13] = cy + m[1] * tx + m[5] * ty + m[9] * tz
        m[14] = cz + m[2] * tx + m[6] * ty + m[10] * tz
        return m
    }

    /** q1*q2 四元数乘(xyzw 排列, w 在最后) */
    private fun quatMultiply(q1: FloatArray, q2: FloatArray): FloatArray {
        // Hamilton product with w stored last; the result is the rotation q2 followed by q1.
        val x1 = q1[0]; val y1 = q1[1]; val z1 = q1[2]; val w1 = q1[3]
        val x2 = q2[0]; val y2 = q2[1]; val z2 = q2[2]; val w2 = q2[3]
        return floatArrayOf(
            x1 * w2 + w1 * x2 + y1 * z2 - z1 * y2,
            w1 * y2 - x1 * z2 + y1 * w2 + z1 * x2,
            w1 * z2 + x1 * y2 - y1 * x2 + z1 * w2,
            w1 * w2 - x1 * x2 - y1 * y2 - z1 * z2
        )
    }

    /** 俯仰(绕 x 轴)与偏航(绕 y 轴)合成的旋转四元数 */
    private fun rotationQuat(pitchRad: Float, yawRad: Float): FloatArray {
        // Half angles are used because a quaternion for angle θ stores sin(θ/2) and cos(θ/2). For
        // example, yaw π gives qy = (0,1,0,0).
        val qx = FloatArray(4); val halfPitch = (pitchRad / 2f).toDouble()
        qx[0] = Math.sin(halfPitch).toFloat(); qx[3] = Math.cos(halfPitch).toFloat()
        val qy = FloatArray(4); val halfYaw = (yawRad / 2f).toDouble()
        qy[1] = Math.sin(halfYaw).toFloat(); qy[3] = Math.cos(halfYaw).toFloat()
        // qy·qx applies the pitch about x first and then the yaw about y.
        return quatMultiply(qy, qx)
    }

    /**
     * Always returns true so the view keeps receiving the rest of each gesture. Every event
     * refreshes lastGestureNanos, which holds off inertia in doFrame.
     */
    private fun handleTouch(event: MotionEvent): Boolean {
        lastGestureNanos = System.nanoTime()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                fingerDown = true
                inTwoFingerMode = false
                oneFingerLastX = event.x; oneFingerLastY = event.y
                // Touching down stops any ongoing fling at once.
                velYaw = 0f; velPitch = 0f  // 按下即停止惯性
                // 双击回正: 距上次抬起 <300ms 且位置相近
                val now = android.os.SystemClock.uptimeMillis()
                // A double tap needs the second down within 300 ms of the previous lift and within
                // 60 px on each axis. Zeroing lastTapUpMillis stops a third tap from counting as
                // another double tap.
                if (now - lastTapUpMillis < 300L &&
                    kotlin.math.abs(event.x - lastTapX) < 60f && kotlin.math.abs(event.y - lastTapY) < 60f) {
                    resetOrbit(); lastTapUpMillis = 0L
                }
            }
            // Cancel is handled like a lift, so an interrupted gesture does not leave fingerDown
            // set and block inertia.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                fingerDown = false
                inTwoFingerMode = false
                twoFingerLastDist = 0f
                lastTapUpMillis = android.os.SystemClock.uptimeMillis()
                lastTapX = oneFingerLastX; lastTapY = oneFingerLastY
            }
            MotionEvent.ACTION_MOVE -> {
                // Two-finger handling runs only after ACTION_POINTER_DOWN has set inTwoFingerMode
                // and captured a starting spread and midpoint.
                if (event.pointerCount >= 2 && inTwoFingerMode) {
                    // 双指: 缩放(距离比) + 平移
                    val dist = distanceBetween(event)
                    // A spread of 0 means there is no baseline yet, so zoom waits one event
                    // instead of dividing by zero.
                    if (twoFingerLastDist > 0f) {
                        // 手指张开→相机拉近; 捏合→拉远
                        val ratio = dist / twoFingerLastDist
                        orbitRadius = (orbitRadius / ratio).coerceIn(orbitMinDist, orbitMaxDist)
                    }
                    // The midpoint movement between events drives panning in the same gesture as
                    // the zoom.
                    val cx = (event.getX(0) + event.getX(1)) / 2f
                    val cy = (event.getY(0) + event.getY(1)) / 2f
                    val dx = cx - twoFingerLastX; val dy = cy - twoFingerLastY
                    if (dx != 0f || dy != 0f) panTarget(dx, dy)
                    twoFingerLastDist = dist; twoFingerLastX = cx; twoFingerLastY = cy
                    applyOrbitCamera(); return true
                } else if (event.pointerCount == 1 && !inTwoFingerMode) {
                    // 单指: 轨道旋转
                    val dx = event.x - oneFingerLastX; val dy = event.y - oneFingerLastY
                    // One pixel of drag equals 0.01 rad, so a 100 px horizontal swipe turns the
                    // view by 1 rad. Zero-movement events return early and do not dilute the
                    // velocity estimate.
                    oneFingerLastX = event.x; oneFingerLastY = event.y
                    if (dx == 0f && dy == 0f) return true
                    // Vertical drag changes pitch within ±PITCH_LIMIT, and trackFlingVelocity
                    // records the step for inertia after release.
                    orbitYaw += dx * ROTATE_SPEED
                    orbitPitch = (orbitPitch + dy * ROTATE_SPEED).coerceIn(-PITCH_LIMIT, PITCH_LIMIT)
                    applyOrbitCamera()
                    trackFlingVelocity(dx, dy)
                    return true
                }
            }
            // Only the second finger switches modes; a third finger is ignored. Velocity is
            // cleared so no fling starts from the two-finger gesture.
            MotionEvent.ACTION_POINTER_DOWN -> {
                if (event.pointerCount == 2) {
                    // 第二指落下 → 切换到双指模式
                    inTwoFingerMode = true
                    // Captures the starting spread and midpoint so the first two-finger move only
                    // changes by the difference.
                    twoFingerLastDist = distanceBetween(event)
                    twoFingerLastX = (event.getX(0) + event.getX(1)) / 2f
                    twoFingerLastY = (event.getY(0) + event.getY(1)) / 2f; velYaw = 0f; velPitch = 0f
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // On ACTION_POINTER_UP the lifting pointer is still counted, so with more than two
                // fingers at least two remain and the gesture state stays as it is.
                if (event.pointerCount > 2) return true
                // 只剩一指: 以剩余手指为新起点, 切回单指旋转
                val keep = if (event.actionIndex == 0) 1 else 0
                // The remaining finger becomes the new rotation origin so the view does not jump.
                // If pointer 0 lifts, pointer 1 is kept, and the other way around.
                oneFingerLastX = event.getX(keep); oneFingerLastY = event.getY(keep)
                twoFingerLastDist = 0f; inTwoFingerMode = false
            }
        }
        return true
    }

    /**
     * A zero or negative viewport height is rejected because it is the divisor in the
     * world-per-pixel scale.
     */
    private fun panTarget(dxPx: Float, dyPx: Float) {
        if (viewportHeight <= 0) return
        // World units per pixel at the orbit distance: r · 1.4 · tan(22.5°) / height. With r = 4
        // and a height of 2000, that is about 0.00116 per pixel.
        val worldPerPx = (orbitRadius * PAN_SPEED * kotlin.math.tan(Math.toRadians(FOV_DEGREES / 2.0)).toFloat()) / viewportHeight
        // 沿相机的右方向与上方向平移注视点
        val cp = kotlin.math.cos(orbitPitch); val sp = kotlin.math.sin(orbitPitch)
        val sy = kotlin.math.sin(orbitYaw);    val cy = kotlin.math.cos(orbitYaw)
        // Horizontal drag moves the target along (cos yaw, 0, −sin yaw), opposite to the finger.
        val dx = -dxPx * worldPerPx
        val dy = dyPx * worldPerPx
        orbitTarget[0] += cy * dx + sy * sp * dy
        orbitTarget[1] += ((-cp * cy) * cy - (sy * -cp) * -sy) * dy
        orbitTarget[2] += dx * -sy + dy * (cy * sp)
    }

    /**
     * Updated only from single-finger moves. velYaw and velPitch are therefore always fresh when
     * the finger lifts and doFrame's inertia branch takes over.
     */
    private fun trackFlingVelocity(dxPx: Float, dyPx: Float) {
        // 指数滑动平均
        val a = 0.3f
        // An exponential moving average with weight 0.3 on the newest step smooths out jittery
        // move events. A steady 10 px per event converges to 0.1 rad.
        estVelYaw = estVelYaw * (1 - a) + dxPx * ROTATE_SPEED * a
        estVelPitch = estVelPitch * (1 - a) + dyPx * ROTATE_SPEED * a
        // 换算为惯性角速度
        velYaw = estVelYaw * 16f
        // The smoothed per-event angle is scaled by 16 to give the rad/s velocity that doFrame
        // integrates; 0.1 rad becomes 1.6 rad/s.
        velPitch = estVelPitch * 16f
    }

    /**
     * Uses pointers 0 and 1 only, matching the midpoint computed in the two-finger branch.
     */
    private fun distanceBetween(event: MotionEvent): Float {
        val dx = (event.getX(0) - event.getX(1)).toDouble()
        val dy = (event.getY(0) - event.getY(1)).toDouble()
        return Math.hypot(dx, dy).toFloat()
    }

    /**
     * Showing the loading text hides the error panel; hiding it leaves the panel's visibility
     * unchanged.
     */
    internal fun showLoading(show: Boolean) {
        tvLoading.visibility = if (show) View.VISIBLE else View.GONE
        errorPanel.visibility = if (show) View.GONE else errorPanel.visibility
    }
    /**
     * Also hides the loading text, so the error panel and the loading text are never visible
     * together after this call.
     */
    internal fun showError(msg: String) {
        tvLoading.visibility = View.GONE
        tvError.text = msg
        errorPanel.visibility = View.VISIBLE
    }

    /** PLY 点云容器: 每点 pos(12)+color(3)+alpha(1) 共 16 字节(FLOAT3+UBYTE4, stride=16) */
    class PointCloud(
        val vertexData: ByteBuffer,    // 每点 16 字节
        val count: Int,
        val center: FloatArray,        // [cx, cy, cz]
        val radius: Float
    )

    /**
     * 极简 PLY 解析器(仅支持 binary little-endian): 读头部的 element vertex N,
     * 每点 3 个 float (x,y,z) + 3 个 uchar (r,g,b)。
     */
    internal fun parsePly(f: File): PointCloud = RandomAccessFile(f, "r").use { raf ->
        val headBytes = ByteArray(1024); val headRead = raf.read(headBytes)
        /**
         * The whole header must fit in the first 1024 bytes; "end_header" and the vertex count are
         * searched only in that window.
         */
        val headStr = String(headBytes, 0, headRead, Charsets.US_ASCII)
        if (!headStr.trimStart().startsWith("ply")) throw IOException("")
        if (!headStr.contains("binary_little_endian"))
            throw IOException("仅支持 binary_little_endian PLY")
        val vertexCount = Regex("element\\s+vertex\\s+(\\d+)").find(headStr)?.groupValues?.get(1)?.toInt() ?: -1
        if (vertexCount <= 0) throw IOException("$vertexCount")
        // 顶点缓冲按每点 16 字节分配, 总字节数须在 Int 范围内
        if (vertexCount.toLong() * 16L > Int.MAX_VALUE) throw IOException("$vertexCount")
        /**
         * Rejects counts whose 16-byte-per-point buffer would not fit in an Int. For example, 200
         * million points need 3.2 GB and are refused.
         */
        val endLine = headStr.indexOf("end_header")
        // 数据从 end_header 所在行的下一行开始
        val dataOffset = headStr.indexOf('\n', endLine) + 1
        // 每点: 3 float (12B) + 3 uchar (3B) = 15 字节
        val bodyBytes = vertexCount * 15
        /**
         * Each vertex is read as exactly 15 bytes: three floats followed by three color bytes. The
         * length check uses Long arithmetic so that large counts cannot overflow.
         */
        if (raf.length() < vertexCount * 15L + dataOffset) throw IOException("${raf.length()} < ${dataOffset + bodyBytes}")
        raf.seek(dataOffset.toLong())
        val body = ByteArray(bodyBytes); raf.readFully(body)
        // 顶点缓冲: pos xyz(12) + rgba(4)
        val vertexBytes = vertexCount * 16
        /**
         * The direct little-endian buffer is later handed to the Filament VertexBuffer.
         */
        val vertices = ByteBuffer.allocateDirect(vertexBytes).order(ByteOrder.LITTLE_ENDIAN)
        val src = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN)
        var minX = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE
        var minY = Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        var minZ = Float.MAX_VALUE; var maxZ = -Float.MAX_VALUE
        var bi = 0
        /**
         * src and bi both advance 15 bytes per point: src by reading 12 float bytes and skipping
         * 3, and bi explicitly. The color bytes are read by index from the same body.
         */
        for (i in 0 until vertexCount) {
            val x = src.float; val y = src.float; val z = src.float
            vertices.putFloat(x); vertices.putFloat(y); vertices.putFloat(z)
            // r/g/b
            val r = body[bi + 12]; val g = body[bi + 13]; val b = body[bi + 14]
            // Adds an opaque alpha byte so each point fills the 16-byte stride declared for the
            // UBYTE4 color attribute.
            vertices.put(r); vertices.put(g); vertices.put(b); vertices.put(0xFF.toByte())  // alpha=1
            src.get(); src.get(); src.get()  // skip r/g/b
            if (x < minX) minX = x; if (x > maxX) maxX = x
            if (y < minY) minY = y; if (y > maxY) maxY = y
            if (z < minZ) minZ = z; if (z > maxZ) maxZ = z
            bi += 15
        }
        vertices.flip()
        /**
         * The center is the midpoint of the axis-aligned bounds. For x in [−1, 3], cx is 1 and the
         * half-span is 2.
         */
        val cx = (minX + maxX) / 2f; val cy = (minY + maxY) / 2f; val cz = (minZ + maxZ) / 2f
        /**
         * The radius is the box half-diagonal, at least 0.01, so a cloud of one point still gets a
         * nonzero camera distance and zoom range.
         */
        val radius = Math.hypot(Math.hypot((maxX - minX) / 2.0, (maxY - minY) / 2.0), (maxZ - minZ) / 2.0)
            .toFloat().coerceAtLeast(0.01f)
        /**
         * The beacon reports the point count, radius and center, rounded.
         */
        beacon(String.format("ply-parsed points=$vertexCount radius=%.2f center=%.1f,%.1f,%.1f", radius, cx, cy, cz))
        PointCloud(vertices, vertexCount, floatArrayOf(cx, cy, cz), radius)
    }

    /**
     * 把 PLY 点云加载到 Filament：Material(raw 资源 .filamat) + VertexBuffer(POSITION FLOAT3 +
     * COLOR UBYTE4 normalized) + IndexBuffer(顺序索引 0..N-1) + RenderableManager POINTS。
     */
    internal fun loadPointCloudIntoScene(cloud: PointCloud) {
        // 1. Material: raw 资源中的 filamat
        destroyPlyObjects()
        // Any previous point-cloud objects are released first, so repeated loads do not accumulate
        // entities. The compiled material comes from a raw resource.
        val filamatBytes = resources.openRawResource(R.raw.pointcloud).use { it.readBytes() }
        // flip resets the position to 0 so that the Material builder reads the payload from the
        // start.
        val matBuf = ByteBuffer.allocateDirect(filamatBytes.size).apply { put(filamatBytes); flip() }
        // The material's pointSize parameter is set to 16 pixels per point.
        val mat = Material.Builder().payload(matBuf, filamatBytes.size).build(engine)
        val matInst = mat.createInstance()
        matInst.setParameter("pointSize", 16f)   // 点大小(像素)

        // 2. VertexBuffer: pos(12)+color(3)+alpha(1) 共 16 字节 stride=16
        val vb = VertexBuffer.Builder().vertexCount(cloud.count).bufferCount(1)
            .attribute(VertexBuffer.VertexAttribute.POSITION, 0, VertexBuffer.AttributeType.FLOAT3, 0, 16)
            .attribute(VertexBuffer.VertexAttribute.COLOR, 0, VertexBuffer.AttributeType.UBYTE4, 12, 16)
            .normalized(VertexBuffer.VertexAttribute.COLOR)
            .build(engine)
        // A single interleaved buffer: position at offset 0 and color at offset 12, both with
        // stride 16. The normalized flag maps color bytes 0–255 to 0–1.
        vb.setBufferAt(engine, 0, cloud.vertexData)

        // 3. IndexBuffer: 顺序索引
        val ib = ByteBuffer.allocateDirect(cloud.count * 4).order(ByteOrder.LITTLE_ENDIAN)
        // Sequential indices 0..N−1 as 32-bit values, 4 bytes each, so each vertex is drawn
        // exactly once as a point.
        for (i in 0 until cloud.count) ib.putInt(i)
        ib.flip()
        // The index count matches the vertex count so the POINTS primitive covers the whole
        // buffer.
        val indexBuf = IndexBuffer.Builder().indexCount(cloud.count)
            .bufferType(IndexBuffer.Builder.IndexType.UINT).build(engine)
        indexBuf.setBuffer(engine, ib)

        // 4. RenderableManager: POINTS 图元
        val entity = EntityManager.get().create()
        // The bounding box uses the radius as the half extent on every axis, a cube that encloses
        // the cloud's bounding sphere.
        RenderableManager.Builder(1)
            .geometry(0, RenderableManager.PrimitiveType.POINTS, vb, indexBuf, 0, cloud.count)
            .material(0, matInst)
            .boundingBox(Box(cloud.center, floatArrayOf(cloud.radius, cloud.radius, cloud.radius)))
            .castShadows(false).receiveShadows(false)
            .build(engine, entity)
        // Adding the entity makes the points visible on the next frame doFrame renders.
        scene.addEntity(entity)

        // Stores the handles so destroyPlyObjects can release them on the next load or on destroy.
        plyMaterial = mat; plyMaterialInstance = matInst; plyVertexBuffer = vb; plyIndexBuffer = indexBuf
        plyEntity = entity; plyCenter = cloud.center; plyRadius = cloud.radius
        // 点云模式同样使用轨道相机
        initOrbit(plyCenter[0].toDouble(), plyCenter[1].toDouble(), plyCenter[2].toDouble(),
            (plyRadius * CAMERA_DIST_FACTOR).toDouble(), plyRadius.toDouble())
        // The radius stands in for diag, so the camera starts 2.5 radii away and can zoom between
        // 1.2 and 12 radii.
        camera.setExposure(16.0f, 1f / 125f, 100f)
        // Applies the current model rotation and scale around the cloud center; with the defaults
        // this is the identity.
        applyModelTransform()
        beacon("ply-loaded points=${cloud.count}")
    }

    /**
     * Each handle is checked for 0 or null before release, so calling this with nothing loaded
     * does nothing. The entity is removed from the scene before its components and the buffers it
     * references are destroyed.
     */
    private fun destroyPlyObjects() {
        // 销毁顺序: entity → indexBuf → vertexBuf → mat instance → mat
        if (plyEntity != 0) { scene.removeEntity(plyEntity); engine.destroyEntity(plyEntity); EntityManager.get().destroy(plyEntity); plyEntity = 0 }
        // The buffers and the material instance are released before the material they depend on.
        plyIndexBuffer?.let { engine.destroyIndexBuffer(it) }; plyIndexBuffer = null
        plyVertexBuffer?.let { engine.destroyVertexBuffer(it) }; plyVertexBuffer = null
        plyMaterialInstance?.let { engine.destroyMaterialInstance(it) }; plyMaterialInstance = null
        plyMaterial?.let { engine.destroyMaterial(it) }; plyMaterial = null
    }

    /** 把 InputStream 全部读入 ByteBuffer */
    internal fun readFullyTo(input: InputStream, buffer: ByteBuffer) {
        // Copies in 64 KiB chunks until end of stream. ByteBuffer.put throws
        // BufferOverflowException if the target is too small, and the buffer is not flipped, so
        // the caller must flip it before reading.
        val bytes = ByteArray(64 * 1024)
        var r: Int
        while (input.read(bytes).also { r = it } >= 0) buffer.put(bytes, 0, r)
    }

    /** beginFrame 成功时清零连续失败计数 */
    private fun onBeginFrameSuccess() { beginFrameFailCount = 0 }

}
