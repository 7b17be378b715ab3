package org.bellaza.preview;

final class GenieRuntime {
}
