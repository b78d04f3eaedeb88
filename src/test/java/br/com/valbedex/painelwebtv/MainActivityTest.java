package br.com.valbedex.painelwebtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstRunSavesAndOpens() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher " + launcher);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        EditText code = (EditText) activity.getWindow().getCurrentFocus();
        code.setText("https://panel.example/loja1/");
        click(root, "Salvar e abrir");
        assertTrue(new ConfigStore(app).read().isConfigured());
        WebView web = find(root, WebView.class);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        assertEquals("https://panel.example/loja1/", shadowOf(web).getLastLoadedUrl());
        System.out.println(shadowOf(app).getNextStartedService());
    }

    static void click(View root, String label) {
        for (Button b : all(root, Button.class)) if (label.contentEquals(b.getText())) { assertTrue(b.performClick()); return; }
        throw new AssertionError("no button " + label);
    }
    static <T extends View> T find(View root, Class<T> type) { return all(root, type).get(0); }
    static <T extends View> java.util.List<T> all(View root, Class<T> type) {
        java.util.List<T> out = new java.util.ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return out;
    }
}
