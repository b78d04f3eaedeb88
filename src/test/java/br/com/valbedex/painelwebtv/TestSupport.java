package br.com.valbedex.painelwebtv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import panel.PanelServer;

/** Helpers shared by the tests and the TV host. */
final class TestSupport {
    private TestSupport() {
    }

    /** Every view of a type under root, depth first. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        final List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) {
                found.addAll(all(group.getChildAt(index), type));
            }
        }
        return found;
    }

    static <T extends View> T find(View root, Class<T> type) {
        return all(root, type).get(0);
    }

    /** The texts on screen, in view order, fields included. */
    static List<String> shownTexts(View root) {
        final List<String> texts = new ArrayList<>();
        for (TextView view : all(root, TextView.class)) {
            if (view.isShown() && view.getText().length() > 0) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    /** The visible view whose text is exactly label. */
    static TextView withText(View root, String label) {
        for (TextView view : all(root, TextView.class)) {
            if (view.isShown() && label.contentEquals(view.getText())) {
                return view;
            }
        }
        throw new AssertionError("nada na tela com o texto " + label);
    }

    static void click(View root, String label) {
        withText(root, label).performClick();
    }

    /** Runs the main looper until the condition holds, giving background threads time. */
    static void waitFor(BooleanSupplier condition) {
        final long end = System.nanoTime() + 15_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("a condição não chegou a tempo", System.nanoTime() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
    }

    /** Copies the built sample panel (target/panel, with its update APK) and serves the copy. */
    static PanelServer servePanel(Path folder) throws Exception {
        final Path sample = Paths.get("target/panel");
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                final Path copy = folder.resolve(sample.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy);
                }
            }
        }
        return PanelServer.start(folder, Paths.get("stubs/panel/panel.p12"),
                org.conscrypt.Conscrypt.newProvider());
    }

    /** Plays the installer: the session's result reaches the app's receiver. */
    static void installerAnswers(int session, int status) throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        PendingIntent.getBroadcast(app, session, new Intent(app, UpdateInstallReceiver.class)
                        .setAction(AppUpdater.ACTION_INSTALL_STATUS),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
                .send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric's session commit sends its status at once, with no status; the installer that
     * this shadow stands for answers later, when the test or the host sends the result.
     */
    @Implements(PackageInstaller.Session.class)
    public static class QuietSession extends ShadowPackageInstaller.ShadowSession {
        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
        }
    }
}
