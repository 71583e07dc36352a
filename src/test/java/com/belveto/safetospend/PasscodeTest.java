/*
 * Covers the passcode gate at two levels. At the PasscodeManager level it checks setting,
 * verifying, lockout delays, migration of a plain stored code and the resume delay, all against
 * AppDb settings. At the activity level it opens TransactionActivity, types digits on the gate
 * dialog's keypad through Screens.tap, and reads the decor view's alpha (0 while locked, 1 once
 * unlocked). A @Before step clears AppActivity's static foreground fields, because Robolectric
 * keeps them across tests in the same class loader.
 */
package com.belveto.safetospend;

import static com.belveto.safetospend.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {
    private static final long MINUTE = 60_000L;
    private AppDb db;

    /** Activities of earlier tests share AppActivity's static foreground state; a real start begins with none. */
    @Before
    public void freshProcess() throws Exception {
        // Each named field is static, so the target object passed to set is null.
        for (String name : new String[]{"startedLockedActivities", "internalNavigationValidUntilElapsed", "pendingBackgroundMark"}) {
            Field f = AppActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            // Field.set needs a boxed value of the field's exact primitive type: 0 for int and 0L
            // for long. Any other type gets null.
            f.set(null, f.getType() == int.class ? (Object) 0 : f.getType() == long.class ? (Object) 0L : null);
        }
        db = new AppDb(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startShowsTheGateUntilTheRightCode() {
        PasscodeManager.setPasscode(db, "1234");
        // setup() runs through resume, and resume is what shows the gate dialog.
        ActivityController<TransactionActivity> app = Robolectric.buildActivity(TransactionActivity.class).setup();
        Dialog gate = ShadowDialog.getLatestDialog();
        assertTrue(gate.isShowing());
        // Alpha 0 keeps the content unseen while the gate is up.
        assertEquals(0f, alpha(app), 0f);
        enter(gate, "1111");
        assertEquals(s(R.string.current_code_incorrect), ShadowToast.getTextOfLatestToast());
        assertEquals(0f, alpha(app), 0f);
        enter(gate, "1234");
        assertFalse(gate.isShowing());
        assertEquals(1f, alpha(app), 0f);
    }

    @Test
    public void fiveWrongCodesLockTheGate() {
        PasscodeManager.setPasscode(db, "1234");
        ActivityController<TransactionActivity> app = Robolectric.buildActivity(TransactionActivity.class).setup();
        Dialog gate = ShadowDialog.getLatestDialog();
        // The first four wrong entries only warn. The fifth starts a lock, during which even the
        // right code is refused with the locked message and the gate stays shown.
        for (int i = 0; i < 4; i++) enter(gate, "0000");
        assertEquals(s(R.string.current_code_incorrect), ShadowToast.getTextOfLatestToast());
        enter(gate, "0000");
        assertEquals(s(R.string.passcode_locked_try_later), ShadowToast.getTextOfLatestToast());
        enter(gate, "1234");
        assertEquals(s(R.string.passcode_locked_try_later), ShadowToast.getTextOfLatestToast());
        assertTrue(gate.isShowing());
        assertEquals(0f, alpha(app), 0f);
    }

    @Test
    public void returningFromTheBackgroundAsksAgain() {
        PasscodeManager.setPasscode(db, "1234");
        ActivityController<TransactionActivity> app = Robolectric.buildActivity(TransactionActivity.class).setup();
        Dialog first = ShadowDialog.getLatestDialog();
        enter(first, "1234");
        app.pause().stop();
        // Runs main-looper tasks due within the next 300 ms of simulated time; the background mark
        // is expected to be written by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(PasscodeManager.hasBackgroundMark(db));
        // Coming back after the mark shows a new gate dialog, not the earlier one, and re-hides
        // the content.
        app.restart().resume();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(first, again);
        assertTrue(again.isShowing());
        assertEquals(0f, alpha(app), 0f);
        enter(again, "1234");
        assertEquals(1f, alpha(app), 0f);
        // A correct entry clears the mark, so the next resume does not ask again.
        assertFalse(PasscodeManager.hasBackgroundMark(db));
    }

    @Test
    public void newCodesMustBeFourDigits() {
        // Full-width digits count as non-ASCII and are rejected. Since every call throws, the
        // passcode stays disabled.
        for (String bad : new String[]{null, "123", "12345", "12a4", "１２３４"}) {
            assertThrows(IllegalArgumentException.class, () -> PasscodeManager.setPasscode(db, bad));
        }
        assertFalse(PasscodeManager.isEnabled(db));
    }

    @Test
    public void legacyPlainCodeIsReplacedByAVerifierOnFirstRightEntry() {
        // Stores a code the old way, as plain text with no verifier.
        db.setSetting("passcode_enabled", "true");
        db.setSetting("passcode", "4321");
        assertFalse(PasscodeManager.verify(db, "1234"));
        // A wrong entry leaves the plain code untouched.
        assertEquals("4321", db.setting("passcode", ""));
        assertTrue(PasscodeManager.verify(db, "4321"));
        // The first right entry empties the plain setting and writes a hash, and later checks pass
        // through the hash alone.
        assertEquals("", db.setting("passcode", null));
        assertFalse(db.setting("passcode_hash", "").isEmpty());
        assertTrue(PasscodeManager.verify(db, "4321"));
        assertFalse(PasscodeManager.verify(db, "1234"));
    }

    @Test
    public void tamperedIterationCountIsRejected() {
        PasscodeManager.setPasscode(db, "1234");
        // Any change to the stored iteration count makes the right code fail verification.
        db.setSetting("passcode_iterations", "1000");
        assertFalse(PasscodeManager.verify(db, "1234"));
    }

    @Test
    public void repeatedFailuresLockForGrowingDelays() {
        PasscodeManager.setPasscode(db, "1234");
        // Four failures leave no lock; the fifth gives 30 s. Setting the counter to 9 and to 14
        // makes the next failures the 10th and 15th, which lock for 5 and 30 minutes.
        for (int i = 0; i < 4; i++) assertFalse(PasscodeManager.verify(db, "0000"));
        assertEquals(0, PasscodeManager.remainingLockMillis(db));
        assertLockedAfterFailureFor(30_000L);
        assertFalse(PasscodeManager.verify(db, "1234"));

        expireLock();
        db.setSetting("passcode_failed_attempts", "9");
        assertLockedAfterFailureFor(5 * MINUTE);
        expireLock();
        db.setSetting("passcode_failed_attempts", "14");
        assertLockedAfterFailureFor(30 * MINUTE);

        expireLock();
        assertEquals(0, PasscodeManager.remainingLockMillis(db));
        // Once the deadline has passed, the stored lock time reads "0".
        assertEquals("0", db.setting("passcode_lock_until_millis", null));
        assertTrue(PasscodeManager.verify(db, "1234"));
        // A successful entry resets the failure counter to "0".
        assertEquals("0", db.setting("passcode_failed_attempts", null));
    }

    @Test
    public void resumeAsksOnlyOnceTheChosenDelayHasPassed() {
        PasscodeManager.setPasscode(db, "1234");
        // With no background time recorded, resuming does not ask.
        assertFalse(PasscodeManager.shouldAskOnResume(db));
        db.setSetting("last_background_millis", String.valueOf(System.currentTimeMillis() - 2 * MINUTE));
        // Two minutes away triggers the default delay and the 1-minute delay, but not a 5-minute
        // one.
        assertTrue(PasscodeManager.shouldAskOnResume(db));
        db.setSetting("passcode_delay", "1min");
        assertTrue(PasscodeManager.shouldAskOnResume(db));
        db.setSetting("passcode_delay", "5min");
        assertFalse(PasscodeManager.shouldAskOnResume(db));
        // With the passcode cleared, resuming never asks, even with the "immediate" delay.
        PasscodeManager.clearPasscode(db);
        db.setSetting("passcode_delay", "immediate");
        assertFalse(PasscodeManager.shouldAskOnResume(db));
    }

    private void assertLockedAfterFailureFor(long delay) {
        assertFalse(PasscodeManager.verify(db, "0000"));
        long remaining = PasscodeManager.remainingLockMillis(db);
        // The lock is set from the clock at the failure, so the remainder must lie in the
        // 10-second window just below the delay, delay included.
        assertTrue("remaining " + remaining, remaining > delay - 10_000L && remaining <= delay);
    }

    private void expireLock() {
        // A deadline 1 ms in the past ends the lock without waiting.
        db.setSetting("passcode_lock_until_millis", String.valueOf(System.currentTimeMillis() - 1));
    }

    private static float alpha(ActivityController<TransactionActivity> app) {
        // The gate hides the activity by setting the decor view's alpha, which is read here.
        return app.get().getWindow().getDecorView().getAlpha();
    }

    private static void enter(Dialog gate, String code) {
        // split("") gives one-character strings: "1234" becomes "1", "2", "3", "4", each tapped by
        // its key label.
        for (String digit : code.split("")) {
            tap(gate.getWindow().getDecorView(), digit);
        }
    }
}
