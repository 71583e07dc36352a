/*
 * Hides the window and asks for an unlock when the app comes back to the foreground, and has the
 * database materialize due recurring transactions at set-up and on each resume. All instances
 * share a started-activity counter, a short internal-navigation deadline and one pending runnable,
 * guarded by FOREGROUND_MONITOR. onStart uses them to tell whether an activity was entered from
 * inside the app. onStop, once the counter reaches zero, posts a delayed runnable that sets a
 * background mark, and onResume reads that mark to choose between prompting and clearing it.
 * Subclasses must call initializeForegroundLock with a non-null db, or onResume returns early and
 * no lock applies.
 */
package com.belveto.safetospend;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

/**
 * Base commune des activités : verrouillage par code au retour au premier plan
 * et matérialisation des opérations récurrentes échues.
 */
abstract class AppActivity extends Activity {
    /**
     * Guards the static counter, the navigation deadline and the pending runnable, which every
     * AppActivity instance reads and writes.
     */
    private static final Object FOREGROUND_MONITOR = new Object();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * A new onStart within these 300 ms cancels the pending mark, so switching between the app's
     * own activities is not treated as leaving it.
     */
    private static final long BACKGROUND_DEBOUNCE_MILLIS = 300L;
    /**
     * After markInternalNavigation, the next onStart within 2000 ms of elapsed realtime counts as
     * an entry from inside the app.
     */
    private static final long INTERNAL_NAVIGATION_GRACE_MILLIS = 2000L;
    /**
     * Counts instances between onStart and onStop; registeredStarted makes each instance count at
     * most once.
     */
    private static int startedLockedActivities;
    /**
     * A deadline in elapsed realtime, so wall-clock changes do not move it; 0 means no window is
     * open.
     */
    private static long internalNavigationValidUntilElapsed;
    private static Runnable pendingBackgroundMark;
    private AppDb foregroundLockDb;
    private int foregroundCredentialRequestCode;
    private boolean askOnFirstResume;
    private boolean firstResumeCompleted;
    private boolean registeredStarted;
    /**
     * Set when another activity was already started or the navigation window was open; it
     * suppresses the process-start prompt for this instance.
     */
    private boolean enteredWhileAppAlreadyForeground;
    private boolean foregroundCredentialInProgress;
    private boolean externalCredentialInProgress;
    private boolean internalNavigationInProgress;
    /**
     * Adds up the counts returned by resume-time materialization until
     * consumeRecurringMaterializations reads and resets them.
     */
    private int recurringMaterializationsPending;

    /**
     * The count returned by this first materialization is discarded; only the onResume runs add to
     * recurringMaterializationsPending.
     */
    protected final void initializeForegroundLock(
            AppDb db,
            int credentialRequestCode,
            boolean askOnApplicationStart) {
        foregroundLockDb = db;
        foregroundCredentialRequestCode = credentialRequestCode;
        askOnFirstResume = askOnApplicationStart;
        if (db != null) {
            db.materializeDueRecurringTransactions(System.currentTimeMillis());
        }
    }

    /**
     * Returns the total and resets it, for example resumes that materialize 2 and then 1 give 3,
     * and the next call gives 0.
     */
    protected final int consumeRecurringMaterializations() {
        int value = recurringMaterializationsPending;
        recurringMaterializationsPending = 0;
        return value;
    }

    /**
     * The instance flag stops this activity's next onStop from posting a background mark, and the
     * shared deadline lets the activity started next count as an internal entry.
     */
    protected final void markInternalNavigation() {
        internalNavigationInProgress = true;
        synchronized (FOREGROUND_MONITOR) {
            internalNavigationValidUntilElapsed =
                    SystemClock.elapsedRealtime() + INTERNAL_NAVIGATION_GRACE_MILLIS;
        }
    }

    /**
     * While this is set, onResume does not prompt and onStop does not post a mark; callers pair it
     * with endExternalCredentialFlow.
     */
    protected final void beginExternalCredentialFlow() {
        externalCredentialInProgress = true;
    }

