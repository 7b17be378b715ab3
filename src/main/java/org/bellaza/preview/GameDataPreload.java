/*
 * Gets game data ready before entering the world: a lazily built CombatCatalog shared by all
 * callers, and a twelve-step native preparation. catalog and prepare share one lock, so only one
 * preparation or catalog build runs at a time. The before callback runs between stages and aborts
 * preparation by throwing. The last zone entered is stored in preferences by rememberZone and read
 * by prepare to choose which map to load, falling back to 21.
 */
package org.bellaza.preview;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

final class GameDataPreload {
    interface Progress {
        void update(int step, int total, String message);
    }

    interface Check {
        void run() throws IOException;
    }

    private static final Object LOCK = new Object();
    private static volatile CombatCatalog catalog;

    static CombatCatalog catalog(Context context) throws IOException {
        // Double-checked lazy creation: the volatile read skips the lock once the catalog exists,
        // and the lock ensures only one instance is built. The asset opener captures the
        // application context rather than the caller's context.
        CombatCatalog current = catalog;
        if (current != null) return current;
        synchronized (LOCK) {
            if (catalog == null) {
                Context app = context.getApplicationContext();
                catalog = new CombatCatalog(path -> PatchAssets.open(app, path));
            }
            return catalog;
        }
    }

    static void prepare(Context context, Progress progress, Check before) throws IOException {
        synchronized (LOCK) {
            before.run();
            Context app = context.getApplicationContext();
            String root = PatchAssets.nativeRoot(app);
            // Preparation is skipped when a catalog exists and the first element of the native
            // state is 1. Progress is then reported as 12 of 12 at once.
            if (catalog != null && NativeWorld.gameDataState()[0] == 1) {
                progress.update(12, 12, "Ready");
                return;
            }
            progress.update(0, 12, "Skills and items");
            catalog(app);
            before.run();
            progress.update(1, 12, "Effects");
            SharedPreferences prefs = app.getSharedPreferences("game-data", Context.MODE_PRIVATE);
            int zoneId = prefs.getInt("last-zone", 21);
            if (!ZoneCatalog.supported(zoneId)) zoneId = 21;
            try {
                NativeWorld.prepareGameData(app.getAssets(), root, zoneId, 0);
                // Stages 1 through 11 run in order after stage 0. Progress reports state + 1, so
                // stage 11 reports 12 of 12. Stages below 8 show characters, 8 and 9 map data, 10
                // environment and 11 ready.
                for (int state = 1; state <= 11; ++state) {
                    before.run();
                    NativeWorld.prepareGameData(app.getAssets(), root, zoneId, state);
                    before.run();
                    progress.update(state + 1, 12, state < 8 ? "Characters and animations"
                            : state < 10 ? "Map data" : state < 11 ? "Environment" : "Ready");
                }
            } catch (IOException exception) {
                // Any IOException from a stage, or from before after stage 0, cancels native
                // preparation before being rethrown. The catalog is kept.
                NativeWorld.cancelGameData(false);
                throw exception;
            }
        }
    }

    static void rememberZone(Context context, int zoneId) {
        if (ZoneCatalog.supported(zoneId)) {
            context.getSharedPreferences("game-data", Context.MODE_PRIVATE)
                    .edit().putInt("last-zone", zoneId).apply();
        }
    }

    static void cancel() { NativeWorld.cancelGameData(false); }

    static void trim() {
        // Clearing the catalog makes the next catalog call rebuild it. Native cancellation here
        // passes true, whereas cancel passes false.
        catalog = null;
        NativeWorld.cancelGameData(true);
    }
}
