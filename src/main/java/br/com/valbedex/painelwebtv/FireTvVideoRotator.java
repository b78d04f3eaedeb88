/*
 * Rotates the layer of every SurfaceView under a root view by 90 degrees, writing a matrix and
 * position straight to each view's SurfaceControl through reflection, and installs a script that
 * letterboxes YouTube video inside frames to suit the rotated layer. On the window thread, a
 * pre-draw listener and a 150 ms scan walk the view tree, compute one transform per sized
 * SurfaceView and publish the list through the volatile targets field. A dedicated HandlerThread
 * reapplies every published target about every 33 ms, so a layer that gets reset is rotated again
 * within one tick. start must run before either loop works, and stop ends both loops and empties
 * the list. The reflection handles are static, filled once by ensureHiddenApi and shared by all
 * instances.
 */
package br.com.valbedex.painelwebtv;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

final class FireTvVideoRotator {
    /**
     * Worked number: across a 1920-pixel edge this diagonal term moves a point by at most 1920 ×
     * 0.0001 ≈ 0.19 px, so the rotation stays visually exact.
     */
    static final float GPU_COMPOSITION_SKEW = 0.0001f;

    private static final String TAG = "PainelTvRotator";
    private static final long SCAN_INTERVAL_MS = 150L;
    private static final long APPLY_INTERVAL_MS = 33L; // ~30 aplicações/s na thread exclusiva
    /**
     * Returns at once in a top-level page, so it only acts inside frames. There it makes
     * isTypeSupported, canPlayType and decodingInfo reject codec strings matching the block
     * pattern, and keeps a style element that pins the video to a centred box with the video's
     * shape turned sideways. Example: a 1920x1080 video gives aspect 1.778; in a 1920x1080 frame,
     * H/W = 0.5625 ≤ aspect, so h = 1080, w = round(1080/1.778) = 608 and left = 656.
     * Viewport-unit CSS is the fallback when the size is unknown. Media events, resize and a 300
     * ms timer reapply the style.
     */
    private static final String YOUTUBE_ROTATE_SCRIPT =
            "(function(){if(window.top===window)return;"
                    + "var block=/av0?1|vp8/i;"
                    + "try{var MS=window.MediaSource;if(MS&&MS.isTypeSupported){var its=MS.isTypeSupported.bind(MS);"
                    + "MS.isTypeSupported=function(t){return block.test(String(t))?false:its(t);};}"
                    + "var cpt=HTMLMediaElement.prototype.canPlayType;"
                    + "HTMLMediaElement.prototype.canPlayType=function(t){return block.test(String(t))?'':cpt.call(this,t);};"
                    + "var mc=navigator.mediaCapabilities;if(mc&&mc.decodingInfo){var di=mc.decodingInfo.bind(mc);"
                    + "mc.decodingInfo=function(c){var ct=c&&c.video&&c.video.contentType;"
                    + "if(ct&&block.test(ct))return Promise.resolve({supported:false,smooth:false,powerEfficient:false});"
                    + "return di(c);};}}catch(e){}"
                    + "var style=null,aspect=16/9,last='';"
                    + "var hide='.ytp-chrome-top,.ytp-chrome-bottom,.ytp-gradient-top,.ytp-gradient-bottom,.ytp-spinner,.ytp-pause-overlay,.ytp-watermark,.ytp-large-play-button,.ytp-cued-thumbnail-overlay,.ytp-ce-element,.ytp-endscreen-content,.html5-endscreen,.ytp-impression-link,.ytp-paid-content-overlay,.iv-branding,.ytp-show-cards-title,.ytp-title{display:none!important}';"
                    + "var base='video{position:fixed!important;max-width:none!important;max-height:none!important;"
                    + "object-fit:fill!important;transform:none!important;margin:0!important;';"
                    + "function cssUnits(){return base+'left:0!important;right:0!important;top:0!important;bottom:0!important;"
                    + "margin:auto!important;width:min(100vw,calc(100vh / '+aspect+'))!important;"
                    + "height:min(100vh,calc(100vw * '+aspect+'))!important}'+hide;}"
                    + "function css(){var d=document.documentElement;"
                    + "var W=window.innerWidth||(d&&d.clientWidth),H=window.innerHeight||(d&&d.clientHeight);"
                    + "if(!W||!H)return cssUnits();var w,h;"
                    + "if(aspect>=H/W){h=H;w=Math.min(W,Math.round(H/aspect));}"
                    + "else{w=W;h=Math.min(H,Math.round(W*aspect));}"
                    + "return base+'left:'+Math.floor((W-w)/2)+'px!important;top:'+Math.floor((H-h)/2)+'px!important;"
                    + "width:'+w+'px!important;height:'+h+'px!important}'+hide;}"
                    + "function apply(){var host=document.head||document.documentElement;if(!host)return;"
                    + "if(!style||!style.parentNode){style=document.createElement('style');style.id='painel-tv-rotate';"
                    + "host.appendChild(style);last='';}var c=css();if(c&&c!==last){style.textContent=c;last=c;}}"
                    + "function onMedia(e){var v=e.target;if(!v||v.tagName!=='VIDEO')return;"
                    + "if(v.videoWidth&&v.videoHeight)aspect=v.videoWidth/v.videoHeight;apply();}"
                    + "['loadstart','loadedmetadata','resize','playing'].forEach(function(n){document.addEventListener(n,onMedia,true);});"
                    + "window.addEventListener('resize',apply);document.addEventListener('DOMContentLoaded',apply);"
                    + "apply();setInterval(apply,300);})();";

