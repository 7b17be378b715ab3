/*
 * Tests GameAudio against the Robolectric application and its "media-graphics" preferences: stored
 * settings, audio focus changes and mute scale the volumes it reports, and scene names follow
 * intro, rotation, world and close. A second test checks that UiTextSettings steps stay inside
 * their bounds.
 */
package org.bellaza.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameAudioTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void volumesFollowSettingsFocusAndClose() {
    GameAudio audio = new GameAudio(context);
    context.getSharedPreferences("media-graphics", Context.MODE_PRIVATE).edit().putInt("music", 80).apply();
    audio.foreground(true);
    assertTrue(audio.focused && audio.audible());
    // The stored music value of 80 overrides the passed default of 50, giving 0.8; effects has
    // nothing stored, so its default of 80 gives 0.8.
    assertEquals(0.8f, audio.volume("music", 50), 1e-6);
    assertEquals(0.8f, audio.volume("effects", 80), 1e-6);
    audio.focusChanged(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
    assertTrue(audio.focused);
    // Ducking keeps focus but cuts music to a fifth: 0.8 becomes 0.16.
    assertEquals(0.16f, audio.volume("music", 50), 1e-6);
    audio.focusChanged(AudioManager.AUDIOFOCUS_LOSS);
    assertFalse(audio.audible());
    audio.focusChanged(AudioManager.AUDIOFOCUS_GAIN);
    // Mute is set after focus returns, so a zero volume here comes from the mute setting alone.
    context.getSharedPreferences("media-graphics", Context.MODE_PRIVATE).edit().putBoolean("mute", true).apply();
    assertEquals(0f, audio.volume("music", 50), 0);

    audio.intro();
    assertEquals("intro", audio.scene);
    audio.rotate();
    audio.stopTracks();
    assertEquals("", audio.scene);
    audio.world(21);
    assertEquals("world", audio.scene);
    audio.foreground(false);
    assertFalse(audio.focused);
    audio.close();
    // Even after close, selection() leaves the scene empty and the player released.
    audio.selection();
    assertTrue(audio.released);
    assertEquals("", audio.scene);
  }

  @Test
  public void textSizesStayInTheirRanges() {
    assertEquals(13, UiTextSettings.chat(context));
    // Twenty single steps from 13 would give 33, but the chat size stops at 24.
    for (int i = 0; i < 20; i++) UiTextSettings.change(context, false, 1);
    assertEquals(24, UiTextSettings.chat(context));
    UiTextSettings.changeNotice(context, true, 3);
    assertEquals(1.3f, UiTextSettings.noticeSpeed(context), 1e-6);
    // Twenty steps down stop at 10.
    UiTextSettings.changeExtra(context, false, -20);
    assertEquals(10, UiTextSettings.noticeText(context));
    UiTextSettings.changeTargetName(context, 7);
    assertEquals(21, UiTextSettings.targetName(context));
    assertEquals(14, UiTextSettings.nickname(context));
  }
}
