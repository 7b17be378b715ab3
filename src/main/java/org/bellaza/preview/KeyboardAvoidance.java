/*
 * Returns a zero or negative shift that moves content up by its overlap past the margin-adjusted
 * visible bottom.
 */
package org.bellaza.preview;

final class KeyboardAvoidance {
  static int offset(int top, int bottom, int keyboard, int screen, int margin) {
    int visibleBottom = Math.max(margin, screen - keyboard - margin);
    int overlap = bottom - visibleBottom;
    return Math.min(0, -overlap);
  }

  private KeyboardAvoidance() {}
}
