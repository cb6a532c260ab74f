// Stand-in for DeepImage's backend, which can't be had here: one JDK-only program (java StubServer.java).
// It serves HTTPS on 127.0.0.1 for app.example, models.example, updates.example and deepimage.example:
// the task API that ApiClient calls, a stand-in reconstruction computed from the uploaded pixels (PLY point
// clouds and a GLB), result downloads with HEAD/ETag and Range (also under the mirror path /dl), update
// releases from its updates/ folder, and the crash, beacon and screenshot reports, kept in its data folder.
// Usage: java StubServer.java <keystore.jks> <password> <data dir> [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A JDK-only HTTPS server. handle routes every request by path and method. upload stores a Task
 * and queues reconstruct on a single thread. reconstruct writes files under data/results, which
 * serveFile later returns. Request threads and the reconstruction thread share task statuses
 * through the tasks map, locked on the map, and through each Task, locked on itself.
 */
public class StubServer {
    /** Depth algorithms run on a photo; the first one's cloud is also the task's own <taskId>.ply. */
    static final String[] PHOTO_DEPTH = {"dav2", "midas", "zoe"};
    /**
     * This algorithm writes <taskId>.glb instead of a PLY. upload adds it after the depth
     * algorithms, so it runs last.
     */
    static final String TRELLIS = "trellis";
    /**
     * This is the only algorithm of a video task and also its depthAlgo, so its cloud is copied to
     * <taskId>.ply as well.
     */
    static final String VIDEO = "dage";
    static final int MAX_SIDE = 64;

    /**
     * One multipart form field: the name from its part headers, and the raw bytes between those
     * headers and the next delimiter.
     */
    static final class Part {
        final String name;
        final byte[] data;

