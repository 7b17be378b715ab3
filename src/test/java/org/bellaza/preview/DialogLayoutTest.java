/*
 * Shows a real AlertDialog to check that DialogButtonOrder.apply moves the positive button
 * directly before the negative one in the same row, and checks KeyboardAvoidance.offset on two
 * numeric cases.
 */
package org.bellaza.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A dialog's buttons reordered, and the keyboard shift. */
@RunWith(RobolectricTestRunner.class)
public class DialogLayoutTest {
  @Test
  public void positiveButtonGoesRightBeforeNegative() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    AlertDialog dialog = new AlertDialog.Builder(activity).setMessage("Quit?")
        .setPositiveButton("Yes", null).setNegativeButton("No", null).show();
    Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
    ViewGroup row = (ViewGroup) positive.getParent();
    // The platform layout starts with negative before positive.
    assertTrue(row.indexOfChild(negative) < row.indexOfChild(positive));
    DialogButtonOrder.apply(dialog);
    assertSame(row, positive.getParent());
    assertEquals(row.indexOfChild(negative) - 1, row.indexOfChild(positive));
  }

  @Test
  public void keyboardShiftMovesContentUpByItsOverlap() {
    // With a third argument of 0 there is no shift.
    assertEquals(0, KeyboardAvoidance.offset(600, 300, 0, 1000, 20));
    // The expected -220 matches 900 + 20 - (1000 - 300).
    assertEquals(-220, KeyboardAvoidance.offset(700, 900, 300, 1000, 20));
  }
}
