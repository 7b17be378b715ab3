package org.bellaza.preview;

final class AnvilState {
    final WorldCombat.Sender sender;
    AnvilState(WorldCombat.Sender sender) { this.sender = sender; }
}
