/*
 * Text and floating-notice sizes the settings pane changes and the HUD reads, kept in the "game-ui"
 * preferences. Every value is clamped to its range on read and on change, so a stored value out
 * of range never reaches a caller: chat 10..24 (default 13), player and mob names 8..28 (14),
 * target name 10..28 (14), flying skill icon 16..64 (32), floating amount text 10..32 (16) and
 * the notice rise speed 0.5..3.0 (1.0) in steps of 0.1.
 */
package org.bellaza.preview;

import android.content.Context;
import android.content.SharedPreferences;

final class UiTextSettings {
    private UiTextSettings() {}

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("game-ui", Context.MODE_PRIVATE);
    }

    /** Each setting's min, max and default. */
    private static final int[] CHAT = {10, 24, 13}, NAME = {8, 28, 14}, TARGET = {10, 28, 14},
            ICON = {16, 64, 32}, AMOUNT = {10, 32, 16}, SPEED = {5, 30, 10};

    static int read(Context context, String key, int[] range) {
        return Math.max(range[0], Math.min(range[1], prefs(context).getInt(key, range[2])));
    }

    /**
     * The delta is added to the clamped current value and clamped again, so 23 plus 2 stores 24.
     */
    static void step(Context context, String key, int[] range, int delta) {
        prefs(context).edit().putInt(key, Math.max(range[0], Math.min(range[1], read(context, key, range) + delta))).apply();
    }

    static int chat(Context context) { return read(context, "chat-text-size", CHAT); }
    static int nickname(Context context) { return read(context, "nickname-size", NAME); }
    static int mobNickname(Context context) { return read(context, "mob-nickname-size", NAME); }
    static int targetName(Context context) { return read(context, "target-name-size", TARGET); }
    static int noticeSize(Context context) { return read(context, "notice-icon-size", ICON); }
    static int noticeText(Context context) { return read(context, "notice-text-size", AMOUNT); }

    /**
     * Stored in tenths, so 12 reads as 1.2.
     */
    static float noticeSpeed(Context context) { return read(context, "notice-speed", SPEED) / 10f; }

    /**
     * nickname picks the player-name size, otherwise the chat size.
     */
    static void change(Context context, boolean nickname, int delta) {
        if (nickname) step(context, "nickname-size", NAME, delta);
        else step(context, "chat-text-size", CHAT, delta);
    }

    /**
     * mob picks the mob and NPC name size, otherwise the floating amount text.
     */
    static void changeExtra(Context context, boolean mob, int delta) {
        if (mob) step(context, "mob-nickname-size", NAME, delta);
        else step(context, "notice-text-size", AMOUNT, delta);
    }

    /**
     * speed moves the rise speed by delta tenths, otherwise the flying icon size by delta.
     */
    static void changeNotice(Context context, boolean speed, int delta) {
        if (speed) step(context, "notice-speed", SPEED, delta);
        else step(context, "notice-icon-size", ICON, delta);
    }

    static void changeTargetName(Context context, int delta) { step(context, "target-name-size", TARGET, delta); }
}
