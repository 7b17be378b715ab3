/*
 * Stand-in for the native library openko_preview (the renderer and engine), which is not rebuilt:
 * a Robolectric shadow of NativeWorld. It answers each native whose result the Java side reads,
 * in the shape its callers read, and records the calls that tests look at. It draws nothing, but
 * answers as a renderer that draws every actor it is handed and lands every tracked arrow.
 */
package org.bellaza.preview.stubs;

import android.content.res.AssetManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(className = "org.bellaza.preview.NativeWorld", isInAndroidSdk = false)
public class ShadowNativeWorld {
  /** Calls that reached the stand-in, as "name arg arg ...", in order. */
  public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
  private static long frames;
  private static long hudHandles;
  private static int gameDataStage = -1;
  private static float x = 800, z = 800;

  @Resetter
  public static void reset() {
    calls.clear(); frames = 0; hudHandles = 0; gameDataStage = -1; x = 800; z = 800;
    nameAtlasSize = -1; commands.clear(); hudFrame = null;
    lootBoxes = new double[0]; lootTaps.clear();
    steps.clear(); positionRevision = 0;
    npcIds = new int[0]; playerIds = new int[0]; flights.clear(); carrier = -2;
  }

  static void record(String name, Object... args) {
    StringBuilder line = new StringBuilder(name);
    for (Object arg : args) line.append(' ').append(arg instanceof int[]
        ? java.util.Arrays.toString((int[]) arg) : arg instanceof float[]
        ? java.util.Arrays.toString((float[]) arg) : String.valueOf(arg));
    calls.add(line.toString());
  }

  /** True when a recorded call starts with the given text. */
  public static boolean called(String prefix) {
    synchronized (calls) {
      for (String call : calls) if (call.startsWith(prefix)) return true;
    }
    return false;
  }

  @Implementation protected static synchronized long frameCount() { return ++frames; }
  @Implementation protected static int loadingStage() { return 100; }
  @Implementation protected static String failure() { return ""; }
  @Implementation protected static String renderDiagnostics() { return "stand-in renderer"; }
  @Implementation protected static boolean sessionReady() { return true; }
  @Implementation protected static boolean skillEffectsReady() { return true; }
  @Implementation protected static boolean skillAnimationActive() { return false; }
  @Implementation protected static boolean merchantMoveIntent() { return false; }
  @Implementation protected static long backgroundSteps() { return 0; }
  @Implementation protected static int viewDistanceState() { return 0; }
  @Implementation protected static int weaponEffectPasses() { return 0; }
  @Implementation protected static int pressedControl() { return -1; }
  @Implementation protected static int takeNpcConfirm() { return 0; }

  @Implementation
  protected static synchronized int[] gameDataState() {
    return new int[] {gameDataStage >= 11 ? 1 : 0, Math.max(gameDataStage, 0)};
  }

  @Implementation
  protected static synchronized void prepareGameData(AssetManager assets, String root, int zone,
      int state) {
    record("prepareGameData", root, zone, state);
    gameDataStage = state;
  }

  @Implementation
  protected static synchronized void cancelGameData(boolean strict) {
    record("cancelGameData", strict);
    gameDataStage = -1;
  }

  /** Size of the last full name atlas; sparseNameAtlas patches only an atlas of that size. */
  private static int nameAtlasSize = -1;

  @Implementation
  protected static synchronized void nameAtlas(int width, int height, int[] pixels, int[] glyphs) {
    record("nameAtlas", width, height, glyphs.length / 5);
    nameAtlasSize = width * height;
  }

  @Implementation
  protected static synchronized boolean sparseNameAtlas(int width, int height, int[] pixels,
      int[] glyphs, int[] regions) {
    if (nameAtlasSize != width * height) return false;
    record("sparseNameAtlas", width, height, glyphs.length / 5, regions.length / 4);
    return true;
  }

  @Implementation
  protected static void floatingAtlas(int width, int height, int[] pixels, int[] glyphs,
      double[] metrics, double scale) {
    record("floatingAtlas", width, height, glyphs.length / 5);
  }

  @Implementation protected static void castArtwork(int[] values) {
    record("castArtwork", values[0], values[1]);
  }

  @Implementation protected static void areaStyle(float[] values, int[] outline, int[] fill) {
    record("areaStyle", values[0]);
  }

  @Implementation protected static synchronized long hudBegin() { return ++hudHandles; }

  /** The last HUD frame uploaded (hud), for pictures of the screen. */
  private static android.graphics.Bitmap hudFrame;

  @Implementation
  protected static void hud(long handle, int width, int height, int[] pixels) {
    record("hud", handle, width, height);
    android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(pixels, width, height,
        android.graphics.Bitmap.Config.ARGB_8888);
    synchronized (ShadowNativeWorld.class) { hudFrame = frame; }
  }

