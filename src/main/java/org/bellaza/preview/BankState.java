package org.bellaza.preview;

final class BankState {
    final WorldCombat.Sender sender;
    BankState(WorldCombat.Sender sender) { this.sender = sender; }
}
