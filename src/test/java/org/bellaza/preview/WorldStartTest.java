package org.bellaza.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.bellaza.preview.stubs.ShadowNativeWorld;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The world start: logged in and entered over the stand-in, the cover lifts and the HUD shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h576dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class WorldStartTest {
    @Test public void theLoadingCoverLiftsAndTheHudShows() throws Exception {
        try (WorldFixture world = new WorldFixture()) {
            assertTrue(WorldStart.hudShown(world.activity));
            assertFalse(world.activity.isFinishing());
            assertEquals(world.name, world.session().state().name);
            assertEquals(21, world.session().state().zone);
            assertNotNull(ShadowNativeWorld.hudFrame());
            assertTrue(world.server.online(world.account));
        }
    }
}
