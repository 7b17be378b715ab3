package org.bellaza.preview;

final class GenieState {
    final WorldCombat.Sender sender;
    GenieState(WorldCombat.Sender sender) { this.sender = sender; }
}