  public static synchronized android.graphics.Bitmap hudFrame() { return hudFrame; }

  @Implementation protected static void hudEnd(long handle) { record("hudEnd", handle); }

  /** The altar carrier the world hands over every frame (-2 none): recorded when it changes. */
  private static int carrier = -2;

  @Implementation protected static synchronized void bdwCarrier(int id) {
    if (id != carrier) record("bdwCarrier", id);
    carrier = id;
  }

  @Implementation
  protected static int appearancePreview(int actorType, int face, int hair, int[] equipment,
      int width, int height, int rotation) {
    record("appearancePreview", actorType, face, hair, rotation);
    return 0;
  }

  @Implementation
  protected static synchronized float[] position() { return new float[] {x, z}; }

  /**
   * UI commands the HUD sent (uiCommand); the native input hands each back once, in
   * combatInput()[4], as a tap on the native bar would.
   */
  private static final java.util.ArrayDeque<Integer> commands = new java.util.ArrayDeque<>();

  /** Touches a HUD dialog passes through to the game (OverlayGesture). */
  @Implementation protected static void overlayTouch(int kind, int pointer, int[] ids, float[] numbers,
      double time) {
    record("overlayTouch", kind, pointer, ids, numbers);
  }

  @Implementation protected static synchronized void uiCommand(int command) {
    record("uiCommand", command);
    commands.add(command);
  }

  @Implementation protected static synchronized float[] combatInput() {
    float[] input = new float[8];
    input[0] = x; input[1] = z; // the player where the scene has it
    Integer command = commands.poll();
    if (command != null) input[4] = command;
    return input;
  }
  @Implementation protected static float[] cameraSettings() { return new float[] {0, 0, 0, 0, 0, 0}; }
  @Implementation protected static double[] cameraTrace(boolean shot) { return new double[8]; }
  @Implementation protected static float[] actionSounds() { return new float[0]; }
  /** Loot boxes the HUD placed (id, x, y, z each); world cards tapped, handed back once each. */
  private static double[] lootBoxes = new double[0];
  private static final java.util.ArrayDeque<Integer> lootTaps = new java.util.ArrayDeque<>();

  @Implementation protected static synchronized void lootBoxes(double[] values) { lootBoxes = values.clone(); }

  /** Each box's label at the screen centre, with its distance from the player. */
  @Implementation protected static synchronized double[] lootLabels() {
    double[] labels = new double[lootBoxes.length];
    for (int i = 0; i + 3 < lootBoxes.length; i += 4) {
      labels[i] = lootBoxes[i]; labels[i + 1] = .5; labels[i + 2] = .5;
      labels[i + 3] = Math.hypot(lootBoxes[i + 1] - x, lootBoxes[i + 3] - z);
    }
    return labels;
  }

  /** A tap on the world card with this key, as a player's tap on the scene would give. */
  public static synchronized void tapLootCard(int key) { lootTaps.add(key); }

  @Implementation protected static synchronized int[] takeLootCard() {
    Integer key = lootTaps.poll();
    return key == null ? new int[2] : new int[] {key, 1};
  }

  /** The player's position as the session reports it (x, z, y, position revision, ...). */
  @Implementation
  protected static synchronized void update(float px, float pz, float py, int revision, int hp,
      int maxHp, int mp, int maxMp, int sent, int replies) {
    x = px; z = pz; positionRevision = revision;
  }
  @Implementation protected static float[] motionState() { return new float[8]; }
  /** Steps the player takes in the scene (walk), handed out as movement packets once each. */
  private static final java.util.ArrayDeque<float[]> steps = new java.util.ArrayDeque<>();
  private static int positionRevision;

  /** The player walks to (px, pz) at speed, as a drag on the scene's joystick would. */
  public static synchronized void walk(float px, float pz, float speed) { steps.add(new float[] {px, pz, speed}); }

