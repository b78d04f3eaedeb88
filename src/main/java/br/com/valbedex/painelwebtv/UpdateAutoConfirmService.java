/*
 * Watches accessibility events and clicks the package installer's confirm button when
 * AppUpdateRules allows it for the stored update status. Checks run cheapest first: event package
 * and state, then the session, then the active window's text and package, and only then the button
 * search. The static lastClickedSession is shared by every event in the process, so one session is
 * clicked at most once.
 */
package br.com.valbedex.painelwebtv;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Confirma o diálogo do instalador de pacotes durante uma atualização do app.
 *
 * Só clica quando o estado da atualização, o pacote do evento e o da janela
 * ativa permitem, e no máximo uma vez por sessão de instalação.
 */
public final class UpdateAutoConfirmService extends AccessibilityService {
    private static final String OK_BUTTON_ID = "com.android.packageinstaller:id/ok_button";
    /** Sessão já confirmada; evita clicar duas vezes no mesmo diálogo. */
    private static volatile int lastClickedSession = Integer.MIN_VALUE;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) {
            return;
        }
        String eventPackage = event.getPackageName() == null
                ? null
                : event.getPackageName().toString();
        // Re-read on every event, so a status written by the updater takes effect on the next
        // event.
        ConfigStore store = new ConfigStore(this);
        ConfigStore.UpdateStatus status = store.readUpdateStatus();

        // Descarta pela identidade do evento antes de procurar texto na janela.
        if (!AppUpdateRules.shouldAutoConfirm(eventPackage, status.state, true)) {
            return;
        }
        // Não clica de novo numa sessão já confirmada.
        if (!AppUpdateRules.isClickableSession(status.sessionId, lastClickedSession)) {
            return;
        }

        AccessibilityNodeInfo window = getRootInActiveWindow();
        if (window == null) {
            return;
        }
        String windowPackage = window.getPackageName() == null
                ? null
                : window.getPackageName().toString();
        // The dialog must show the app's loaded label somewhere for hasAppName to be true.
        String appName = String.valueOf(getApplicationInfo().loadLabel(getPackageManager()));
        boolean hasAppName = !window.findAccessibilityNodeInfosByText(appName).isEmpty();
        if (!AppUpdateRules.shouldAutoConfirm(eventPackage, status.state, hasAppName)) {
            return;
        }
        // Confere também o pacote da janela ativa, que pode diferir do evento.
        if (!AppUpdateRules.shouldAutoConfirm(windowPackage, status.state, hasAppName)) {
            return;
        }

        AccessibilityNodeInfo button = findInstallButton(window);
        if (button == null || !button.isEnabled()) {
            return;
        }
        // The session is recorded only when the click reports success, so a failed click lets a
        // later event try again.
        if (button.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
            lastClickedSession = status.sessionId;
        }
    }

    @Override
    public void onInterrupt() {
    }

    private static AccessibilityNodeInfo findInstallButton(AccessibilityNodeInfo window) {
        // An id match must still carry an install label; otherwise the text search runs, trying
        // the labels in this fixed order.
        for (AccessibilityNodeInfo byId : window.findAccessibilityNodeInfosByViewId(OK_BUTTON_ID)) {
            if (AppUpdateRules.isInstallButtonLabel(String.valueOf(byId.getText()))) {
                return byId;
            }
        }
        // Sem o id padrão, procura um botão clicável pelo texto.
        for (String label : new String[] {"INSTALAR", "INSTALL", "ATUALIZAR", "UPDATE"}) {
            for (AccessibilityNodeInfo node : window.findAccessibilityNodeInfosByText(label)) {
                if (node.isClickable() && AppUpdateRules.isInstallButtonLabel(String.valueOf(node.getText()))) {
                    return node;
                }
            }
        }
        return null;
    }
}