    /**
     * Written under the class lock by ensureHiddenApi. They are only read after that synchronized
     * call returns, which makes the writes visible on the apply thread too.
     */
    private static Method openTransactionMethod;
    private static Method closeTransactionMethod;
    private static Field surfaceControlField;
    /**
     * One-entry cache: the setMatrix/setPosition pair for the last SurfaceControl runtime class
     * seen.
     */
    private static Class<?> cachedLayerClass;
    private static Method[] cachedLayerMethods;
    private static boolean hiddenApiReady;

    private final View root;
    private final boolean counterClockwise;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Scratch buffer reused by collect for getLocationInWindow; only touched on the window thread.
     */
    private final int[] location = new int[2];
    /**
     * Always replaced whole and never mutated, so the apply thread can iterate one list while the
     * window thread publishes the next.
     */
    private volatile List<Target> targets = Collections.emptyList();
    private HandlerThread applyThread;
    private Handler applyHandler;
    /**
     * Read by ticks on both threads; stop sets it false so queued ticks return without reposting.
     */
    private volatile boolean running;
    /**
     * Keeps the warning to the first failure of this instance; later failures are silent.
     */
    private boolean loggedFailure;

    FireTvVideoRotator(View root, boolean counterClockwise) {
        this.root = root;
        this.counterClockwise = counterClockwise;
    }

    /**
     * Registers the script to run at document start for frames from the two YouTube origins. With
     * a null view or a WebView without DOCUMENT_START_SCRIPT, nothing is installed.
     */
    static void installYoutubeScript(WebView webView) {
        if (webView == null || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            return;
        }
        WebViewCompat.addDocumentStartJavaScript(
                webView,
                YOUTUBE_ROTATE_SCRIPT,
                new HashSet<>(Arrays.asList(
                        "https://www.youtube.com",
                        "https://www.youtube-nocookie.com")));
    }

    /**
     * Returns early while running. The thread and its handler must exist before applyTick is
     * posted. Calling start after stop builds a fresh thread.
     */
    void start() {
        if (running) {
            return;
        }
        running = true;
        // Thread dedicada que reaplica a transformação periodicamente.
        applyThread = new HandlerThread("PainelTvRotator");
        applyThread.start();
        applyHandler = new Handler(applyThread.getLooper());
        root.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        mainHandler.post(scanTick);
        applyHandler.post(applyTick);
    }

    void stop() {
        // Cleared first, so ticks already queued on either thread stop rescheduling themselves.
        running = false;
        mainHandler.removeCallbacks(scanTick);
        ViewTreeObserver observer = root.getViewTreeObserver();
        // Removing a listener from a dead observer throws, so the removal is skipped once the tree
        // is gone.
        if (observer.isAlive()) {
            observer.removeOnPreDrawListener(preDrawListener);
        }
        if (applyThread != null) {
            // quitSafely still runs messages already due, so one more applyTick may execute; it
            // sees running false and returns.
            applyThread.quitSafely();
        }
        applyThread = null;
        applyHandler = null;
        targets = Collections.emptyList();
    }

    /** Reencontra os SurfaceViews na thread da janela; roda em preDraw e a cada 150 ms. */
    private void refreshTargets() {
        // Old snapshot, used only to find layers that are new or whose transform changed.
        List<Target> previous = targets;
        List<Target> fresh = new ArrayList<>();
        collect(root, fresh);
        targets = fresh;
        // Aplica de imediato nas camadas novas ou alteradas, sem esperar o próximo ciclo.
        for (Target target : fresh) {
            // sameAs matches on view identity plus transform contents, so a surface that moved or
            // resized is applied right away instead of at the next 33 ms tick.
            if (!sameAs(previous, target)) {
                apply(target);
            }
        }
    }

