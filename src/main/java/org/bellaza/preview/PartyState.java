/*
 * The party the player is in: its members with their health, the leader, and an invitation that
 * waits for an answer. Requests go out as 0x2F with a sub-opcode (1 invite, 2 answer, 3 remove or
 * leave, 4 promote; 0x1F is the leader's target mark sent by WorldCombat); the server answers with
 * 0x2F too (1 invite result, 2 invitation, 3 member list, 4 member left, 5 member health, 0x1F the
 * leader's mark). Each Snapshot holds its own PartyState; copy gives the snapshot a detached one,
 * and Member records are replaced, never changed in place.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Party members, leader and invitation, with the requests that change them. */
final class PartyState {
    static final int MAX_MEMBERS = 8;

    static final class Member {
        final int id, level, classId, hp, maxHp, mp, maxMp; final String name;
        Member(int id, String name, int level, int classId, int hp, int maxHp, int mp, int maxMp) {
            this.id = id; this.name = name; this.level = level; this.classId = classId;
            this.hp = hp; this.maxHp = maxHp; this.mp = mp; this.maxMp = maxMp;
        }
    }

    List<Member> members = new ArrayList<>();
    /** Leader's socket id, or -1 outside a party. */
    int leader = -1;
    /** The pending invitation's sender, or -1 and "" when none waits. */
    int inviterId = -1; String inviter = "";
    String notice = "";
    InfoMessages info = InfoMessages.NONE;

    PartyState copy() {
        PartyState copy = new PartyState();
        copy.members = new ArrayList<>(members); copy.leader = leader;
        copy.inviterId = inviterId; copy.inviter = inviter; copy.notice = notice; copy.info = info;
        return copy;
    }

    Member get(int id) {
        for (Member member : members) if (member.id == id) return member;
        return null;
    }

    private void fail(String text) { notice = text; info.fail(text); }

    /** 0x2F 01, name (u16 length): only the leader, or someone outside a party, invites. */
    void invite(WorldSession.Snapshot self, String rawName, WorldCombat.Sender sender) throws IOException {
        String name = rawName == null ? "" : rawName.trim();
        if (!CharacterState.validName(name) || name.equalsIgnoreCase(self.name)) { fail("Davet için geçerli bir oyuncu seç."); return; }
        if (self.hp <= 0) { fail("Önce karakterin canlanmalı."); return; }
        if (!members.isEmpty() && leader != self.socketId) { fail("Davet için parti lideri olmalısın."); return; }
        if (members.size() >= MAX_MEMBERS) { fail("Parti dolu."); return; }
        sender.send(new KoConnection.Writer().u8(0x2F).u8(1).string(name).toByteArray());
        notice = "Parti daveti gönderiliyor…";
    }

    /** 0x2F 02, u8 1 join or 0 decline, for the waiting invitation. */
    void permit(boolean allow, WorldCombat.Sender sender) throws IOException {
        if (inviterId < 0) return;
        sender.send(new KoConnection.Writer().u8(0x2F).u8(2).u8(allow ? 1 : 0).toByteArray());
        notice = allow ? "Partiye katılınıyor…" : "Parti daveti reddedildi";
        inviterId = -1; inviter = "";
    }

    /** 0x2F 03, u32 member: the player's own id leaves; another id is a kick, which needs the leader. */
    void remove(int id, int self, WorldCombat.Sender sender) throws IOException {
        if (get(id) == null) return;
        if (id != self && leader != self) { fail("Üye çıkarmak için parti lideri olmalısın."); return; }
        sender.send(new KoConnection.Writer().u8(0x2F).u8(3).u32(id).toByteArray());
    }

    /** 0x2F 04, u32 member: the leader hands over leadership. */
    void promote(int id, int self, WorldCombat.Sender sender) throws IOException {
        if (id == self || get(id) == null) return;
        if (leader != self) { fail("Liderliği yalnız parti lideri devredebilir."); return; }
        sender.send(new KoConnection.Writer().u8(0x2F).u8(4).u32(id).toByteArray());
    }

    private void leave(WorldSession.Snapshot snapshot) {
        members = new ArrayList<>(); leader = -1; snapshot.party = new int[0];
    }

    private void publish(WorldSession.Snapshot snapshot) {
        int[] ids = new int[members.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = members.get(i).id;
        snapshot.party = ids;
    }

    /** The reader stands after the 0x2F opcode. */
    void accept(KoConnection.Reader reader, WorldSession.Snapshot snapshot) throws IOException {
        int sub = reader.u8();
        if (sub == 1) {
            // u8 result, then the invited name (u16 length).
            int result = reader.u8(); String name = WireNames.display(reader.string(20)); reader.end();
            if (result == 1) { notice = name + " partiye davet edildi"; info.success(notice); }
            else fail(switch (result) {
                case 2 -> name + " bulunamadı";
                case 3 -> name + " zaten bir partide";
                case 4 -> "Parti dolu";
                case 5 -> name + " daveti reddetti";
                default -> "Parti daveti reddedildi (kod " + result + ")";
            });
        } else if (sub == 2) {
            // u32 inviter, name (u16 length).
            int id = (int) reader.u32(); String name = WireNames.display(reader.string(20)); reader.end();
            inviterId = id; inviter = name;
            notice = name + " seni partiye davet ediyor"; info.system(notice);
        } else if (sub == 3) {
            // u32 leader, u8 count, then per member u32 id, name (u16 length), u8 level, u16 class,
            // u16 hp, u16 max hp, u16 mp, u16 max mp. A count of 0 means the party is gone.
            int newLeader = (int) reader.u32(), count = reader.u8();
            if (count > MAX_MEMBERS) throw new IOException("Parti üye sayısı geçersiz.");
            List<Member> next = new ArrayList<>();
            for (int i = 0; i < count; i++)
                next.add(new Member((int) reader.u32(), WireNames.display(reader.string(20)), reader.u8(), reader.u16(),
                        reader.u16(), reader.u16(), reader.u16(), reader.u16()));
            reader.end();
            boolean joined = members.isEmpty() && count > 0;
            if (count == 0) { leave(snapshot); notice = "Parti dağıldı"; info.system(notice); return; }
            members = next; leader = newLeader; publish(snapshot);
            if (joined) { notice = "Partiye katıldın"; info.success(notice); }
        } else if (sub == 4) {
            // u32 member that left or was removed; the player's own id ends the party here.
            int id = (int) reader.u32(); reader.end();
            Member gone = get(id);
            if (id == snapshot.socketId) { leave(snapshot); notice = "Partiden ayrıldın"; info.system(notice); }
            else if (gone != null) {
                members = new ArrayList<>(members); members.remove(gone); publish(snapshot);
                notice = gone.name + " partiden ayrıldı"; info.system(notice);
            }
        } else if (sub == 5) {
            // u32 member, u16 hp, u16 max hp, u16 mp, u16 max mp.
            int id = (int) reader.u32(), hp = reader.u16(), maxHp = reader.u16(), mp = reader.u16(), maxMp = reader.u16();
            reader.end();
            Member old = get(id);
            if (old != null) {
                members = new ArrayList<>(members);
                members.set(members.indexOf(old), new Member(id, old.name, old.level, old.classId, hp, maxHp, mp, maxMp));
            }
        } else if (sub == 0x1F) {
            // The leader's target mark: u32 target, u32 0, u8 shown; it is read and not kept.
            reader.u32(); reader.u32(); reader.u8(); reader.end();
        } else throw new IOException("Bilinmeyen parti paketi: " + sub);
    }
}
