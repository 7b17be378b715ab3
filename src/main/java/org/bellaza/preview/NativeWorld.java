/*
 * Declares the Java side of the preview's native bridge, made entirely of static native methods
 * bound to the openko_preview library. The static initializer loads the library once, on first use
 * of the class. Callers pass settings, entity snapshots and pixel buffers in as primitives and
 * arrays. State comes back as flat arrays, numbers or strings, so the meaning of each array slot
 * is fixed only by the native side. If loading fails, class initialization throws and every later
 * use of the class fails too.
 */
package org.bellaza.preview;

import android.content.res.AssetManager;

import java.io.IOException;

/**
 * Each method's name and parameter types, together with this package and class name, form its
 * native binding. Renaming or retyping a method without matching it in the library raises
 * UnsatisfiedLinkError when that method is first called.
 */
final class NativeWorld {
    static {System.loadLibrary("openko_preview");}
    static native float[] actionSounds();
    static native void actorAppearance(int actor, int actorType, int itemId);
    static native void actorEffect(int actor, int effect);
    static native void actorEffectAt(int actor, int effect, int position);
    static native void aim(float x, float z);
    static native void animate(int actor, int[] frames);
    static native void animateWithSound(int actor, int[] frames, int sound);
    static native int appearancePreview(int actorType, int face, int hair, int[] equipment, int width, int height, int rotation);
    static native void areaAimSensitivity(int value);
    static native void areaBinding(int value);
    static native float[] areaChoice();
    static native void areaStyle(float[] values, int[] outline, int[] fill);
    static native void areaTarget(int area, int target, float x, float y, float z, float radius, float arc);
    static native float[] autoRunState();
    static native void backgroundSimulation(boolean enabled);
    static native long backgroundSteps();
    static native void barBindings(int bar, int[] values);
    static native float[] barDragState();
    static native int[] barDrop();
    static native void basicAttack(int actor, int[] values, int target);
    static native void battleStance(int actor, int stance);
    static native float[] battleState();
    static native void bdwCarrier(int id);
    static native void blindness(boolean active);
    static native void cameraAdjust(int direction, float factor);
    static native float[] cameraSettings();
    /**
     * cameraTrace returns doubles, while most state readers here return float arrays.
     */
    static native double[] cameraTrace(boolean shot);
    static native void campScene(int state, float x, float y, float z, int seed);
    static native void cancelAttackPose();
    static native void cancelGameData(boolean strict);
    static native void cape(int asset, int part, int size, int tint);
    static native void capeMotion(int value);
    static native int capePreview(int asset, int part, int result, int[] item, int width, int height);
    static native void castArtwork(int[] values);
    static native void casting(float progress, boolean active);
    static native void chase(int target, float range, int mode, float speed);
    static native void colorGrading(int mode, int brightness, int contrast, int saturation);
    static native float[] combatInput();
    static native void commerceHold(boolean active);
    /**
     * Takes surface size, density and scale, a live root path and three separate volume levels.
     * patchRoot sets a root path on its own.
     */
    static native void configure(int width, int height, int density, int scale, String liveRoot, float voiceVolume, float backgroundVolume, float uiVolume);
    static native void controlArtwork(int kind, int id, int[] values);
    static native void controls(float[] values);
    static native void crowdBudget(int mode, int activation, int degradationFloor);
    static native void crowdQuality(int mode, int renderLevel, int shadowLevel, int minFloor, int maxFloor, boolean interaction);
    static native void crowdRenderer(boolean accurate, boolean capability);
    static native int[] crowdState();
    static native void disconnect();
    static native void effect(int index, float x, float y, float z);
    static native void effectWithSound(int effect, int sound, int mode, float x, float y, float z, boolean oneShot);
    /**
     * The entry count is passed separately from the array, as in players and playersPositioned.
     */
    static native void entities(float[] values, int count);
    static native void environment(boolean fog, boolean weather, boolean shadows, boolean water, int quality, boolean grass, int density);
    static native void equipment(long[] values);
    /**
     * failure and renderDiagnostics are the only members that return text.
     */
    static native String failure();
    static native void finishArcherCasting();
    static native void finishCasting(boolean move);
    /**
     * floatingAtlas takes double metrics and a double scale, whereas nameAtlas passes only int
     * arrays.
     */
    static native void floatingAtlas(int width, int height, int[] pixels, int[] glyphs, double[] metrics, double scale);
    static native float[] floatingState();
    static native void followingEffect(int actorId, int effect, int mode, float x, float y, float z, boolean animated);
    static native long frameCount();
    static native int[] gameDataState();
    static native void genieActors(int[] values);
    static native void genieMove(float x, float z, int mode, float range);
    static native float[] genieNavigation(float[] values);
    static native void genieRange(float min, float max, float radius);
    static native float[] geometry(int category);
    static native void gmTravel(boolean active);
    static native void graphics(int graphicsPreset, int renderLevel);
    static native int[] graphicsState();
    /**
     * hud takes the long handle that hudBegin returns, and hudEnd takes that same handle.
     */
    static native void hud(long handle, int width, int height, int[] values);
    static native long hudBegin();
    static native void hudEnd(long handle);
    /**
     * Like appearancePreview and capePreview, this takes a target width and height and returns an
     * int. It alone also takes an int pixel array.
     */
    static native int inventoryPreview(int itemId, int width, int height, int[] pixels);
    static native float[] labels();
    static native void lighting(int mode, int level);
    static native int loadingStage();
    static native void lootBoxes(double[] values);
    static native double[] lootLabels();
    static native void maxAreaSkillRange(boolean allowed);
    static native void meleeAttack(int actor, int[] values, int target);
    static native void merchantActors(int[] values);
    static native boolean merchantMoveIntent();
    static native float[] motionState();
    static native float[] movement();
    /**
     * Takes an x and z position and an echo int, the same fields MovementAcks matches
     * acknowledgements on.
     */
    static native void movementAcknowledgement(float x, float z, int echo);
    static native void movieMode(boolean value);
    static native void nameAtlas(int width, int height, int[] pixels, int[] glyphs);
    static native void nameDistances(int interactive, int neutral);
    static native void npcConfirm(int id, int[] values);
    static native float[] npcConfirmBounds();
    static native void npcConfirmSkin(int[] pixels, float[] layout);
    static native void npcObjects(int[] values);
    static native void npcPrototypes(int[] values);
    static native float[] npcTouchBounds();
    static native void options();
    /**
     * overlayTouch is the only member taking a double timestamp, alongside separate int and float
     * arrays.
     */
    static native void overlayTouch(int kind, int value, int[] actions, float[] numbers, double timestamp);
    static native void ownAbnormal(int state);
    static native void ownPosture(int posture);
    static native void ownVisibility(int visibility);
    static native void patchRoot(String root);
    static native void performance(int mode, boolean psoCache);
    static native int[] performanceState();
    static native float[] playerDeathState();
    static native float[] playerTouchBounds();
    /**
     * The long identifiers are paired with the float values under one shared count.
     * playersPositioned takes the same three plus an int basis array.
     */
    static native void players(float[] values, long[] identifiers, int count);
    static native void playersPositioned(float[] values, long[] identifiers, int count, int[] basis);
    static native float[] position();
    /**
     * The only member declaring a checked exception, so every caller must handle IOException.
     */
    static native void prepareGameData(AssetManager assets, String archiveRoot, int budgetMiB, int colorQuality) throws IOException;
    static native int pressedControl();
    static native float[] project(float x, float y, float z);
    static native void projectile(int skill, int target, int item, int ending, int index, float ballistic, int homing, float x, float y, float z);
    static native float[] projectileProbe(float[] ray);
    static native int[] projectileResults();
    /**
     * reconnect and zone share the same shape: an int id, x and y, yaw and an int seed.
     */
    static native void reconnect(int field, float x, float y, float yaw, int seed);
    static native void removeWorldCard(int id);
    static native String renderDiagnostics();
    static native int[] renderedTargets();
    static native void runAim(float x, float z);
    static native boolean sessionReady();
    static native void skillAction(int actor, int[] values, int target);
    static native boolean skillAnimationActive();
    static native boolean skillEffectsReady();
    /**
     * Unlike nameAtlas, this takes an extra regions array and returns a boolean.
     */
    static native boolean sparseNameAtlas(int width, int height, int[] pixels, int[] glyphs, int[] regions);
    static native void stopAutoRun();
    static native void suspendSession();
    static native int[] takeLootCard();
    static native int takeNpcConfirm();
    static native int[] takeWorldCard(boolean released);
    static native void targetArtwork(int gesture, int effect, int targetX, int[] values);
    static native void targetMarker(int target);
    static native void trackedProjectile(int skill, int source, int target, int item, int ending, int index, float ballistic, int homing, float x, float y, float z);
    static native void uiCommand(int command);
    /**
     * Seven of the ten parameters are ints in a fixed order, so the compiler cannot catch swapped
     * arguments at call sites.
     */
    static native void update(float forward, float strafe, float speed, int jump, int shift, int autoRun, int camera, int page, int flags, int mode);
    static native void viewDistance(int preset, float speed);
    static native int viewDistanceState();
    static native void visibilityDistances(int area, int landscape, int cells);
    static native int[] visibilityState();
    static native void visualOptions(int flags);
    static native float[] visualState();
    static native void warmSkillEffects(int[] skills);
    static native int weaponEffectPasses();
    /**
     * worldCard sends pixels with their width, height and a float layout. removeWorldCard takes
     * the same int id.
     */
    static native void worldCard(int id, int kind, float[] position, int width, int height, int style, int[] pixels, float[] layout);
    static native float[] worldCardBounds();
    static native void worldFxLayout(float[] values);
    static native void worldUiLayout(float[] values);
    static native void zone(int id, float x, float y, float yaw, int seed);
}