    /**
     * Depth-first walk. A surface with zero width or height is skipped, which also keeps
     * layerTransform from dividing by zero.
     */
    private void collect(View view, List<Target> out) {
        if (view instanceof SurfaceView) {
            SurfaceView surface = (SurfaceView) view;
            int w = surface.getWidth();
            int h = surface.getHeight();
            if (w <= 0 || h <= 0) {
                return;
            }
            // Window coordinates give the layer offset that layerTransform adds to the position.
            surface.getLocationInWindow(location);
            out.add(new Target(surface, layerTransform(
                    location[0], location[1], w, h, counterClockwise)));
            return;
        }
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            collect(group.getChildAt(i), out);
        }
    }

    /**
     * Linear scan of the previous list; a target counts as known only if both the view and all six
     * floats match.
     */
    private static boolean sameAs(List<Target> previous, Target candidate) {
        SurfaceView candidateView = candidate.view.get();
        for (Target old : previous) {
            if (old.view.get() == candidateView && Arrays.equals(old.transform, candidate.transform)) {
                return true;
            }
        }
        return false;
    }

    /** Roda a cada ~33 ms na thread dedicada. */
    private void applyAll() {
        // Iterates whichever list was last published; a concurrent refreshTargets swaps the field
        // and never touches this list.
        for (Target target : targets) {
            apply(target);
        }
    }

    /**
     * Runs on both threads: from refreshTargets on the window thread and from applyAll on the
     * apply thread. Returns quietly when the view was collected or has no SurfaceControl yet. Any
     * throwable, including a failed ensureHiddenApi, is caught and logged once, so the video then
     * simply stays unrotated.
     */
    private void apply(Target target) {
        SurfaceView view = target.view.get();
        if (view == null) {
            return;
        }
        float[] m = target.transform;
        try {
            ensureHiddenApi();
            Object surfaceControl = surfaceControlField.get(view);
            if (surfaceControl == null) {
                return;
            }
            Method[] layerMethods = layerMethods(surfaceControl.getClass());
            Method setMatrix = layerMethods[0];
            Method setPosition = layerMethods[1];
            // Matrix and position are set inside one global transaction. It is closed in finally
            // even if a setter throws, so it is never left open.
            openTransactionMethod.invoke(null);
            try {
                setMatrix.invoke(surfaceControl, m[0], m[1], m[2], m[3]);
                setPosition.invoke(surfaceControl, m[4], m[5]);
            } finally {
                closeTransactionMethod.invoke(null);
            }
        } catch (Throwable t) {
            if (!loggedFailure) {
                Log.w(TAG, "Não foi possível girar a camada do vídeo", t);
            }
            loggedFailure = true;
        }
    }

    /**
     * Matriz e posição que giram a camada em 90 graus dentro do retângulo da
     * superfície. Horário: position=(x+width,y). Anti-horário:
     * position=(x,y+height). GPU_COMPOSITION_SKEW ocupa a diagonal da matriz
     * no lugar de zero.
     */
    static float[] layerTransform(
            float x,
            float y,
            float width,
            float height,
            boolean counterClockwise) {
        // Worked example, clockwise, at x=0, y=0, 1920x1080: widthScale = 1.778 and heightScale =
        // 0.5625, giving matrix (0.0001, 0.5625, -1.778, 0.0001) and position (1920, 0). The
        // factors swap the aspect: 1920 × 0.5625 = 1080 and 1080 × 1.778 = 1920, so the turned
        // layer fills the same rectangle.
        float widthScale = width / height;
        float heightScale = height / width;
        // Counter-clockwise flips the signs of both off-diagonal terms and anchors at the
        // bottom-left corner instead of the top-right.
        if (counterClockwise) {
            return new float[] {
                    GPU_COMPOSITION_SKEW, -heightScale, widthScale, GPU_COMPOSITION_SKEW,
                    x, y + height };
        }
        return new float[] {
                GPU_COMPOSITION_SKEW, heightScale, -widthScale, GPU_COMPOSITION_SKEW,
                x + width, y };
    }

    /**
     * Probes SurfaceControl itself, including superclasses. apply instead looks the setters up on
     * the runtime class of the field value. Any throwable, errors included, yields false with a
     * warning.
     */
    static boolean isSupported() {
        try {
            ensureHiddenApi();
            Class<?> controlClass = Class.forName("android.view.SurfaceControl");
            findMethod(controlClass, "setMatrix",
                    float.class, float.class, float.class, float.class);
            findMethod(controlClass, "setPosition", float.class, float.class);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "Rotação da camada do vídeo indisponível neste aparelho", t);
            return false;
        }
    }

    private final Runnable scanTick = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 150 ms only while running, so surfaces are rescanned even when
            // no frame is drawn.
            if (!running) {
                return;
            }
            refreshTargets();
            mainHandler.postDelayed(this, SCAN_INTERVAL_MS);
        }
    };

    private final Runnable applyTick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            applyAll();
            // Read once into a local, because stop can null the field on the window thread between
            // the check and the post.
            Handler handler = applyHandler;
            if (handler != null) {
                handler.postDelayed(this, APPLY_INTERVAL_MS);
            }
        }
    };

    /** Roda na thread da janela antes de cada quadro. */
    private final ViewTreeObserver.OnPreDrawListener preDrawListener = () -> {
        // Rescans before every frame, so a moved surface gets its new transform before it is
        // drawn. Returning true never cancels the draw.
        if (running) {
            refreshTargets();
        }
        return true;
    };

    /**
     * Synchronized, so only one thread does the setup and later calls return at once. If any step
     * throws, hiddenApiReady stays false and the whole sequence is retried on the next call.
     */
    private static synchronized void ensureHiddenApi() throws Exception {
        if (hiddenApiReady) {
            return;
        }
        // VMRuntime is reached through reflected Class methods rather than direct calls, then
        // setHiddenApiExemptions is invoked on the runtime instance.
        Method forName = Class.class.getDeclaredMethod("forName", String.class);
        Method getDeclaredMethod = Class.class.getDeclaredMethod(
                "getDeclaredMethod", String.class, Class[].class);
        Class<?> vmRuntime = (Class<?>) forName.invoke(null, "dalvik.system.VMRuntime");
        // A null parameter array is treated as no parameters, which selects the no-argument
        // getRuntime.
        Method getRuntime = (Method) getDeclaredMethod.invoke(vmRuntime, "getRuntime", null);
        Method setExemptions = (Method) getDeclaredMethod.invoke(
                vmRuntime, "setHiddenApiExemptions", new Class<?>[] {String[].class});
        Object runtime = getRuntime.invoke(null);
        // The String[] is wrapped in an Object[] so invoke passes it as the single argument
        // instead of spreading it as varargs.
        setExemptions.invoke(runtime, new Object[] {new String[] {"L"}});

        Class<?> controlClass = Class.forName("android.view.SurfaceControl");
        // Read per view in apply; it is null until that view's surface exists.
        surfaceControlField = SurfaceView.class.getDeclaredField("mSurfaceControl");
        surfaceControlField.setAccessible(true);
        openTransactionMethod = controlClass.getDeclaredMethod("openTransaction");
        closeTransactionMethod = controlClass.getDeclaredMethod("closeTransaction");
        openTransactionMethod.setAccessible(true);
        closeTransactionMethod.setAccessible(true);
        hiddenApiReady = true;
    }

    private static synchronized Method[] layerMethods(Class<?> layerClass)
            throws NoSuchMethodException {
        // Compared by identity, so the lookup runs again only when a different runtime class
        // arrives.
        if (layerClass != cachedLayerClass) {
            Method setMatrix = findMethod(layerClass, "setMatrix",
                    float.class, float.class, float.class, float.class);
            Method setPosition = findMethod(layerClass, "setPosition",
                    float.class, float.class);
            // Index 0 holds setMatrix and index 1 holds setPosition, the order apply unpacks. A
            // new array is assigned rather than the old one mutated.
            cachedLayerMethods = new Method[] {setMatrix, setPosition};
            cachedLayerClass = layerClass;
        }
        return cachedLayerMethods;
    }

    /**
     * Climbs superclasses because getDeclaredMethod only sees a class's own declarations. The
     * exception names the starting class.
     */
    private static Method findMethod(Class<?> type, String name, Class<?>... params)
            throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(name, params);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    /**
     * The surface is held weakly, so a view removed from the tree can be collected even while the
     * apply thread still holds this list.
     */
    private static final class Target {
        final WeakReference<SurfaceView> view;
        final float[] transform;

        Target(SurfaceView view, float[] transform) {
            this.view = new WeakReference<>(view);
            this.transform = transform;
        }
    }
}
