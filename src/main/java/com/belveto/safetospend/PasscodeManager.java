package com.belveto.safetospend;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Manages the application-level four-digit passcode and device credential
 * helpers.
 *
 * <p>The passcode is stored as a salted PBKDF2 verifier rather than the raw PIN.
 * A legacy plain-text value is accepted once and replaced by a verifier on the
 * first successful entry.</p>
 */
final class PasscodeManager {
    static final int CODE_LENGTH = 4;

    private static final String PBKDF2_SHA256 = "PBKDF2WithHmacSHA256";
    private static final int PBKDF2_ITERATIONS = 120_000;
    private static final int HASH_BITS = 256;
    private static final int MAX_STORED_ITERATIONS = 1_000_000;

    private PasscodeManager() {
    }

    static boolean isEnabled(AppDb db) {
        return "true".equals(db.setting("passcode_enabled", "false"));
    }

    static boolean isDeviceLockEnabled(AppDb db) {
        return "true".equals(db.setting("device_lock", "false"));
    }

    static void setPasscode(AppDb db, String code) {
        if (!isValidNewPasscode(code)) {
            throw new IllegalArgumentException("Invalid passcode");
        }
        try {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            byte[] hash = derive(code.toCharArray(), salt, PBKDF2_ITERATIONS, PBKDF2_SHA256);
            db.setSetting("passcode_algorithm", PBKDF2_SHA256);
            db.setSetting("passcode_salt", Base64.encodeToString(salt, Base64.NO_WRAP));
            db.setSetting("passcode_hash", Base64.encodeToString(hash, Base64.NO_WRAP));
            db.setSetting("passcode_iterations", String.valueOf(PBKDF2_ITERATIONS));
            db.setSetting("passcode", "");
            db.setSetting("passcode_enabled", "true");
            resetFailures(db);
        } catch (Exception error) {
            throw new IllegalStateException("Unable to protect the passcode", error);
        }
    }

    static void clearPasscode(AppDb db) {
        db.setSetting("passcode_enabled", "false");
        db.setSetting("passcode", "");
        db.setSetting("passcode_hash", "");
        db.setSetting("passcode_salt", "");
        db.setSetting("passcode_iterations", "");
        db.setSetting("passcode_algorithm", "");
        db.setSetting("device_lock", "false");
        resetFailures(db);
    }

    static boolean isValidNewPasscode(String code) {
        return code != null && code.matches("\\d{" + CODE_LENGTH + "}");
    }

    static boolean verify(AppDb db, String code) {
        if (code == null || remainingLockMillis(db) > 0L) {
            return false;
        }

        String storedHash = db.setting("passcode_hash", "");
        String storedSalt = db.setting("passcode_salt", "");
        boolean match = false;
        if (!storedHash.isEmpty() && !storedSalt.isEmpty()) {
            try {
                int iterations = Integer.parseInt(
                        db.setting("passcode_iterations", String.valueOf(PBKDF2_ITERATIONS)));
                if (iterations < 10_000 || iterations > MAX_STORED_ITERATIONS) {
                    throw new IllegalArgumentException("Invalid PBKDF2 iteration count");
                }
                byte[] expected = Base64.decode(storedHash, Base64.DEFAULT);
                String algorithm = db.setting("passcode_algorithm", "");
                if (algorithm.isEmpty()) {
                    algorithm = PBKDF2_SHA256;
                }
                byte[] actual = derive(code.toCharArray(), Base64.decode(storedSalt, Base64.DEFAULT),
                        iterations, algorithm);
                match = MessageDigest.isEqual(expected, actual);
            } catch (Exception ignored) {
                match = false;
            }
        } else {
            // Migration from a plain-text passcode. The plaintext value is
            // removed immediately after the first successful entry.
            String legacy = db.setting("passcode", "");
            if (!legacy.isEmpty() && MessageDigest.isEqual(
                    legacy.getBytes(
                            StandardCharsets.UTF_8), code.getBytes(
                            StandardCharsets.UTF_8))) {
                match = true;
            }
            if (match) {
                setPasscode(db, code);
            }
        }

        if (match) {
            resetFailures(db);
        } else {
            recordFailure(db);
        }
        return match;
    }

    static long remainingLockMillis(AppDb db) {
        long until = parseLong(db.setting("passcode_lock_until_millis", "0"));
        long now = System.currentTimeMillis();
        if (until <= now) {
            if (until > 0L) {
                db.setSetting("passcode_lock_until_millis", "0");
            }
            return 0L;
        }
        return until - now;
    }