        Part(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    /**
     * algos maps each algorithm name to queued, running, done or failed. Its insertion order is
     * the order reconstruct runs them and taskResults lists them. Writers lock on the Task.
     */
    static final class Task {
        final String id;
        final String deviceId;
        final Map<String, String> algos = new LinkedHashMap<>();
        /**
         * listTasks reports this algorithm's status as depth_status, and reconstruct copies its
         * cloud to <taskId>.ply.
         */
        final String depthAlgo;

        Task(String id, String deviceId, String depthAlgo) {
            this.id = id;
            this.deviceId = deviceId;
            this.depthAlgo = depthAlgo;
        }

        /**
         * The checks are ordered: all done, then all failed, then any queued or running. A mix of
         * only done and failed falls through to done, so {dav2 done, midas failed, zoe done,
         * trellis done} reports done.
         */
        synchronized String status() {
            if (algos.values().stream().allMatch("done"::equals)) return "done";
            if (algos.values().stream().allMatch("failed"::equals)) return "failed";
            if (algos.values().stream().anyMatch(s -> s.equals("queued") || s.equals("running"))) return "reconstructing";
            return "done";
        }
    }

    /**
     * Set once in main before the server starts; every log, result, update and screenshot path is
     * resolved against it.
     */
    static Path data;
    /**
     * Tasks by id, in creation order, held only in memory, so a restart forgets the tasks while
     * their result files stay on disk. Handlers run on a thread pool, so every access locks the
     * map.
     */
    static final Map<String, Task> tasks = new LinkedHashMap<>();
    /**
     * One thread, so reconstructions run one at a time in submission order; a later upload stays
     * queued until earlier ones finish.
     */
    static final ExecutorService reconstruction = Executors.newSingleThreadExecutor();

    /**
     * args[0] is the keystore path, args[1] the password for both the store and its key, args[2]
     * the data folder, and args[3] an optional port that defaults to 443.
     */
    public static void main(String[] args) throws Exception {
        data = Path.of(args[2]);
        // The folders are created up front because reconstruct writes into results and version
        // lists updates, which would throw if the folder were absent.
        Files.createDirectories(data.resolve("results"));
        Files.createDirectories(data.resolve("updates"));
        Files.createDirectories(data.resolve("screenshots"));
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        KeyStore keys = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keys.load(in, args[1].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, args[1].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Binds to loopback only, with a connection backlog of 64.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // A single context at the root sends every path to handle, which does its own routing.
        server.createContext("/", StubServer::handle);
        // A cached pool lets a slow upload or download run alongside other requests instead of
        // waiting behind them.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stub server on https://127.0.0.1:" + port + ", data in " + data);
    }

    /**
     * The try-with-resources closes the exchange after whichever route ran; any exception is only
     * printed.
     */
    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String range = ex.getRequestHeaders().getFirst("Range");
            // Every request is logged before routing, with its raw query and any Range header.
            log("requests.log", method + " " + ex.getRequestURI() + (range != null ? " Range=" + range : ""));
            // The mirror prefix is stripped while keeping the leading slash, so
            // /dl/api/results/x.ply is handled as /api/results/x.ply.
            if (path.startsWith("/dl/")) path = path.substring(3);
            // matches() needs the whole path, so /api/tasks/abc/results gives task id abc, and an
            // extra segment after results does not match.
            Matcher results = Pattern.compile("/api/tasks/([^/]+)/results").matcher(path);
            if (path.equals("/api/tasks") && method.equals("GET")) {
                listTasks(ex, query(ex).getOrDefault("device_id", ""));
            } else if (results.matches() && method.equals("GET")) {
                taskResults(ex, results.group(1));
            } else if (path.equals("/api/upload") && method.equals("POST")) {
                upload(ex, false);
            } else if (path.equals("/api/upload_video") && method.equals("POST")) {
                upload(ex, true);
            } else if (path.startsWith("/api/results/")) {
                // Results and updates accept any method, which lets HEAD requests reach serveFile.
                serveFile(ex, data.resolve("results"), path.substring("/api/results/".length()));
            } else if (path.equals("/api/version")) {
                version(ex);
            } else if (path.startsWith("/updates/")) {
                serveFile(ex, data.resolve("updates"), path.substring("/updates/".length()));
            } else if (path.equals("/api/crash") && method.equals("POST")) {
                crash(ex);
            } else if (path.equals("/api/beacon")) {
                // The beacon is accepted with any method; only its m parameter is logged, and the
                // reply has no body.
                log("beacons.log", query(ex).getOrDefault("m", ""));
                send(ex, 200, "text/plain", new byte[0]);
            } else if (path.equals("/api/screenshot") && method.equals("POST")) {
                byte[] body = ex.getRequestBody().readAllBytes();
                // The body is written as-is to <tag>-<nanoTime>.jpg, with tag defaulting to shot.
                String tag = query(ex).getOrDefault("tag", "shot");
                Files.write(data.resolve("screenshots").resolve(tag + "-" + System.nanoTime() + ".jpg"), body);
                json(ex, 200, "{\"ok\":true}");
            } else {
                // Known paths called with the wrong method also end here, for example GET
                // /api/upload.
                json(ex, 404, "{\"error\":\"not found\"}");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ── Task API ──

    static void listTasks(HttpExchange ex, String deviceId) throws IOException {
        // query gives an empty string when device_id is absent, so a missing id and an empty one
        // both get 400.
        if (deviceId.isEmpty()) {
            json(ex, 400, "{\"error\":\"device_id required\"}");
            return;
        }
        StringBuilder sb = new StringBuilder("{\"tasks\":[");
        // t.status() locks each task while the map is held. This is the only place both locks are
        // taken, and the order is always map, then task.
        synchronized (tasks) {
            String sep = "";
            for (Task t : tasks.values()) {
                if (!t.deviceId.equals(deviceId)) continue;
                // Each entry looks like
                // {"task_id":"…","status":"reconstructing","depth_status":"running"}; tasks of
                // other devices are skipped.
                sb.append(sep).append("{\"task_id\":\"").append(t.id).append("\",\"status\":\"").append(t.status())
                        .append("\",\"depth_status\":\"").append(t.algos.get(t.depthAlgo)).append("\"}");
                sep = ",";
            }
        }
        json(ex, 200, sb.append("]}").toString());
    }

    /**
     * The map lock covers only the lookup. The statuses are then copied under the task's own lock,
     * so one response shows a single moment of the task.
     */
    static void taskResults(HttpExchange ex, String taskId) throws IOException {
        Task t;
        synchronized (tasks) {
            t = tasks.get(taskId);
        }
        if (t == null) {
            json(ex, 404, "{\"error\":\"no such task\"}");
            return;
        }
        StringBuilder sb = new StringBuilder("{\"results\":[");
        synchronized (t) {
            String sep = "";
            for (Map.Entry<String, String> e : t.algos.entrySet()) {
                sb.append(sep).append("{\"algo\":\"").append(e.getKey()).append("\",\"status\":\"")
                        .append(e.getValue()).append("\"}");
                sep = ",";
            }
        }
        json(ex, 200, sb.append("]}").toString());
    }

    /**
     * The whole body is read into memory. The last device_id part wins, and every image part
     * (frame for video) is kept, so a photo task may carry several images.
     */
    static void upload(HttpExchange ex, boolean video) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        List<Part> parts = multipart(ex.getRequestBody().readAllBytes(), type);
        String deviceId = "";
        List<byte[]> images = new ArrayList<>();
        for (Part p : parts) {
            if (p.name.equals("device_id")) deviceId = new String(p.data, StandardCharsets.UTF_8);
            else if (p.name.equals(video ? "frame" : "image")) images.add(p.data);
        }
        if (deviceId.isEmpty() || images.isEmpty()) {
            json(ex, 400, "{\"error\":\"device_id and " + (video ? "frame" : "image") + " are required\"}");
            return;
        }
        // The id is the first 16 hex digits of a random UUID with the dashes removed.
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        Task task = new Task(id, deviceId, video ? VIDEO : PHOTO_DEPTH[0]);
        if (video) {
            task.algos.put(VIDEO, "queued");
        } else {
            // Photo tasks run dav2, midas, zoe and then trellis, in this order.
            for (String algo : PHOTO_DEPTH) task.algos.put(algo, "queued");
            task.algos.put(TRELLIS, "queued");
        }
        // The task is registered before it is submitted, so a status query made right after the
        // response already sees queued.
        synchronized (tasks) {
            tasks.put(id, task);
        }
        // The reply carries only the task id and is sent before any reconstruction work starts.
        reconstruction.submit(() -> reconstruct(task, images));
        json(ex, 200, "{\"task_id\":\"" + id + "\"}");
    }

    // ── The reconstruction stand-in: a point per pixel, depth from its colour ──

    static void reconstruct(Task task, List<byte[]> images) {
        // Images that ImageIO cannot read, whether it returns null or throws, are skipped; if none
        // decode, every algorithm of the task ends failed.
        List<BufferedImage> decoded = new ArrayList<>();
        for (byte[] bytes : images) {
            try {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
                if (img != null) decoded.add(img);
            } catch (IOException ignored) {
            }
        }
        // The loop walks a copy of the names, while setStatus replaces values in the live map.
        for (String algo : new ArrayList<>(task.algos.keySet())) {
            // Each algorithm is marked running before its work and done or failed after it, so at
            // most one per task is running at a time.
            setStatus(task, algo, "running");
            boolean ok = false;
            try {
                if (!decoded.isEmpty()) {
                    List<float[]> points = new ArrayList<>();
                    for (int i = 0; i < decoded.size(); i++) {
                        // Image i of n is turned by 2πi/n. With 4 frames, frame 1 turns by π/2 and
                        // frame 2 by π; a single image turns by 0.
                        addPoints(points, decoded.get(i), algo, 2 * Math.PI * i / decoded.size());
                    }
                    Path results = data.resolve("results");
                    // trellis writes <id>.glb; every other algorithm writes <id>_<algo>.ply.
                    if (algo.equals(TRELLIS)) {
                        Files.write(results.resolve(task.id + ".glb"), glb(points));
                    } else {
                        byte[] ply = ply(points);
                        Files.write(results.resolve(task.id + "_" + algo + ".ply"), ply);
                        // The depth algorithm's cloud is written a second time as <id>.ply: dav2
                        // for photos, dage for videos.
                        if (algo.equals(task.depthAlgo)) Files.write(results.resolve(task.id + ".ply"), ply);
                    }
                    ok = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(task, algo, ok ? "done" : "failed");
        }
    }

    static void setStatus(Task task, String algo, String status) {
        synchronized (task) {
            task.algos.put(algo, status);
        }
    }

    /** Pixels as points {x, y, z, r, g, b}; a video frame is turned by its angle around the y axis. */
    static void addPoints(List<float[]> out, BufferedImage img, String algo, double angle) {
        int w = img.getWidth();
        int h = img.getHeight();
        // The longer side drives both the sampling step and the scale, so x and y stay within ±0.5
        // and the aspect ratio is kept.
        int side = Math.max(w, h);
        // A 640×480 image gives side 640 and step 10, so 64 columns by 48 rows, 3072 points. Any
        // image whose longer side is under 128 gets step 1 and is sampled at every pixel.
        int step = Math.max(1, side / MAX_SIDE);
        for (int v = 0; v < h; v += step) {
            for (int u = 0; u < w; u += step) {
                // getRGB packs the pixel as ARGB; the shifts pull out red, green and blue, and
                // alpha is ignored.
                int rgb = img.getRGB(u, v);
                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;
                // Rec. 601 luma weights give a value from 0 to 1: white gives 1.0, black 0.
                float lum = (0.299f * r + 0.587f * g + 0.114f * b) / 255f;
                // For lum 0.5, midas gives 0.5 (inverted), zoe 0.25 (squared), and dav2, dage and
                // trellis 0.5 (unchanged).
                float depth = switch (algo) {
                    case "midas" -> 1f - lum;
                    case "zoe" -> lum * lum;
                    default -> lum;
                };
                // The image is centred and v is flipped so that y points up. For 640×480, pixel
                // (0,0) maps to x −0.5, y 0.375.
                float x = (u - w / 2f) / side;
                float y = (h / 2f - v) / side;
                float z = depth * 0.5f;
                // A rotation about the y axis: with angle π/2, xr becomes z and zr becomes −x.
                float xr = (float) (x * Math.cos(angle) + z * Math.sin(angle));
                float zr = (float) (-x * Math.sin(angle) + z * Math.cos(angle));
                // Colours stay as floats from 0 to 255; ply and glb narrow them back to bytes.
                out.add(new float[] {xr, y, zr, r, g, b});
            }
        }
    }

    /**
     * A binary little-endian PLY whose header declares the vertex count. Each vertex takes 15
     * bytes: three floats and three unsigned bytes.
     */
    static byte[] ply(List<float[]> points) {
        String header = "ply\nformat binary_little_endian 1.0\nelement vertex " + points.size()
                + "\nproperty float x\nproperty float y\nproperty float z\n"
                + "property uchar red\nproperty uchar green\nproperty uchar blue\nend_header\n";
        byte[] head = header.getBytes(StandardCharsets.US_ASCII);
        // The buffer is sized exactly, so array() is the whole file. For 3072 points that is the
        // header plus 46080 bytes.
        ByteBuffer buf = ByteBuffer.allocate(head.length + points.size() * 15).order(ByteOrder.LITTLE_ENDIAN);
        buf.put(head);
        for (float[] p : points) {
            buf.putFloat(p[0]).putFloat(p[1]).putFloat(p[2]);
            // Narrowing turns 200f into the byte −56, whose bits 0xC8 a PLY reader takes as the
            // uchar 200.
            buf.put((byte) p[3]).put((byte) p[4]).put((byte) p[5]);
        }
        return buf.array();
    }

    /** A GLB with one POINTS mesh (POSITION, COLOR_0) and a metallic PBR material. */
    static byte[] glb(List<float[]> points) {
        // The binary chunk holds all n positions first (12n bytes), then n RGBA colours (4n
        // bytes), 16n in total.
        int n = points.size();
        // The bounds start at the extremes and are narrowed per axis; glTF requires min and max on
        // a POSITION accessor.
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        ByteBuffer bin = ByteBuffer.allocate(n * 16).order(ByteOrder.LITTLE_ENDIAN);
        for (float[] p : points) {
            for (int k = 0; k < 3; k++) {
                bin.putFloat(p[k]);
                min[k] = Math.min(min[k], p[k]);
                max[k] = Math.max(max[k], p[k]);
            }
        }
        // Colours are written in a second pass so that they follow every position, starting at
        // byte 12n. Alpha is fixed at 255.
        for (float[] p : points) bin.put((byte) p[3]).put((byte) p[4]).put((byte) p[5]).put((byte) 255);
        // Mode 0 is POINTS. 5126 is FLOAT, and 5121 is UNSIGNED_BYTE, which normalized maps 255 to
        // 1.0. The two buffer views split the buffer at 12n.
        String json = "{\"asset\":{\"version\":\"2.0\",\"generator\":\"deepimage stub\"},\"scene\":0,"
                + "\"scenes\":[{\"nodes\":[0]}],\"nodes\":[{\"mesh\":0}],"
                + "\"meshes\":[{\"primitives\":[{\"attributes\":{\"POSITION\":0,\"COLOR_0\":1},\"mode\":0,\"material\":0}]}],"
                + "\"materials\":[{\"pbrMetallicRoughness\":{\"baseColorFactor\":[1,1,1,1],\"metallicFactor\":0.8,"
                + "\"roughnessFactor\":0.4}}],\"buffers\":[{\"byteLength\":" + n * 16 + "}],"
                + "\"bufferViews\":[{\"buffer\":0,\"byteOffset\":0,\"byteLength\":" + n * 12 + "},"
                + "{\"buffer\":0,\"byteOffset\":" + n * 12 + ",\"byteLength\":" + n * 4 + "}],"
                + "\"accessors\":[{\"bufferView\":0,\"componentType\":5126,\"count\":" + n + ",\"type\":\"VEC3\","
                + "\"min\":[" + min[0] + "," + min[1] + "," + min[2] + "],\"max\":[" + max[0] + "," + max[1] + ","
                + max[2] + "]},{\"bufferView\":1,\"componentType\":5121,\"normalized\":true,\"count\":" + n
                + ",\"type\":\"VEC4\"}]}";
        byte[] js = json.getBytes(StandardCharsets.UTF_8);
        // Rounds the JSON length up to a multiple of 4, for example 1001 to 1004. The loop below
        // pads the gap with spaces, as GLB requires.
        int jsonLen = (js.length + 3) & ~3;
        // 16n is already a multiple of 4, so the binary chunk needs no padding.
        int binLen = n * 16;
        // Allocates the 12-byte file header, an 8-byte header for each of the two chunks, and both
        // chunk bodies.
        ByteBuffer out = ByteBuffer.allocate(12 + 8 + jsonLen + 8 + binLen).order(ByteOrder.LITTLE_ENDIAN);
        // The GLB header: magic, container version 2, and the total file length, taken from the
        // exact capacity.
        out.putInt(0x46546C67).putInt(2).putInt(out.capacity());
        // Each chunk is its padded length, its chunk type, then its bytes.
        out.putInt(jsonLen).putInt(0x4E4F534A).put(js);
        for (int i = js.length; i < jsonLen; i++) out.put((byte) ' ');
        out.putInt(binLen).putInt(0x004E4942).put(bin.array());
        return out.array();
    }

    // ── Files: HEAD with ETag, GET with Range ──

    static void serveFile(HttpExchange ex, Path dir, String name) throws IOException {
        // After normalizing, a name such as ../updates/x.apk resolves outside dir and gets 404, as
        // do folders and absent files.
        Path file = dir.resolve(name).normalize();
        if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
            json(ex, 404, "{\"error\":\"no such file\"}");
            return;
        }
        // The whole file is read for both HEAD and GET. The ETag is "<hex hash>-<length>", so
        // identical content always yields the same tag.
        byte[] bytes = Files.readAllBytes(file);
        ex.getResponseHeaders().set("ETag", "\"" + Integer.toHexString(java.util.Arrays.hashCode(bytes)) + "-"
                + bytes.length + "\"");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        // A HEAD reply sets Content-Length by hand and sends no body.
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only the single forms bytes=start-end and bytes=start- match. A suffix like bytes=-500,
        // or several ranges, falls through to a full 200 reply.
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (m != null && m.matches()) {
            long start = Long.parseLong(m.group(1));
            // The end is clamped to the last byte. For a 1000-byte file, bytes=900- yields
            // 900-999/1000, which is 100 bytes.
            long end = m.group(2).isEmpty() ? bytes.length - 1 : Math.min(Long.parseLong(m.group(2)), bytes.length - 1);
            if (start >= bytes.length || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
            send(ex, 206, "application/octet-stream",
                    java.util.Arrays.copyOfRange(bytes, (int) start, (int) end + 1));
            return;
        }
        send(ex, 200, "application/octet-stream", bytes);
    }

    // ── Updates: the newest deepimage-<version>.apk in updates/, its notes in deepimage-<version>.txt ──

    static void version(HttpExchange ex) throws IOException {
        Path dir = data.resolve("updates");
        String best = null;
        // Only names that are exactly deepimage-<digits and dots>.apk count; the highest by
        // compareVersions wins.
        try (Stream<Path> files = Files.list(dir)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Matcher m = Pattern.compile("deepimage-([0-9.]+)\\.apk").matcher(p.getFileName().toString());
                if (m.matches() && (best == null || compareVersions(m.group(1), best) > 0)) best = m.group(1);
            }
        }
        if (best == null) {
            json(ex, 404, "{\"error\":\"no release\"}");
            return;
        }
        Path notesFile = dir.resolve("deepimage-" + best + ".txt");
        // The notes file is optional; its text is trimmed and escaped into the JSON.
        String notes = Files.exists(notesFile) ? Files.readString(notesFile).trim() : "";
        // apk_url points to the /updates/ route of this same server.
        json(ex, 200, "{\"version\":\"" + best + "\",\"apk_url\":\"https://updates.example/updates/deepimage-" + best
                + ".apk\",\"notes\":\"" + escape(notes) + "\"}");
    }

    /**
     * Compares part by part as integers, treating missing or empty parts as 0: 1.10 beats 1.9, and
     * 1.2 equals 1.2.0.
     */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int xi = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
            int yi = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (xi != yi) return Integer.compare(xi, yi);
        }
        return 0;
    }

    // ── Reports ──

    /** Keeps a crash report with a stack; one without a stack is refused. */
    static void crash(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // The body must contain a "stack" key whose string value starts with a character other
        // than a quote, so "stack":"" and "stack":null are refused. The body is not parsed as
        // JSON; the pattern may match anywhere.
        Matcher stack = Pattern.compile("\"stack\"\\s*:\\s*\"[^\"]").matcher(body);
        if (!stack.find()) {
            json(ex, 400, "{\"error\":\"stack required\"}");
            return;
        }
        // Newlines are replaced so that each report takes one line of crashes.log.
        log("crashes.log", body.replace("\n", " "));
        json(ex, 200, "{\"ok\":true}");
    }

    // ── HTTP helpers ──

    static List<Part> multipart(byte[] body, String contentType) {
        List<Part> parts = new ArrayList<>();
        // Reads the boundary with or without quotes. Without one, the list stays empty and upload
        // answers 400.
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!bm.find()) return parts;
        byte[] delimiter = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.US_ASCII);
        // A CRLF is prepended so that the first boundary, which sits at the very start of the
        // body, also matches the CRLF-- delimiter.
        byte[] text = new byte[body.length + 2];
        text[0] = '\r';
        text[1] = '\n';
        System.arraycopy(body, 0, text, 2, body.length);
        int pos = indexOf(text, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            // Two dashes after a delimiter mark the closing boundary.
            if (start + 1 < text.length && text[start] == '-' && text[start + 1] == '-') break;
            // Part data runs from after the blank line to the next delimiter. Because the
            // delimiter begins with CRLF, the line break before a boundary is not kept in the
            // data.
            int headersEnd = indexOf(text, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), start);
            int next = indexOf(text, delimiter, headersEnd + 4);
            // A malformed part stops the parse, keeping the parts found so far.
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(text, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            // A part with no name is skipped.
            if (name.find()) {
                parts.add(new Part(name.group(1), java.util.Arrays.copyOfRange(text, headersEnd + 4, next)));
            }
            pos = next;
        }
        return parts;
    }

    /**
     * A plain byte-by-byte search that returns -1 when the needle is not found or is longer than
     * what remains.
     */
    static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        // Pairs without '=' or with an empty key are skipped; a repeated key keeps its last value,
        // and URLDecoder turns + into a space.
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    static String escape(String s) {
        // Backslashes are escaped first so that the backslashes added for quotes and newlines are
        // not doubled.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    static void json(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // For HttpServer, a length of -1 means no body, whereas 0 would mean a chunked body of any
        // length.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * Synchronized on the class so that lines from concurrent handlers are never interleaved. A
     * write failure is only printed.
     */
    static synchronized void log(String file, String line) {
        try {
            Files.writeString(data.resolve(file), line + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
