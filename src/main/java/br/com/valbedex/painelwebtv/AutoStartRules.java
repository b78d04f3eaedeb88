/*
 * Pure helpers for boot handling: checking a visibility deadline, recognizing boot broadcasts, and
 * keeping a bounded history of events, newest first, separated by newlines.
 */
package br.com.valbedex.painelwebtv;

import android.content.Intent;

final class AutoStartRules {
    static final long VISIBLE_WINDOW_MILLIS = 90_000L;
    static final int HISTORY_SIZE = 6;

    private AutoStartRules() {
    }

    /**
     * A mark is valid only if it is positive and at most 90 s in the future. With now 1000:
     * visibleUntil 60 000 gives 59 000 remaining, so true; 200 000 is too far ahead, so false.
     */
    static boolean isVisibleMark(final long visibleUntil, final long now) {
        if (visibleUntil <= 0) {
            return false;
        }
        final long remaining = visibleUntil - now;
        return remaining > 0 && remaining <= VISIBLE_WINDOW_MILLIS;
    }

    static boolean isBootAction(final String action) {
        return Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action)
                || "com.htc.intent.action.QUICKBOOT_POWERON".equals(action)
                || Intent.ACTION_REBOOT.equals(action);
    }

    /**
     * Line breaks are flattened so each event stays on one line, and the new event is placed
     * first. Blank lines are skipped, and older lines beyond HISTORY_SIZE are dropped. A null or
     * blank event returns the history unchanged.
     */
    static String appendHistory(final String current, final String event) {
        final String safeEvent = event == null
                ? ""
                : event.replace('\r', ' ').replace('\n', ' ').trim();
        final String safeCurrent = current == null ? "" : current;
        if (safeEvent.isEmpty()) {
            return safeCurrent;
        }
        final StringBuilder next = new StringBuilder(safeEvent);
        // The count starts at 1 because the new event already takes one of the six slots.
        int saved = 1;
        for (final String line : safeCurrent.split("\n")) {
            if (saved >= HISTORY_SIZE) {
                break;
            }
            if (!line.trim().isEmpty()) {
                next.append('\n').append(line);
                saved++;
            }
        }
        return next.toString();
    }
}
