/*
 * Pure decision helpers for the self-update flow, free of Android types, so they work on plain
 * strings and numbers. Callers pass a persisted state string plus epoch-millisecond timestamps,
 * and each method answers one question. The questions are whether to install a downloaded archive,
 * whether a task still holds the lock, which final state a stalled task should settle to, and
 * whether a countdown or confirmation window is open. A task counts as in progress in the
 * checking, waiting_ok and countdown states; time rules measure either from the task's start or
 * from its last state change. The installer-package, label and URL checks serve the screen-reading
 * auto-confirm and download paths.
 */
package br.com.valbedex.painelwebtv;

import java.net.URI;
import java.util.Locale;

/**
 * Regras puras do upgrade automático do app (sem Android).
 *
 * Fluxo: baixa o APK → confere que o pacote é o mesmo e o versionCode é
 * maior → contagem de 60s → a tela de instalação do sistema é confirmada.
 */
final class AppUpdateRules {
    private AppUpdateRules() {
    }

    /**
     * Returned by decideAfterDownload instead of a state when the archive should go ahead; it is
     * not in KNOWN_STATES, so isKnownState rejects it.
     */
    static final String DECISION_INSTALL = "install";

    /** Estados publicados ao servidor/painel. */
    static final String STATE_IDLE = "idle";
    static final String STATE_CHECKING = "checking";
    static final String STATE_UP_TO_DATE = "up_to_date";
    static final String STATE_UPDATED = "updated";
    static final String STATE_CANCELLED = "cancelled";
    static final String STATE_TIMEOUT = "timeout";
    static final String STATE_ERROR = "error";
    /** Contagem regressiva: a pessoa ainda pode desistir. */
    static final String STATE_COUNTDOWN = "countdown";
    /** Tela de confirmação aberta; o app tenta confirmar sozinho. */
    static final String STATE_WAITING_OK = "waiting_ok";
    /** Sem a permissão especial de instalar apps. */
    static final String STATE_NO_PERMISSION = "no_permission";

    /** Tempo entre o "Atualizar" e a instalação de fato. */
    static final long COUNTDOWN_MILLIS = 60_000L;

    /** Quanto tempo a TV espera a pessoa dar o OK. Passou disso, a sessão é abandonada. */
    static final long OK_WAIT_MILLIS = 600_000L;

    /** Limite após o qual uma tarefa em curso é considerada travada. */
    static final long STUCK_MILLIS = 15 * 60_000L;

    /**
     * Whitelist for isKnownState; a new STATE_ constant must be added here as well, or it will be
     * rejected.
     */
    private static final String[] KNOWN_STATES = {
            STATE_IDLE, STATE_CHECKING, STATE_WAITING_OK, STATE_NO_PERMISSION,
            STATE_UP_TO_DATE, STATE_UPDATED, STATE_CANCELLED, STATE_TIMEOUT,
            STATE_ERROR, STATE_COUNTDOWN
    };

    /** Pacotes do instalador de sistema. */
    private static final String[] INSTALLER_PACKAGES = {
            "com.android.packageinstaller",
            "com.google.android.packageinstaller"
    };

    /** Nome do botão de instalar em PT-BR e EN. */
    private static final String[] INSTALL_LABELS = {
            "instalar", "install", "atualizar", "update"
    };

    /**
     * Depois de baixar: o pacote tem que ser o próprio app e o versionCode
     * maior. Qualquer outra coisa não instala nada.
     */
    static String decideAfterDownload(
            String ownPackage,
            int installedVersionCode,
            String archivePackage,
            int archiveVersionCode
    ) {
        // A missing or foreign package name is an error even when its version is higher, so
        // another app's archive never gets the install decision.
        if (archivePackage == null || ownPackage == null || !ownPackage.equals(archivePackage)) {
            return STATE_ERROR;
        }

        // Strictly greater: installed 24 with archive 24 gives up_to_date, and archive 25 gives
        // install.
        return archiveVersionCode > installedVersionCode ? DECISION_INSTALL : STATE_UP_TO_DATE;
    }

    static boolean isKnownState(String state) {
        if (state == null) {
            return false;
        }
        for (String known : KNOWN_STATES) {
            if (known.equals(state)) {
                return true;
            }
        }
        return false;
    }

    /** Uma tarefa já em curso impede outra. Passou do limite, a trava morreu. */
    static boolean isUpdateBusy(String state, long startedAtMillis, long nowMillis) {
        // Stale locks expire: a checking state started at t=0 blocks a new start until now reaches
        // 900000 ms, after which a repeated command can take over. Terminal states never block.
        return isInProgress(state) && nowMillis - startedAtMillis < STUCK_MILLIS;
    }

