package org.bellaza.preview;

final class TradeState {
    final WorldCombat.Sender sender;
    TradeState(WorldCombat.Sender sender) { this.sender = sender; }
}