  /** x, z, y, speed, state, position revision; null when the player did not move. */
  @Implementation protected static synchronized float[] movement() {
    float[] step = steps.poll();
    return step == null ? null : new float[] {step[0], step[1], 0, step[2], step[2] > 0 ? 1 : 0, positionRevision};
  }
  @Implementation protected static int[] barDrop() { return null; }
  @Implementation protected static float[] barDragState() { return new float[8]; }
  @Implementation protected static int[] takeWorldCard(boolean released) { return new int[0]; }
  @Implementation protected static float[] areaChoice() { return new float[8]; }
  @Implementation protected static float[] autoRunState() { return new float[8]; }
  @Implementation protected static float[] battleState() { return new float[8]; }
  @Implementation protected static int[] crowdState() { return new int[8]; }
  @Implementation protected static float[] floatingState() { return new float[8]; }
  @Implementation protected static float[] geometry(int category) { return new float[0]; }
  @Implementation protected static int[] graphicsState() { return new int[8]; }
  @Implementation protected static float[] labels() { return new float[0]; }
  @Implementation protected static float[] npcConfirmBounds() { return new float[4]; }
  @Implementation protected static float[] npcTouchBounds() { return new float[0]; }
  @Implementation protected static int[] performanceState() { return new int[8]; }
  @Implementation protected static float[] playerDeathState() { return new float[8]; }
  @Implementation protected static float[] playerTouchBounds() { return new float[4]; }
  @Implementation protected static float[] project(float px, float py, float pz) { return new float[3]; }
  @Implementation protected static float[] projectileProbe(float[] ray) { return new float[8]; }
  /** Ids of the NPCs (entities, 8 values each) and players (playersPositioned, 17 each) handed to the scene. */
  private static int[] npcIds = new int[0], playerIds = new int[0];

  @Implementation protected static synchronized void entities(float[] values, int revision) {
    npcIds = new int[values.length / 8];
    for (int i = 0; i < npcIds.length; i++) npcIds[i] = (int) values[i * 8];
  }

  @Implementation protected static synchronized void playersPositioned(float[] values, long[] gear,
      int revision, int[] warps) {
    playerIds = new int[values.length / 17];
    for (int i = 0; i < playerIds.length; i++) playerIds[i] = (int) values[i * 17];
  }

  /** The scene draws every actor it was handed. */
  @Implementation protected static synchronized int[] renderedTargets() {
    int[] ids = java.util.Arrays.copyOf(npcIds, npcIds.length + playerIds.length);
    System.arraycopy(playerIds, 0, ids, npcIds.length, playerIds.length);
    return ids;
  }

  /** Tracked flights: ticket, arrows, target, landing time (ms on Robolectric's SystemClock). */
  private static final List<long[]> flights = new ArrayList<>();

  @Implementation
  protected static synchronized void trackedProjectile(int ticket, int effect, int source, int target,
      int sourcePoint, int targetPoint, float duration, int arrows, float x, float y, float z) {
    flights.add(new long[] {ticket, arrows, target,
        android.os.SystemClock.uptimeMillis() + Math.round(duration * 1000)});
  }

  /** Each arrow of a flight whose time has passed, once, as a hit on its target. */
  @Implementation protected static synchronized int[] projectileResults() {
    List<Integer> hits = new ArrayList<>();
    for (java.util.Iterator<long[]> i = flights.iterator(); i.hasNext();) {
      long[] flight = i.next();
      if (flight[3] > android.os.SystemClock.uptimeMillis()) continue;
      i.remove();
      for (int arrow = 0; arrow < flight[1]; arrow++)
        Collections.addAll(hits, (int) flight[0], arrow, (int) flight[2]);
    }
    return hits.stream().mapToInt(Integer::intValue).toArray();
  }
  @Implementation protected static int[] visibilityState() { return new int[8]; }
  @Implementation protected static float[] visualState() { return new float[16]; }
  @Implementation protected static float[] worldCardBounds() { return new float[4]; }
  @Implementation protected static float[] genieNavigation(float[] values) { return new float[8]; }

  // Settings pushed by GameSettings.apply and visual, recorded for tests.
  @Implementation protected static void maxAreaSkillRange(boolean allowed) { record("maxAreaSkillRange", allowed); }
  @Implementation protected static void capeMotion(int value) { record("capeMotion", value); }
  @Implementation protected static void visualOptions(int flags) { record("visualOptions", flags); }
  @Implementation protected static void lighting(int mode, int level) { record("lighting", mode, level); }
  @Implementation protected static void graphics(int preset, int level) { record("graphics", preset, level); }
  @Implementation protected static void performance(int mode, boolean cache) { record("performance", mode, cache); }
  @Implementation protected static void viewDistance(int preset, float speed) { record("viewDistance", preset, speed); }
  @Implementation protected static void cameraAdjust(int direction, float factor) { record("cameraAdjust", direction, factor); }
  @Implementation protected static void nameDistances(int interactive, int neutral) {
    record("nameDistances", interactive, neutral);
  }
  @Implementation protected static void visibilityDistances(int area, int landscape, int cells) {
    record("visibilityDistances", area, landscape, cells);
  }
  @Implementation
  protected static void environment(boolean fog, boolean weather, boolean shadows, boolean water,
      int quality, boolean grass, int density) {
    record("environment", fog, weather, shadows, water, quality, grass, density);
  }
  @Implementation
  protected static void crowdQuality(int mode, int renderLevel, int shadowLevel, int minFloor,
      int maxFloor, boolean interaction) {
    record("crowdQuality", mode, renderLevel, shadowLevel, minFloor, maxFloor, interaction);
  }
}
