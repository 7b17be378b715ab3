/*
 * Checks how UiStudio loads screen layouts and how LiveCanvas uses them, under Robolectric with
 * native graphics. Before and after each test the shared instance is cleared by reflection. The
 * tests load every screen named in the shipped index, then draw one widget in two states and probe
 * its pixels and hit answers. They feed layouts through previewCandidate, which maps an asset path
 * to a blob file under a root, and expect bad ones to be refused with IllegalStateException. The
 * last test writes files.json and a blob under files/ui-preview and expects LiveCanvas.watch to
 * switch a part from its legacy drawing to the layout's rect and shape.
 */
package org.bellaza.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiStudioTest {
  /**
   * Robolectric's application context: get, previewCandidate and LiveCanvas all take it, and its
   * files directory holds the blob roots written by overlay and by the live-canvas test.
   */
  private final Context context = RuntimeEnvironment.getApplication();

  // The shared instance outlives a test in the sandbox; each test starts from the shipped data.
  @Before @After
  public void forget() throws Exception {
    // Nulls the private static field named instance so that the next UiStudio.get builds afresh.
    // If that field is renamed, getDeclaredField throws NoSuchFieldException and every test fails
    // in setup.
    java.lang.reflect.Field instance = UiStudio.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  @Test
  public void everyShippedScreenLoads() {
    UiStudio ui = UiStudio.get(context);
    // Loads each key of the index's screens object and passes if no screen call throws; an index
    // without screens makes optJSONObject return null and keys() throw NullPointerException.
    for (Iterator<String> ids = ui.index.optJSONObject("screens").keys(); ids.hasNext(); ) ui.screen(ids.next());
  }

  @Test
  public void shippedWidgetDrawsItsStateAndAnswersHits() {
    UiStudio ui = UiStudio.get(context);
    UiStudio.Screen screen = ui.screen("graphics-ultra");
    UiStudio.Widget yes = screen.widget("yes");
    // The bitmap is 360 by 180, the same width and height passed to bounds and hit, so widget
    // rectangles land in the pixel space the probes read.
    Bitmap bitmap = Bitmap.createBitmap(360, 180, Bitmap.Config.ARGB_8888);
    RectF rect = screen.bounds(yes, 360, 180);
    // The same pixel (44, 128) is read after drawing with state "" and then with "pressed", and it
    // must change colour, so the state string picks the style drawn.
    ui.draw(new Canvas(bitmap), screen, yes, rect, null, "", yes.color);
    assertEquals(0xff7a2e2e, bitmap.getPixel(44, 128));
    ui.draw(new Canvas(bitmap), screen, yes, rect, null, "pressed", yes.color);
    assertEquals(0xffd77388, bitmap.getPixel(44, 128));
    // hit answers for a point in a 360 by 180 view: on row 144, x 100 and x 260 give 1 and 2, and
    // (100, 60) gives 0.
    assertEquals(1, screen.hit(100, 144, 360, 180));
    assertEquals(2, screen.hit(260, 144, 360, 180));
    assertEquals(0, screen.hit(100, 60, 360, 180));
  }

  /**
   * Every call reuses files/candidate and blobs/layout, so each write replaces the last layout;
   * the file map's only entry points the graphics-ultra layout path at that blob.
   */
  private UiStudio overlay(String layout) throws Exception {
    File root = new File(context.getFilesDir(), "candidate");
    new File(root, "blobs").mkdirs();
    Files.write(new File(root, "blobs/layout").toPath(), layout.getBytes(StandardCharsets.UTF_8));
    return UiStudio.previewCandidate(context, root,
        new JSONObject().put("live/ui/layouts/graphics-ultra.json", "layout"));
  }

  @Test
  public void missingOrMalformedLayoutIsRefused() throws Exception {
    // Each layout differs from a valid one in one way: truncated JSON, a screen name other than
    // the one asked for, schemaVersion 2, a rect of three numbers, or two widgets naming each
    // other as parent.
    String[] layouts = {"{\"schemaVersion\": 1, \"screen\": \"graphics-ultra\", \"widgets\": [",
        "{\"schemaVersion\": 1, \"screen\": \"other\", \"viewport\": [1, 1], \"widgets\": []}",
        "{\"schemaVersion\": 2, \"screen\": \"graphics-ultra\", \"viewport\": [1, 1], \"widgets\": []}",
        "{\"schemaVersion\": 1, \"screen\": \"graphics-ultra\", \"viewport\": [1, 1], \"widgets\": ["
            + "{\"uid\": \"a\", \"rect\": [0, 0, 1]}]}",
        "{\"schemaVersion\": 1, \"screen\": \"graphics-ultra\", \"viewport\": [1, 1], \"widgets\": ["
            + "{\"uid\": \"a\", \"parent\": \"b\"}, {\"uid\": \"b\", \"parent\": \"a\"}]}"};
    for (String layout : layouts) {
      try {
        // The refusal is expected from screen, not from previewCandidate; fail(layout) names the
        // layout that got through, and an exception other than IllegalStateException also fails
        // the test.
        overlay(layout).screen("graphics-ultra");
        fail(layout);
      } catch (IllegalStateException expected) { }
    }
    try {
      UiStudio.get(context).screen("no-such-screen");
      fail("unknown screen");
    } catch (IllegalStateException expected) { }
    // An empty blob is written, then previewFiles is pointed at the blob name "missing", which has
    // no file, so screen must refuse a mapping whose blob is absent.
    UiStudio candidate = overlay("");
    candidate.previewFiles.put("live/ui/layouts/graphics-ultra.json", "missing");
    try {
      candidate.screen("graphics-ultra");
      fail("missing layout");
    } catch (IllegalStateException expected) { }
  }

  @Test
  public void liveCanvasKeepsLegacyUntilThePreviewMovesAndRestylesIt() throws Exception {
    // With no preview present, rect returns the cell unchanged, styled is false and draw runs the
    // legacy callback, which legacy[0] counts.
    LiveCanvas live = new LiveCanvas(context, "buff-panel");
    RectF cell = new RectF(100, 100, 188, 188);
    assertEquals(cell, live.rect("border", cell));
    assertFalse(live.styled("border"));
    int[] legacy = {0};
    live.draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)), "border", cell, "x", "",
        canvas -> legacy[0]++);
    assertEquals(1, legacy[0]);

    // A studio edit moves the border 4 units right and gives it a shape.
    File root = new File(context.getFilesDir(), "ui-preview");
    new File(root, "blobs").mkdirs();
    // Rewrites the border entry of the shipped buff-panel layout by exact text; if the shipped
    // formatting differs, replace changes nothing and the later asserts fail.
    String layout = new String(PatchAssets.open(context, "live/ui/layouts/buff-panel.json").readAllBytes(),
        StandardCharsets.UTF_8).replace("{\"uid\": \"border\", \"rect\": [2, 2, 40, 40]}",
        "{\"uid\": \"border\", \"rect\": [6, 2, 40, 40], \"shape\": {\"fill\": \"#ff00ff00\"}}");
    Files.write(new File(root, "blobs/buff").toPath(), layout.getBytes(StandardCharsets.UTF_8));
    Files.write(new File(root, "files.json").toPath(),
        "{\"live/ui/layouts/buff-panel.json\": \"buff\"}".getBytes(StandardCharsets.UTF_8));
    // watch must load the preview exactly once, which raises the generation by one.
    int revision = live.ui.generation();
    live.watch(new View(context));
    assertEquals(revision + 1, live.ui.generation());
    // After the layout's x changes from 2 to 6, the returned rect keeps its 88 by 88 size and
    // moves 4 pixels right, from (100, 100, 188, 188) to (104, 100, 192, 188).
    assertEquals(new RectF(104, 100, 192, 188), live.rect("border", cell));
    assertTrue(live.styled("border"));
    Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
    // The part is now styled, so draw paints the layout fill and skips the callback: the count
    // stays 1 and pixel (150, 150), inside the moved rect, holds the fill.
    live.draw(new Canvas(bitmap), "border", cell, "x", "", canvas -> legacy[0]++);
    assertEquals(1, legacy[0]);
    assertEquals(0xff00ff00, bitmap.getPixel(150, 150));
  }
}