    /**
     * Desfecho conhecido: versão nova instalada confirma, estado velho deu
     * prazo. Do contrário null ("espera").
     */
    static String settledState(
            String state,
            long startedAtMillis,
            long changedAtMillis,
            long nowMillis,
            int installedVersionCode,
            int expectedVersionCode
    ) {
        // Timeout is included, so a session that timed out but installed anyway can still be
        // promoted to updated.
        boolean inProgress = isInProgress(state) || STATE_TIMEOUT.equals(state);
        // An expectedVersionCode of zero or less means no target was recorded, so nothing can be
        // confirmed from the installed version.
        boolean installed = inProgress && expectedVersionCode > 0
                && installedVersionCode >= expectedVersionCode;
        if (installed) {
            return STATE_UPDATED;
        }
        // Waiting_ok is timed from its last change, not from the task start, so the 600000 ms wait
        // begins when the state entered waiting_ok.
        if (STATE_WAITING_OK.equals(state)
                && nowMillis - changedAtMillis >= OK_WAIT_MILLIS) {
            return STATE_TIMEOUT;
        }
        // The download and countdown phases share the 15-minute stuck limit, counted from the
        // start; a countdown started at 0 and checked at 900000 settles to timeout.
        boolean beforeInstall = STATE_CHECKING.equals(state)
                || STATE_COUNTDOWN.equals(state);
        if (beforeInstall && nowMillis - startedAtMillis >= STUCK_MILLIS) {
            return STATE_TIMEOUT;
        }
        // Null means keep waiting; terminal states and timeout without a new version also end
        // here, so callers leave them unchanged.
        return null;
    }

    /**
     * Há janela de confirmação aberta agora? Vale a espera do OK, a falta de
     * permissão e a contagem, dentro do prazo de espera.
     */
    static boolean isConfirmationScreenUp(String state, long changedAtMillis, long nowMillis) {
        boolean confirming = STATE_WAITING_OK.equals(state)
                || STATE_NO_PERMISSION.equals(state)
                || STATE_COUNTDOWN.equals(state);
        // For example, changed at 0 gives true at now 599999 and false at 600000.
        return confirming && nowMillis - changedAtMillis < OK_WAIT_MILLIS;
    }

    /** O prazo "volte ao painel" já passou. */
    static boolean isDeadlineDue(long deadlineMillis, long nowMillis) {
        // A deadline of zero or below means none is set.
        return deadlineMillis > 0 && nowMillis >= deadlineMillis;
    }

    /** A contagem terminou: a tela de confirmação do sistema deve abrir. */
    static boolean isCountdownDue(String state, long untilMillis, long nowMillis) {
        // An untilMillis of zero or below means no countdown end was stored.
        return STATE_COUNTDOWN.equals(state) && untilMillis > 0 && nowMillis >= untilMillis;
    }

    /** 0 quando já passou. */
    static int secondsLeft(long untilMillis, long nowMillis) {
        long remaining = untilMillis - nowMillis;
        if (remaining <= 0) {
            return 0;
        }
        // Rounds up, so the display reaches 0 only when the time is over: 59001 ms left gives 60
        // and 1 ms gives 1. The cap of 60 matches COUNTDOWN_MILLIS.
        long seconds = (remaining + 999) / 1000;
        return (int) Math.min(60, seconds);
    }

    /**
     * A confirmação automática só vale na espera do OK, no instalador de
     * sistema, com o nome do app na tela.
     */
    static boolean shouldAutoConfirm(
            String eventPackage,
            String state,
            boolean windowMentionsApp
    ) {
        // All three conditions must hold; the package comparison is exact and case-sensitive.
        if (eventPackage == null || !windowMentionsApp || !STATE_WAITING_OK.equals(state)) {
            return false;
        }
        for (String installer : INSTALLER_PACKAGES) {
            if (installer.equals(eventPackage)) {
                return true;
            }
        }
        return false;
    }

    /** Sessão válida e ainda não clicada. */
    static boolean isClickableSession(int candidateSessionId, int lastClickedSessionId) {
        // Negative ids mean no session; comparing with the last clicked id keeps one session from
        // being confirmed twice.
        return candidateSessionId >= 0 && candidateSessionId != lastClickedSessionId;
    }

    /** É a ação do botão "instalar"? */
    static boolean isInstallButtonLabel(String text) {
        if (text == null) {
            return false;
        }
        // Trimmed and lowercased with Locale.ROOT, so " Install " matches while "Install app" does
        // not; only whole labels count.
        String label = text.trim().toLowerCase(Locale.ROOT);
        for (String candidate : INSTALL_LABELS) {
            if (candidate.equals(label)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Defines the states that count as an active task for isUpdateBusy and settledState.
     */
    private static boolean isInProgress(String state) {
        return STATE_CHECKING.equals(state)
                || STATE_WAITING_OK.equals(state)
                || STATE_COUNTDOWN.equals(state);
    }

    /**
     * Só aceita baixar o APK do host da marca, por HTTPS, sem credenciais na
     * URL e com caminho terminado em .apk.
     */
    static boolean isAllowedUpdateUrl(String url, String brandHost) {
        if (url == null || brandHost == null) {
            return false;
        }

        try {
            // A malformed URL throws URISyntaxException, which the catch turns into not allowed.
            URI uri = new URI(url.trim());
            String host = uri.getHost();
            String path = uri.getPath();

            // The host must equal brandHost apart from case, so subdomains are refused.
            // getUserInfo rejects user:password@ URLs, and the path check ignores the query, so
            // "/app.apk?x=1" passes.
            return "https".equalsIgnoreCase(uri.getScheme())
                    && host != null
                    && host.equalsIgnoreCase(brandHost)
                    && uri.getUserInfo() == null
                    && path != null
                    && path.toLowerCase(Locale.ROOT).endsWith(".apk");
        } catch (Exception error) {
            return false;
        }
    }
}