    private static void recordFailure(AppDb db) {
        int failures = 0;
        try {
            failures = Integer.parseInt(db.setting("passcode_failed_attempts", "0"));
        } catch (Exception ignored) {
            failures = 0;
        }
        failures = Math.min(1000, failures + 1);
        db.setSetting("passcode_failed_attempts", String.valueOf(failures));

        long delay = 0L;
        if (failures >= 15) {
            delay = 30L * 60L * 1000L;
        } else if (failures >= 10) {
            delay = 5L * 60L * 1000L;
        } else if (failures >= 5) {
            delay = 30L * 1000L;
        }
        if (delay > 0L) {
            db.setSetting("passcode_lock_until_millis",
                    String.valueOf(System.currentTimeMillis() + delay));
        }
    }

    private static void resetFailures(AppDb db) {
        db.setSetting("passcode_failed_attempts", "0");
        db.setSetting("passcode_lock_until_millis", "0");
    }

    private static byte[] derive(char[] password, byte[] salt, int iterations, String algorithm)
            throws Exception {
        try {
            PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, HASH_BITS);
            try {
                SecretKeyFactory factory;
                try {
                    factory = SecretKeyFactory.getInstance(algorithm);
                } catch (NoSuchAlgorithmException preferred) {
                    if (!PBKDF2_SHA256.equals(algorithm)) {
                        throw preferred;
                    }
                    // The provider lacks PBKDF2WithHmacSHA256; use the local
                    // implementation instead.
                    return pbkdf2HmacSha256(password, salt, iterations, HASH_BITS / 8);
                }
                return factory.generateSecret(spec).getEncoded();
            } finally {
                spec.clearPassword();
            }
        } finally {
            Arrays.fill(password, '\u0000');
        }
    }

    /**
     * PBKDF2-HMAC-SHA256 over the UTF-8 bytes of the password, used when the
     * key factory is unavailable.
     */
    private static byte[] pbkdf2HmacSha256(char[] password, byte[] salt, int iterations, int keyLength)
            throws Exception {
        byte[] passwordBytes = new String(password)
                .getBytes(StandardCharsets.UTF_8);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(passwordBytes, "HmacSHA256"));
            int hashLength = mac.getMacLength();
            int blockCount = (keyLength + hashLength - 1) / hashLength;
            byte[] output = new byte[keyLength];
            int offset = 0;

            for (int block = 1; block <= blockCount; block++) {
                mac.reset();
                mac.update(salt);
                byte[] blockIndex = new byte[]{
                        (byte) (block >>> 24), (byte) (block >>> 16),
                        (byte) (block >>> 8), (byte) block
                };
                byte[] u = mac.doFinal(blockIndex);
                byte[] derivedBlock = u.clone();
                for (int i = 1; i < iterations; i++) {
                    u = mac.doFinal(u);
                    for (int j = 0; j < derivedBlock.length; j++) {
                        derivedBlock[j] ^= u[j];
                    }
                }
                int length = Math.min(hashLength, keyLength - offset);
                System.arraycopy(derivedBlock, 0, output, offset, length);
                offset += length;
                Arrays.fill(u, (byte) 0);
                Arrays.fill(derivedBlock, (byte) 0);
            }
            return output;
        } finally {
            Arrays.fill(passwordBytes, (byte) 0);
        }
    }

    static boolean requestDeviceLock(Activity activity, int requestCode) {
        KeyguardManager manager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        if (manager == null || !manager.isKeyguardSecure()) {
            return false;
        }
        Intent intent = manager.createConfirmDeviceCredentialIntent(
                activity.getString(R.string.device_credential_title),
                activity.getString(R.string.device_credential_message));
        if (intent == null) {
            return false;
        }
        activity.startActivityForResult(intent, requestCode);
        return true;
    }

    static void markBackgrounded(AppDb db) {
        db.setSetting("last_background_millis", String.valueOf(System.currentTimeMillis()));
    }

    static void clearBackgroundMark(AppDb db) {
        db.setSetting("last_background_millis", "0");
    }

    static boolean hasBackgroundMark(AppDb db) {
        return parseLong(db.setting("last_background_millis", "0")) > 0L;
    }

    static boolean shouldAskOnResume(AppDb db) {
        if (!isEnabled(db)) {
            return false;
        }
        long last = parseLong(db.setting("last_background_millis", "0"));
        if (last <= 0L) {
            return false;
        }
        long elapsed = Math.max(0L, System.currentTimeMillis() - last);
        String delay = db.setting("passcode_delay", "immediate");
        return elapsed >= delayMillis(delay);
    }

    private static long delayMillis(String value) {
        if ("1min".equals(value)) {
            return 60_000L;
        }
        if ("5min".equals(value)) {
            return 5L * 60_000L;
        }
        if ("15min".equals(value)) {
            return 15L * 60_000L;
        }
        return 0L;
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (Exception ignored) {
            return 0L;
        }
    }

    static void showPasscodeGate(final Activity activity, final AppDb db, boolean fullScreen, final Runnable onSuccess) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 30), dp(activity, fullScreen ? 70 : 28), dp(activity, 30), dp(activity, 24));
        root.setBackground(AppUi.headerBackground(activity));

        ImageView lock = AppUi.iconImage(activity, R.drawable.ic_ob_lock, AppUi.GOLD);
        lock.setBackground(round(Color.argb(245, 255, 250, 236), dp(activity, 58), AppUi.LINE_LIGHT, 1));
        LinearLayout.LayoutParams lockLp = new LinearLayout.LayoutParams(dp(activity, fullScreen ? 116 : 86), dp(activity, fullScreen ? 116 : 86));
        lockLp.gravity = Gravity.CENTER_HORIZONTAL;
        lockLp.setMargins(0, dp(activity, fullScreen ? 52 : 14), 0, dp(activity, fullScreen ? 30 : 18));
        root.addView(lock, lockLp);

        TextView prompt = AppUi.text(activity, activity.getString(R.string.passcode_prompt), fullScreen ? 28 : 24, AppUi.TEXT, false);
        prompt.setGravity(Gravity.CENTER);
        root.addView(prompt, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 58)));

        LinearLayout dotsRow = new LinearLayout(activity);
        dotsRow.setGravity(Gravity.CENTER);
        dotsRow.setOrientation(LinearLayout.HORIZONTAL);
        final TextView[] dots = new TextView[CODE_LENGTH];
        for (int i = 0; i < CODE_LENGTH; i++) {
            dots[i] = AppUi.text(activity, "○", 32, AppUi.TEXT, false);
            dots[i].setGravity(Gravity.CENTER);
            dotsRow.addView(dots[i], new LinearLayout.LayoutParams(dp(activity, 54), dp(activity, 56)));
        }
        root.addView(dotsRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 70)));

        final StringBuilder entered = new StringBuilder();
        GridLayout keys = new GridLayout(activity);
        keys.setColumnCount(3);
        keys.setPadding(dp(activity, 20), dp(activity, 10), dp(activity, 20), dp(activity, 10));

        final View.OnClickListener updateDots = view -> {
            for (int i = 0; i < CODE_LENGTH; i++) {
                dots[i].setText(i < entered.length() ? "●" : "○");
            }
        };

        for (int i = 1; i <= 9; i++) {
            final int value = i;
            TextView key = keypad(activity, String.valueOf(i));
            key.setOnClickListener(view -> appendDigit(activity, db, dialog, entered, updateDots, value, onSuccess));
            keys.addView(key, keyLp(activity));
        }
        keys.addView(keypad(activity, ""), keyLp(activity));
        TextView zero = keypad(activity, "0");
        zero.setOnClickListener(view -> appendDigit(activity, db, dialog, entered, updateDots, 0, onSuccess));
        keys.addView(zero, keyLp(activity));
        TextView delete = keypad(activity, "⌫");
        delete.setTextColor(AppUi.RED);
        delete.setOnClickListener(view -> {
            if (entered.length() > 0) {
                entered.deleteCharAt(entered.length() - 1);
                updateDots.onClick(view);
            }
        });
        keys.addView(delete, keyLp(activity));
        root.addView(keys, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fullScreen ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT, fullScreen ? 1f : 0f));

        dialog.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.show();
        AppUi.styleRawDialog(activity, dialog);
        Window window = dialog.getWindow();
        if (window != null) {
            int width = fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT
                    : Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 24), dp(activity, 520));
            window.setLayout(width,
                    fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.getDecorView().setPadding(0, 0, 0, 0);
        }
    }

    private static void appendDigit(final Activity activity, final AppDb db, final Dialog dialog,
                                    StringBuilder entered, View.OnClickListener updateDots, int value, Runnable onSuccess) {
        if (entered.length() >= CODE_LENGTH) {
            return;
        }
        entered.append(value);
        updateDots.onClick(null);
        if (entered.length() == CODE_LENGTH) {
            if (verify(db, entered.toString())) {
                clearBackgroundMark(db);
                dialog.dismiss();
                if (onSuccess != null) {
                    onSuccess.run();
                }
            } else {
                Toast.makeText(activity, activity.getString(remainingLockMillis(db) > 0L
                        ? R.string.passcode_locked_try_later : R.string.current_code_incorrect), Toast.LENGTH_SHORT).show();
                entered.setLength(0);
                updateDots.onClick(null);
            }
        }
    }

    private static TextView keypad(Activity activity, String value) {
        TextView view = AppUi.text(activity, value, 30, AppUi.TEXT, false);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private static GridLayout.LayoutParams keyLp(Activity activity) {
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        lp.width = (activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 100)) / 3;
        lp.height = dp(activity, 88);
        lp.setMargins(dp(activity, 4), dp(activity, 4), dp(activity, 4), dp(activity, 4));
        return lp;
    }

    private static GradientDrawable round(int color, int radius, int stroke, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, stroke);
        }
        return drawable;
    }

    private static int dp(Activity activity, int value) {
        return AppUi.dp(activity, value);
    }
}