    protected final void endExternalCredentialFlow() {
        externalCredentialInProgress = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        synchronized (FOREGROUND_MONITOR) {
            if (!registeredStarted) {
                long now = SystemClock.elapsedRealtime();
                // Example: the deadline is set at t=1000 to 3000, and an onStart at t=1500 finds
                // 3000 >= 1500, so it counts as internal.
                boolean entryFromInternalNavigation =
                        internalNavigationValidUntilElapsed >= now;
                enteredWhileAppAlreadyForeground =
                        startedLockedActivities > 0
                        || entryFromInternalNavigation;
                if (entryFromInternalNavigation) {
                    // La fenêtre de navigation interne ne sert qu’une fois : un retour
                    // ultérieur n’est pas qualifié d’entrée depuis l’application.
                    internalNavigationValidUntilElapsed = 0L;
                }
                registeredStarted = true;
                startedLockedActivities++;
            }
            // A start within the debounce delay removes the runnable, so no background mark is
            // written.
            if (pendingBackgroundMark != null) {
                MAIN_HANDLER.removeCallbacks(pendingBackgroundMark);
                pendingBackgroundMark = null;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (foregroundLockDb == null) {
            return;
        }
        // Les échéances dues sont matérialisées à chaque retour au premier plan.
        recurringMaterializationsPending +=
                foregroundLockDb.materializeDueRecurringTransactions(System.currentTimeMillis());
        // False only on this instance's first resume.
        boolean resumedAfterPause = firstResumeCompleted;
        firstResumeCompleted = true;
        // Skipping while a credential flow runs stops the return from the device-lock or PIN
        // screen from starting a second prompt.
        if (foregroundCredentialInProgress
                || externalCredentialInProgress
                || !PasscodeManager.isEnabled(foregroundLockDb)) {
            return;
        }
        // Only the first resume of an instance that asks on start, was not entered from another
        // activity and finds no mark; when a mark exists, shouldAskOnResume decides instead.
        boolean processStartPhase =
                !resumedAfterPause
                && askOnFirstResume
                && !enteredWhileAppAlreadyForeground
                && !PasscodeManager.hasBackgroundMark(foregroundLockDb);
        if (processStartPhase
                || PasscodeManager.shouldAskOnResume(foregroundLockDb)) {
            requestForegroundUnlock();
        } else {
            // Clearing here stops a stale mark from causing a prompt on a later resume.
            PasscodeManager.clearBackgroundMark(foregroundLockDb);
        }
    }

    @Override
    protected void onStop() {
        AppDb db = foregroundLockDb;
        // Read before internalNavigationInProgress is reset below, so an internal navigation
        // suppresses the mark for this one stop only.
        boolean securityFlowInProgress =
                foregroundCredentialInProgress
                || externalCredentialInProgress
                || internalNavigationInProgress;
        internalNavigationInProgress = false;
        synchronized (FOREGROUND_MONITOR) {
            if (registeredStarted) {
                registeredStarted = false;
                // Math.max keeps the shared counter from going below zero.
                startedLockedActivities = Math.max(0, startedLockedActivities - 1);
            }
            // A mark is scheduled only when the last started activity stops, the passcode is
            // enabled and no security or navigation flow is active.
            if (startedLockedActivities == 0
                    && db != null
                    && PasscodeManager.isEnabled(db)
                    && !securityFlowInProgress) {
                if (pendingBackgroundMark != null) {
                    MAIN_HANDLER.removeCallbacks(pendingBackgroundMark);
                }
                pendingBackgroundMark = () -> {
                    synchronized (FOREGROUND_MONITOR) {
                        // Checks the counter again when the runnable runs, so an activity started
                        // in the meantime prevents the mark.
                        if (startedLockedActivities == 0) {
                            PasscodeManager.markBackgrounded(db);
                        }
                        pendingBackgroundMark = null;
                    }
                };
                MAIN_HANDLER.postDelayed(pendingBackgroundMark, BACKGROUND_DEBOUNCE_MILLIS);
            }
        }
        super.onStop();
    }

    /**
     * Makes the window transparent before prompting, so data is not visible behind the prompt.
     * When the device lock is enabled and requestDeviceLock returns true, the outcome arrives in
     * onActivityResult; otherwise the in-app PIN gate is shown.
     */
    private void requestForegroundUnlock() {
        if (foregroundCredentialInProgress || foregroundLockDb == null) {
            return;
        }
        foregroundCredentialInProgress = true;
        setProtectedContentVisible(false);
        if (PasscodeManager.isDeviceLockEnabled(foregroundLockDb)
                && PasscodeManager.requestDeviceLock(this, foregroundCredentialRequestCode)) {
            return;
        }
        showFallbackPinGate();
    }

    private void showFallbackPinGate() {
        // The success callback clears the background mark, ends the credential flow and makes the
        // content visible again.
        PasscodeManager.showPasscodeGate(this, foregroundLockDb, true, () -> {
            PasscodeManager.clearBackgroundMark(foregroundLockDb);
            foregroundCredentialInProgress = false;
            setProtectedContentVisible(true);
        });
    }

    private void setProtectedContentVisible(boolean visible) {
        try {
            View decor = getWindow() == null ? null : getWindow().getDecorView();
            if (decor != null) {
                // Alpha 0 hides what the window draws without closing it; alpha 1 shows it again.
                decor.setAlpha(visible ? 1f : 0f);
            }
        } catch (Exception ignored) {
            // Un échec du changement d’opacité est ignoré.
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes, or ones that arrive when no foreground unlock is
        // pending, leave the lock state unchanged.
        if (requestCode != foregroundCredentialRequestCode || !foregroundCredentialInProgress) {
            return;
        }
        if (resultCode == RESULT_OK) {
            PasscodeManager.clearBackgroundMark(foregroundLockDb);
            foregroundCredentialInProgress = false;
            setProtectedContentVisible(true);
        } else {
            // Le déverrouillage Android n’a pas abouti : l’accès aux données reste fermé
            // jusqu’à validation du code local de secours.
            showFallbackPinGate();
        }
    }

}
