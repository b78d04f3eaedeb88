/*
 * Shows a full-screen offline slideshow that advances every ten seconds on the main thread. Its
 * images come from a folder set by a manifest, or, until one manifest sync has finished, from
 * bundled assets plus a cache of separately downloaded images. All downloads and manifest syncs
 * run in order on one worker thread, and their results come back to the UI through the main-looper
 * handler, which rebuilds the slide list from disk. Manifest syncs are merged under
 * configuredSyncLock so only the newest waiting manifest is processed, and a failed sync is
 * retried after fifteen seconds if it is still the latest one. After destroy, every entry point
 * does nothing.
 */
package br.com.valbedex.painelwebtv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfflineContentManager {
    private static final long SLIDE_DURATION_MS = 10_000L;
    private static final long CONFIGURED_RETRY_MS = 15_000L;
    /**
     * The ad-hoc cache keeps the 12 newest .img files. The manifest folder keeps 20, which also
     * caps how many manifest entries are read.
     */
    private static final int MAX_CACHED_IMAGES = 12;
    private static final int MAX_CONFIGURED_IMAGES = 20;
    /**
     * Both the download loop and isUsableImage reject anything above 5 MiB (5,242,880 bytes).
     */
    private static final int MAX_IMAGE_BYTES = 5 * 1024 * 1024;

    private final Context context;
    private final File cacheDirectory;
    private final File configuredDirectory;
    /**
     * Once this file exists, at least one manifest sync has fully finished, and refreshSlides no
     * longer falls back to bundled assets or the ad-hoc cache. This holds even when the manifest
     * was empty.
     */
    private final File configuredSyncMarker;
    private final FrameLayout view;
    private final ImageView imageView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * With a single worker, ad-hoc downloads and manifest syncs run one at a time in submission
     * order, so a queued cacheRemoteImage waits behind a running sync.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<Slide> slides = new ArrayList<>();

    private final Object configuredSyncLock = new Object();
    /**
     * Guarded by configuredSyncLock. pending is the next manifest to process, and a newer one
     * overwrites it. active is the manifest being processed now. latest is the last one received,
     * even if it was dropped as a duplicate.
     */
    private String pendingConfiguredManifest;
    private String activeConfiguredManifest;
    private String latestConfiguredManifest;
    /**
     * True while a drain task is submitted or running, so at most one drain task exists at a time.
     */
    private boolean configuredSyncRunning;
    private boolean destroyed;

    /**
     * show resets this to 0, and the timer advances it modulo the slide count.
     */
    private int slideIndex;

    /**
     * Self-rescheduling timer that moves one slide forward and posts itself again. Returning early
     * without reposting is what stops it, and show or applyLatestSlides will post it again later.
     */
    private final Runnable advanceRunnable = new Runnable() {
        @Override
        public void run() {
            if (destroyed || view.getVisibility() != View.VISIBLE) return;
            if (!slides.isEmpty()) {
                slideIndex = (slideIndex + 1) % slides.size();
                showCurrentSlide();
            }
            // Keeps ticking even with an empty list, so slides loaded later are still advanced.
            handler.postDelayed(this, SLIDE_DURATION_MS);
        }
    };

    OfflineContentManager(Context context) {
        this.context = context.getApplicationContext();
        // On API 24+ device-protected storage is used, so files stay readable before the user
        // unlocks the device. Older versions use normal app storage.
        Context storageContext = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? this.context.createDeviceProtectedStorageContext()
                : this.context;
        this.cacheDirectory = new File(storageContext.getFilesDir(), "offline-images");
        // The mkdirs result is ignored. If the folder is missing, listFiles later returns null,
        // which every caller treats as no files.
        if (!cacheDirectory.isDirectory()) {
            cacheDirectory.mkdirs();
        }

        // Cache separado para as imagens definidas pelo manifesto do painel.
        this.configuredDirectory = new File(storageContext.getFilesDir(), "configured-offline-images");
        if (!configuredDirectory.isDirectory()) {
            configuredDirectory.mkdirs();
        }
        // The marker has no .img suffix, so slide listing and pruning skip it, and the sync's
        // delete sweep leaves it alone.
        this.configuredSyncMarker = new File(configuredDirectory, ".manifest-synced");

        this.view = new FrameLayout(context);
        view.setBackgroundColor(Color.rgb(4, 10, 20));
        view.setVisibility(View.GONE);

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setAdjustViewBounds(false);
        imageView.setBackground(new ColorDrawable(Color.rgb(4, 10, 20)));
        view.addView(imageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
    }

    View getView() {
        return view;
    }

    boolean isVisible() {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Rebuilds slides from disk, starts at the first one, and restarts the timer. removeCallbacks
     * first prevents two timer chains from running at once.
     */
    void show() {
        if (destroyed || isVisible()) return;
        refreshSlides();
        slideIndex = 0;
        view.setVisibility(View.VISIBLE);
        showCurrentSlide();
        handler.removeCallbacks(advanceRunnable);
        handler.postDelayed(advanceRunnable, SLIDE_DURATION_MS);
    }

    /**
     * Keeps slides and the current bitmap, but show rebuilds both from disk anyway.
     */
    void hide() {
        handler.removeCallbacks(advanceRunnable);
        view.setVisibility(View.GONE);
    }

    void cacheRemoteImage(String rawUrl) {
        // Length is checked before trimming. The file name is the SHA-256 of the trimmed URL, so
        // repeated URLs map to the same file, and the download is skipped if that file already
        // decodes.
        if (destroyed || rawUrl == null || rawUrl.length() > 1800) return;
        String url = rawUrl.trim();
        if (!url.toLowerCase(Locale.ROOT).startsWith("https://")) return;
        executor.execute(() -> downloadImage(url, cacheDirectory, MAX_CACHED_IMAGES));
    }

    /**
     * Same behaviour as syncConfiguredManifest: both only queue the manifest.
     */
    void syncConfiguredImages(String manifestJson) {
        queueConfiguredSync(manifestJson);
    }

    void syncConfiguredManifest(String manifestJson) {
        queueConfiguredSync(manifestJson);
    }

    private void queueConfiguredSync(String manifestJson) {
        // Manifests longer than 40,000 characters are dropped, and so are blank ones. Comparisons
        // use the trimmed text, so manifests differing only in outer whitespace count as
        // duplicates.
        if (destroyed || manifestJson == null || manifestJson.length() > 40_000) return;
        String normalizedManifest = manifestJson.trim();
        if (normalizedManifest.isEmpty()) return;

        boolean shouldStartWorker;
        synchronized (configuredSyncLock) {
            // latest is recorded before the duplicate check, so a retry of this same text still
            // passes the latest-manifest test in scheduleConfiguredRetry.
            latestConfiguredManifest = normalizedManifest;

            // The same text already running or waiting adds nothing. A different text replaces
            // pending, so intermediate manifests are skipped.
            if (normalizedManifest.equals(activeConfiguredManifest)
                    || normalizedManifest.equals(pendingConfiguredManifest)) {
                return;
            }

            pendingConfiguredManifest = normalizedManifest;
            // The decision to start a worker is made under the lock, so two callers cannot both
            // submit a drain task.
            shouldStartWorker = !configuredSyncRunning;
            if (shouldStartWorker) configuredSyncRunning = true;
        }

        if (shouldStartWorker) {
            executor.execute(this::drainConfiguredSyncQueue);
        }
    }

    /**
     * Takes one pending manifest at a time until none is left. Clearing configuredSyncRunning
     * under the same lock as the empty check means a manifest queued concurrently is either picked
     * up here or starts a new worker.
     */
    private void drainConfiguredSyncQueue() {
        while (true) {
            final String manifestJson;
            synchronized (configuredSyncLock) {
                if (destroyed || pendingConfiguredManifest == null) {
                    activeConfiguredManifest = null;
                    configuredSyncRunning = false;
                    return;
                }
                manifestJson = pendingConfiguredManifest;
                pendingConfiguredManifest = null;
                // Marking the text active makes queueConfiguredSync ignore resends of it while the
                // sync runs.
                activeConfiguredManifest = manifestJson;
            }

            syncConfiguredImagesInBackground(manifestJson);

            // Clearing active after the run lets the same text be queued again, so the retry
            // posted by scheduleConfiguredRetry is not discarded as a duplicate.
            synchronized (configuredSyncLock) {
                if (manifestJson.equals(activeConfiguredManifest)) {
                    activeConfiguredManifest = null;
                }
            }
        }
    }

    /**
     * Cannot be undone. It drops every posted callback, interrupts the worker, and clears the
     * image and slides. Refreshes posted later do nothing, because applyLatestSlides checks
     * destroyed.
     */
    void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        imageView.setImageDrawable(null);
        slides.clear();
    }

    /**
     * Rebuilds slides in strict priority. Manifest images come first, and if any exist only they
     * are used. Otherwise nothing is shown once the marker exists. Otherwise bundled assets are
     * followed by the ad-hoc cache.
     */
    private void refreshSlides() {
        slides.clear();

        File[] configuredImages = configuredDirectory.listFiles((dir, name) -> name.endsWith(".img"));
        if (configuredImages != null && configuredImages.length > 0) {
            // Manifest images play oldest-modified first, which is the order in which they were
            // written.
            Arrays.sort(configuredImages, (a, b) -> compareModified(a, b, false));
            String preferredOrientation = preferredOrientation();
            for (File file : configuredImages) {
                // Example: on a 1080x1920 screen only portrait_*.img files are used. auto_ and
                // square_ files appear only when no file matches the orientation.
                if (file.getName().startsWith(preferredOrientation + "_")) {
                    slides.add(new Slide(false, file.getAbsolutePath()));
                }
            }
            if (slides.isEmpty()) {
                for (File file : configuredImages) {
                    slides.add(new Slide(false, file.getAbsolutePath()));
                }
            }
            return;
        }

        // Depois de qualquer sincronização já concluída, mesmo lista vazia significa
        // “não use imagens padrão”. Os assets só aparecem antes da primeira resposta válida.
        if (configuredSyncMarker.isFile()) return;

        try {
            // Bundled assets come from the offline asset folder in alphabetical order. Extensions
            // are matched case-insensitively.
            String[] assets = context.getAssets().list("offline");
            if (assets != null) {
                Arrays.sort(assets);
                for (String asset : assets) {
                    String lower = asset.toLowerCase(Locale.ROOT);
                    if (lower.endsWith(".png") || lower.endsWith(".jpg")
                            || lower.endsWith(".jpeg") || lower.endsWith(".webp")) {
                        slides.add(new Slide(true, asset));
                    }
                }
            }
        } catch (IOException ignored) {}

        File[] cached = cacheDirectory.listFiles((dir, name) -> name.endsWith(".img"));
        if (cached != null) {
            // Ad-hoc cache files are added after the assets, newest first.
            Arrays.sort(cached, (a, b) -> compareModified(a, b, true));
            for (File file : cached) {
                slides.add(new Slide(false, file.getAbsolutePath()));
            }
        }
    }

    /**
     * Called on the main thread after a download or sync. Slides are rebuilt even when hidden, but
     * timing is touched only when visible. With restart false the index is kept if still valid,
     * for example index 5 with only 4 slides becomes 0. The timer restarts so the new slide gets a
     * full ten seconds.
     */
    private void applyLatestSlides(boolean restart) {
        if (destroyed) return;
        refreshSlides();
        if (!isVisible()) return;
        if (restart || slideIndex >= slides.size()) slideIndex = 0;
        showCurrentSlide();
        handler.removeCallbacks(advanceRunnable);
        handler.postDelayed(advanceRunnable, SLIDE_DURATION_MS);
    }

    private void showCurrentSlide() {
        // With no slides a solid colour is shown, and the timer keeps running.
        if (slides.isEmpty()) {
            imageView.setImageDrawable(new ColorDrawable(Color.rgb(10, 22, 43)));
            return;
        }

        int visibleIndex = Math.max(0, Math.min(slideIndex, slides.size() - 1));
        Bitmap bitmap = decode(slides.get(visibleIndex));
        // The undecodable slide is removed only from the in-memory list, not from disk, and the
        // next one is tried. Each pass removes one entry, so at worst the recursion ends in the
        // empty-list branch.
        if (bitmap == null) {
            // O arquivo salvo ficou inválido; não deixa a TV presa em um slide quebrado.
            slides.remove(slideIndex);
            if (slideIndex >= slides.size()) slideIndex = 0;
            showCurrentSlide();
            return;
        }

        // Cancels any running fade, then fades the new bitmap in from transparent over 500 ms.
        imageView.animate().cancel();
        imageView.setAlpha(0f);
        imageView.setImageBitmap(bitmap);
        imageView.animate().alpha(1f).setDuration(500L).start();
    }

    /**
     * The first pass reads only the dimensions. The sample size is then doubled until the image
     * fits within twice the screen size, with the screen counted as at least 640x360. Example on
     * 1920x1080: a 4000x3000 image gives 4000>3840, so sample 2, which decodes to 2000x1500.
     */
    private Bitmap decode(Slide slide) {
        int targetWidth = Math.max(640, context.getResources().getDisplayMetrics().widthPixels);
        int targetHeight = Math.max(360, context.getResources().getDisplayMetrics().heightPixels);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = open(slide)) {
            BitmapFactory.decodeStream(input, null, bounds);
        } catch (IOException error) {
            return null;
        }

        int sample = 1;
        // If the dimensions could not be read they are not positive. The loop then does nothing
        // and the second decode returns null, which the caller treats as a broken slide.
        while (bounds.outWidth / sample > targetWidth * 2 || bounds.outHeight / sample > targetHeight * 2) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, sample);
        // RGB_565 halves memory use per pixel and drops transparency.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        try (InputStream input = open(slide)) {
            return BitmapFactory.decodeStream(input, null, options);
        } catch (IOException | OutOfMemoryError error) {
            return null;
        }
    }

    /**
     * Asset slides hold a name relative to offline/, and file slides hold an absolute path.
     */
    private InputStream open(Slide slide) throws IOException {
        return slide.asset
                ? context.getAssets().open("offline/" + slide.value)
                : new FileInputStream(slide.value);
    }

    /**
     * Accepts either a bare JSON array or an object holding an images or urls array. Entries may
     * be plain URL strings or objects with url and orientation. An object with neither array
     * yields an empty list, which still deletes every file and writes the marker, so nothing is
     * shown.
     */
    private void syncConfiguredImagesInBackground(String manifestJson) {
        boolean completed = false;
        try {
            JSONArray array;
            String trimmed = manifestJson.trim();
            if (trimmed.startsWith("[")) {
                array = new JSONArray(trimmed);
            } else {
                JSONObject root = new JSONObject(trimmed);
                array = root.optJSONArray("images");
                if (array == null) array = root.optJSONArray("urls");
                if (array == null) array = new JSONArray();
            }

            List<ManifestImage> images = new ArrayList<>();
            Set<String> expectedFiles = new HashSet<>();
            // Only 20 accepted entries are counted, and skipped invalid entries do not use up the
            // limit.
            for (int index = 0; index < array.length() && images.size() < MAX_CONFIGURED_IMAGES; index++) {
                JSONObject item = array.opt(index) instanceof JSONObject
                        ? (JSONObject) array.opt(index)
                        : null;
                // Non-object entries are read as strings. An object without url becomes an empty
                // string, which fails the https check and is skipped.
                String url = (item != null ? item.optString("url", "") : array.optString(index, "")).trim();
                if (!url.toLowerCase(Locale.ROOT).startsWith("https://") || url.length() > 1800) continue;
                String orientation = normalizeOrientation(item != null ? item.optString("orientation", "auto") : "auto");
                // The name joins orientation with the URL hash. The same URL listed with two
                // orientations gives two files, while exact repeats collapse through
                // expectedFiles.
                String filename = orientation + "_" + sha256(url) + ".img";
                if (expectedFiles.add(filename)) {
                    images.add(new ManifestImage(url, filename));
                }
            }

            // Sincronização incremental: remove os arquivos que não constam do manifesto.
            File[] existing = configuredDirectory.listFiles();
            if (existing != null) {
                for (File file : existing) {
                    String name = file.getName();
                    if ((name.endsWith(".img") || name.endsWith(".tmp"))
                            && !expectedFiles.contains(name.replace(".tmp", ".img"))) {
                        file.delete();
                    }
                }
            }

            for (ManifestImage image : images) {
                // A different waiting manifest stops this one early, and the finally block then
                // schedules no retry because the newer manifest takes over.
                if (destroyed || hasDifferentPendingConfiguredManifest(manifestJson)) return;
                // One failed image aborts the whole sync, and the finally block schedules a retry
                // of the entire manifest.
                if (!downloadImage(image.url, configuredDirectory, MAX_CONFIGURED_IMAGES, image.filename)) {
                    return;
                }
            }
            pruneCache(configuredDirectory, MAX_CONFIGURED_IMAGES);

            // Every expected file must exist and decode. Any gap leaves the sync incomplete so it
            // is retried.
            for (String filename : expectedFiles) {
                if (!isUsableImage(new File(configuredDirectory, filename))) return;
            }

            // The marker is written only after the first fully successful sync, and nothing here
            // ever deletes it.
            if (!configuredSyncMarker.isFile()) {
                try (FileOutputStream marker = new FileOutputStream(configuredSyncMarker)) {
                    marker.write('1');
                    marker.flush();
                }
            }

            completed = true;
            if (!destroyed) {
                handler.post(() -> applyLatestSlides(false));
            }
        } catch (Exception ignored) {
        } finally {
            // A retry happens only when the sync did not finish, the manager is alive, and no
            // newer manifest is waiting.
            if (!completed && !destroyed && !hasDifferentPendingConfiguredManifest(manifestJson)) {
                scheduleConfiguredRetry(manifestJson);
            }
        }
    }

    /**
     * True only for a waiting manifest whose text differs. The same text pending does not count.
     */
    private boolean hasDifferentPendingConfiguredManifest(String activeManifest) {
        synchronized (configuredSyncLock) {
            return pendingConfiguredManifest != null && !pendingConfiguredManifest.equals(activeManifest);
        }
    }

    /**
     * After 15 s the manifest is requeued only if it is still the latest one received, so a newer
     * manifest arriving in the meantime cancels the retry.
     */
    private void scheduleConfiguredRetry(String manifestJson) {
        if (destroyed) return;
        handler.postDelayed(() -> {
            synchronized (configuredSyncLock) {
                if (destroyed || !manifestJson.equals(latestConfiguredManifest)) return;
            }
            queueConfiguredSync(manifestJson);
        }, CONFIGURED_RETRY_MS);
    }

    /**
     * Overload for the ad-hoc cache, naming the file by the URL hash. A hashing failure returns
     * false.
     */
    private boolean downloadImage(String rawUrl, File directory, int maxFiles) {
        try {
            return downloadImage(rawUrl, directory, maxFiles, sha256(rawUrl) + ".img");
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Returns true when the destination already holds a usable image or was written now, and false
     * on any rejection or error. Redirects are not followed, so a 3xx reply fails the 2xx check.
     */
    private boolean downloadImage(String rawUrl, File directory, int maxFiles, String filename) {
        HttpsURLConnection connection = null;
        try {
            URL url = new URL(rawUrl);
            // Only https is allowed, and only to hosts for which isPublicHost finds no local
            // address.
            if (!"https".equalsIgnoreCase(url.getProtocol()) || !isPublicHost(url.getHost())) return false;

            File destination = new File(directory, filename);
            if (isUsableImage(destination)) return true;
            // A file that exists but is unusable is deleted before it is fetched again.
            if (destination.isFile()) destination.delete();

            connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(10000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "PainelTV-Android/1.1");
            connection.setRequestProperty("Accept", "image/avif,image/webp,image/png,image/jpeg,*/*;q=0.5");
            if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) return false;

            String contentType = connection.getContentType();
            if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("image/")) return false;

            // The whole body is buffered in memory. Reaching 5 MiB plus one byte aborts the
            // download before anything is written.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int total = 0;
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[16 * 1024];
                int read;
                while ((read = input.read(chunk)) >= 0) {
                    total += read;
                    if (total > MAX_IMAGE_BYTES) return false;
                    output.write(chunk, 0, read);
                }
            }

            byte[] bytes = output.toByteArray();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            // Dimensions are checked before writing. The limit is 32,000,000 pixels: 8000x4000
            // passes, 8001x4000 fails.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                    || (long) bounds.outWidth * bounds.outHeight > 32_000_000L) {
                return false;
            }

            // Writing to a .tmp file and then renaming it means the slideshow never lists a partly
            // written .img. The substring removes the four characters of ".img".
            File temporary = new File(directory, filename.substring(0, filename.length() - 4) + ".tmp");
            try (FileOutputStream file = new FileOutputStream(temporary)) {
                file.write(bytes);
                file.flush();
            }
            if (!temporary.renameTo(destination)) {
                temporary.delete();
                return false;
            }
            // The fresh timestamp sets both the prune order and the slide order.
            destination.setLastModified(System.currentTimeMillis());
            pruneCache(directory, maxFiles);
            // A refresh is posted only while visible, since show reloads from disk anyway.
            if (isVisible()) handler.post(() -> applyLatestSlides(false));
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Checks the size range and the header dimensions without decoding pixels. Damaged pixel data
     * can still fail later, and showCurrentSlide then drops that slide.
     */
    private boolean isUsableImage(File file) {
        if (file == null || !file.isFile() || file.length() < 1 || file.length() > MAX_IMAGE_BYTES) return false;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        return bounds.outWidth > 0 && bounds.outHeight > 0
                && (long) bounds.outWidth * bounds.outHeight <= 32_000_000L;
    }

    /**
     * Resolves the host name on the calling thread. It rejects the host if any resolved address is
     * a wildcard, loopback, link-local or site-local address, and also when the lookup fails.
     */
    private boolean isPublicHost(String host) {
        if (host == null || host.isEmpty() || "localhost".equalsIgnoreCase(host)) return false;
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            if (addresses.length == 0) return false;
            for (InetAddress address : addresses) {
                if (address.isAnyLocalAddress() || address.isLoopbackAddress()
                        || address.isLinkLocalAddress() || address.isSiteLocalAddress()) {
                    return false;
                }
            }
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Keeps the maxFiles newest .img files by modification time. Example: 14 files with a limit of
     * 12 delete the two oldest.
     */
    private void pruneCache(File directory, int maxFiles) {
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".img"));
        if (files == null || files.length <= maxFiles) return;
        Arrays.sort(files, (a, b) -> compareModified(a, b, true));
        for (int index = maxFiles; index < files.length; index++) files[index].delete();
    }

    /**
     * Uses a three-way comparison instead of casting the long difference to int. newestFirst
     * reverses the result.
     */
    private static int compareModified(File first, File second, boolean newestFirst) {
        long firstTime = first.lastModified();
        long secondTime = second.lastModified();
        int result = firstTime < secondTime ? -1 : firstTime == secondTime ? 0 : 1;
        return newestFirst ? -result : result;
    }

    /**
     * Produces 64 lowercase hex characters, so a URL's characters never reach the file system.
     */
    private static String sha256(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes("UTF-8"));
        StringBuilder result = new StringBuilder();
        for (byte current : digest) {
            result.append(String.format(Locale.ROOT, "%02x", current));
        }
        return result.toString();
    }

    /**
     * Uses the view size once it has been laid out, and display metrics before that. A square
     * screen counts as landscape.
     */
    private String preferredOrientation() {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0) {
            width = context.getResources().getDisplayMetrics().widthPixels;
            height = context.getResources().getDisplayMetrics().heightPixels;
        }
        return height > width ? "portrait" : "landscape";
    }

    /**
     * Matching ignores case and surrounding spaces. A missing or unknown value becomes auto.
     */
    private static String normalizeOrientation(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if ("landscape".equals(normalized) || "portrait".equals(normalized) || "square".equals(normalized)) {
            return normalized;
        }
        return "auto";
    }

    /**
     * When asset is true, value is a name under offline/. Otherwise it is an absolute file path.
     */
    private static final class Slide {
        final boolean asset;
        final String value;

        Slide(boolean asset, String value) {
            this.asset = asset;
            this.value = value;
        }
    }

    /**
     * Pairs a manifest URL with its target file name, which includes the orientation.
     */
    private static final class ManifestImage {
        final String url;
        final String filename;

        ManifestImage(String url, String filename) {
            this.url = url;
            this.filename = filename;
        }
    }
}
