/*
 * Keeps a character's quest, friend and clan state, turning user requests into outgoing packets
 * and folding server replies back into local fields. request checks an action against the current
 * Snapshot, sends it through the Sender, and marks a friend or clan operation as pending with an
 * eight-unit deadline. tick clears pending flags and expired invites once their deadlines pass.
 * accept routes packets with opcodes 0x64, 0x49 and 0x3C to the quest, friend and clan parsers,
 * which replace or patch the collections and increment revision so readers can detect a change by
 * comparing it.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class CharacterState {
    /**
     * Friend codes are written as the sub-opcode after 0x49; clan codes above 100 become
     * sub-opcode action - 100 (CLAN_INVITE 102 sends 2), CLAN_LIST 13 is sent unchanged, and
     * CLAN_ACCEPT/CLAN_DECLINE go out as sub-opcode 17 with a 1/0 flag.
     */
    static final int FRIEND_LIST = 1;
    static final int FRIEND_REPORT = 2;
    static final int FRIEND_ADD = 3;
    static final int FRIEND_REMOVE = 4;
    static final int CLAN_CREATE = 101;
    static final int CLAN_INVITE = 102;
    static final int CLAN_LEAVE = 103;
    static final int CLAN_KICK = 104;
    static final int CLAN_ACCEPT = 117;
    static final int CLAN_DECLINE = 118;
    static final int CLAN_LIST = 13;
    final WorldCombat.Sender sender;
    /**
     * Called from clan() with a socket id and its parsed clan data; roster is true for create,
     * join and leave replies and false for the type 16 update.
     */
    interface Appearance { void set(int socket, ClanAppearance appearance, boolean roster); }
    /**
     * Defaults to a no-op so clan() can call it before a handler is assigned.
     */
    Appearance appearance = (s, c, r) -> {};
    /**
     * Quest id to state; states 1 and 3 are the ones that allow kill counters and tracking.
     */
    final Map<Integer, Integer> quests = new LinkedHashMap<>();
    /**
     * Four counters per quest, indexed by group 1..4 minus one.
     */
    final Map<Integer, int[]> kills = new HashMap<>();
    /**
     * At most three quests, each in state 1 or 3; insertion order is kept.
     */
    final LinkedHashSet<Integer> tracked = new LinkedHashSet<>();
    boolean questLoaded;
    int revision;
    final ArrayList<Friend> friends = new ArrayList<>();
    boolean friendsLoaded;
    /**
     * Action code awaiting a reply, 0 when idle.
     */
    int friendPending;
    double friendDeadline;
    double lastFriends;
    /**
     * -1 means no invite is pending.
     */
    int inviteSid = -1;
    int inviteClan;
    /**
     * Incremented on each new invite and on expiry; request answers only when the caller's id
     * equals it, so an answer aimed at an older invite is dropped.
     */
    int inviteRevision;
    double inviteDeadline;
    String inviteName;
    int clanId;
    boolean clanLoaded;
    String clanNotice;
    int memberTotal;
    int memberLimit;
    final ArrayList<Member> members = new ArrayList<>();
    /**
     * Wire sub-opcode 1..4 or CLAN_LIST while a reply is awaited, 0 when idle.
     */
    int clanPending;
    double clanDeadline;
    double lastClan;
    String notice;
    InfoMessages info;

    CharacterState(WorldCombat.Sender sender) {
        this.sender = sender;
        inviteName = "";
        clanNotice = "";
        notice = "";
    }

    /**
     * Both store the message in notice and forward it to info when one is set.
     */
    void success(String message) { notice = message; if (info != null) info.success(message); }
    void fail(String message) { notice = message; if (info != null) info.fail(message); }

    /**
     * Accepts 1 to 20 characters, each with code 32..255; "Ali" passes, while an empty string, a
     * 21-character name or any character above 255 fails.
     */
    static boolean validName(String value) {
        return value != null && !value.isEmpty() && value.length() <= 20
                && value.chars().allMatch(code -> code >= 32 && code <= 255);
    }

    synchronized void request(int action, String rawName, int id, WorldSession.Snapshot snapshot, double now) throws IOException {
        String name = rawName == null ? "" : rawName.trim();
        // Expiring deadlines first means a timed-out operation no longer blocks this one.
        tick(now);
        if (action == FRIEND_LIST || action == FRIEND_REPORT || action == FRIEND_ADD || action == FRIEND_REMOVE) {
            // Only one friend operation may be in flight; later ones are dropped without a
            // message.
            if (friendPending != 0) return;
            if (action != FRIEND_LIST && action != FRIEND_REPORT && !validName(name)) {
                fail("Geçerli bir oyuncu adı seç."); return;
            }
            if (action == FRIEND_ADD && name.equalsIgnoreCase(snapshot.name)) {
                fail("Kendini arkadaş listene ekleyemezsin."); return;
            }
            KoConnection.Writer writer = new KoConnection.Writer().u8(0x49).u8(action);
            if (action == FRIEND_REPORT) {
                // An empty list sends nothing and sets no pending state, only recording the time
                // in lastFriends.
                if (friends.isEmpty()) { lastFriends = now; return; }
                // Report layout is a u16 count followed by each stored name.
                writer.u16(friends.size());
                for (Friend friend : friends) writer.string(friend.name);
            } else if (action != FRIEND_LIST) writer.string(name);
            sender.send(writer.toByteArray());
            friendPending = action;
            friendDeadline = now + 8;
            lastFriends = now;
            notice = "Arkadaş listesi yanıtı bekleniyor…";
            return;
        }
        if (action == CLAN_ACCEPT || action == CLAN_DECLINE) {
            // Answers only a live invite whose revision matches id; the packet is 0x3C, 17, the
            // 1/0 flag, the inviter's sid and the clan id, and the invite is consumed.
            if (inviteSid >= 0 && id == inviteRevision) {
                sender.send(new KoConnection.Writer().u8(0x3C).u8(17)
                        .u8(action == CLAN_ACCEPT ? 1 : 0)
                        .u32(inviteSid).u16(inviteClan).toByteArray());
                inviteSid = -1;
                notice = "Clan daveti yanıtlandı";
            }
            return;
        }
        // Accept and decline are handled above, so they still work while another clan operation is
        // pending.
        if (clanPending != 0) return;
        // A missing appearance counts as clan 0 with fame 0.
        int currentClan = snapshot.appearance == null ? 0 : snapshot.appearance.id;
        int fame = snapshot.appearance == null ? 0 : snapshot.appearance.fame;
        if (action == CLAN_LIST) {
            // Outside a clan the roster is cleared locally and marked loaded without asking the
            // server.
            if (currentClan == 0) {
                members.clear();
                clanLoaded = true;
                clanId = 0;
            } else {
                sender.send(new byte[]{0x3C, CLAN_LIST});
                clanPending = CLAN_LIST;
                clanDeadline = now + 8;
                lastClan = now;
                notice = "Clan listesi yanıtı bekleniyor…";
            }
            return;
        }
        // Listing and invite answers are allowed while dead; every other clan action requires hp
        // above 0.
        if (snapshot.hp <= 0) { fail("Önce karakterin canlanmalı."); return; }
        // For leave and kick, id carries the clan id the user confirmed; 0 skips this check.
        if ((action == CLAN_LEAVE || action == CLAN_KICK) && id != 0 && id != currentClan) {
            fail("Clan değişti; işlemi yeniden seçip onayla."); return;
        }
        // Sub-opcode is action - 100, so CLAN_KICK 104 is written as 4.
        KoConnection.Writer writer = new KoConnection.Writer().u8(0x3C).u8(action - 100);
        if (action == CLAN_CREATE) {
            if (currentClan != 0) { fail("Zaten bir clana üyesin."); return; }
            if (!validName(name)) { fail("Clan adı 1–20 karakter olmalı."); return; }
            // Level and gold limits are checked here before sending, so a request that fails them
            // never reaches the server.
            if (snapshot.level < 30 || snapshot.gold < 500_000) {
                fail("Clan için level 30 ve 500.000 Noah gerekli."); return;
            }
            writer.string(name);
        } else if (action == CLAN_INVITE) {
            // Inviting needs fame 1 or 2 and a non-negative target socket other than the
            // character's own.
            if (currentClan == 0 || (fame != 1 && fame != 2) || id < 0 || id == snapshot.socketId) {
                fail("Clan daveti için başkan veya yardımcı olmalısın ve oyuncu seçmelisin."); return;
            }
            writer.u32(id);
        } else if (action == CLAN_LEAVE) {
            // Leaving with no clan does nothing and reports nothing.
            if (currentClan == 0) return;
        } else if (action == CLAN_KICK) {
            // Kicking needs fame 1, a valid name and a name other than the character's own.
            if (currentClan == 0 || fame != 1 || !validName(name) || snapshot.name.equalsIgnoreCase(name)) {
                fail("Üye çıkarmak için clan başkanı olmalısın."); return;
            }
            writer.string(name);
        } else return;
        sender.send(writer.toByteArray());
        // Pending clan actions are tracked by their wire sub-opcode (1..4).
        clanPending = action - 100;
        // Unlike the list request, lastClan is not updated here.
        clanDeadline = now + 8;
        notice = "Clan işlemi sunucuda bekleniyor…";
    }

    /**
     * Each deadline is checked independently; an expired invite also increments inviteRevision so
     * a late answer to it is ignored.
     */
    synchronized void tick(double now) {
        if (friendPending != 0 && now >= friendDeadline) {
            friendPending = 0;
            fail("Arkadaş yanıtı gelmedi; oyuncu çevrimdışı olabilir. Refresh ile kontrol et.");
        }
        if (clanPending != 0 && now >= clanDeadline) {
            clanPending = 0;
            fail("Clan yanıtı gelmedi. Refresh ile güncel durumu kontrol et.");
        }
        if (inviteSid >= 0 && now >= inviteDeadline) {
            inviteSid = -1;
            inviteRevision++;
        }
    }

    /**
     * Toggles tracking: a tracked quest is removed, and an untracked one is added only in state 1
     * or 3 and while fewer than three are tracked.
     */
    synchronized void track(int quest) {
        if (tracked.contains(quest)) tracked.remove(quest);
        else if (quests.getOrDefault(quest, 0) == 1 || quests.getOrDefault(quest, 0) == 3) {
            if (tracked.size() >= 3) { notice = "En fazla 3 görev izlenebilir."; return; }
            tracked.add(quest);
        }
        // Incremented even when the quest was in another state and nothing changed; only the limit
        // case returns before it.
        revision++;
    }

    /**
     * Returns false for opcodes it does not own so the caller can route them elsewhere; a parse
     * failure still returns true after being reported.
     */
    synchronized boolean accept(int opcode, KoConnection.Reader packet,
            WorldSession.Snapshot snapshot) throws IOException {
        if (opcode != 0x64 && opcode != 0x49 && opcode != 0x3C) return false;
        try {
            if (opcode == 0x64) quest(packet);
            else if (opcode == 0x49) friend(packet);
            else clan(packet, snapshot);
        } catch (IOException e) {
            // Consumes the rest of the packet so a half-read packet is not left partly unread.
            packet.skip(packet.remaining());
            fail("Karakter bilgisi okunamadı (0x" + Integer.toHexString(opcode) + "): " + e.getMessage());
        }
        return true;
    }

    /**
     * Type 1 is a full quest list, type 2 a single state change, type 9 kill counters.
     */
    void quest(KoConnection.Reader packet) throws IOException {
        int type = packet.u8();
        if (type == 1) {
            int count = packet.u16();
            if (count > 4096) throw new IOException("Görev sayısı geçersiz");
            // Entries are gathered apart and applied only after end() succeeds, so a short packet
            // leaves the stored quests untouched.
            Map<Integer, Integer> loaded = new LinkedHashMap<>();
            for (int i = 0; i < count; i++) loaded.put(packet.u16(), packet.u8());
            packet.end();
            // Kill counters of quests missing from the new list are dropped.
            quests.clear(); quests.putAll(loaded); kills.keySet().retainAll(loaded.keySet());
            questLoaded = true;
        } else if (type == 2) {
            int quest = packet.u16(), state = packet.u8();
            packet.end();
            quests.put(quest, state);
            // Any state other than 1 or 3 discards the quest's counters and tracking.
            if (state != 1 && state != 3) {
                kills.remove(quest);
                tracked.remove(quest);
            }
        } else if (type == 9) {
            int mode = packet.u8(), quest = packet.u16();
            // Mode 1 carries all four counters; mode 2 carries one group and its count.
            if (mode == 1) {
                int[] values = new int[4];
                for (int i = 0; i < values.length; i++) values[i] = packet.u16();
                packet.end(); kills.put(quest, values);
            } else if (mode == 2) {
                int group = packet.u8(), count = packet.u16();
                packet.end();
                if (group < 1 || group > 4) throw new IOException("Görev grubu geçersiz");
                // The stored array is replaced by a copy instead of being written in place; group
                // 2 with count 5 sets index 1 to 5 and keeps the other three.
                int[] values = kills.containsKey(quest) ? kills.get(quest).clone() : new int[4];
                values[group - 1] = count;
                kills.put(quest, values);
            }
        }
        // Runs after every type so a full reload also stops tracking quests that left states 1 and
        // 3.
        tracked.removeIf(id -> quests.getOrDefault(id, 0) != 1
                && quests.getOrDefault(id, 0) != 3);
        revision++;
    }

    /**
     * Type 2 is the full list; types 3 and 4 are add and remove results carrying one record.
     */
    void friend(KoConnection.Reader packet) throws IOException {
        int type = packet.u8();
        if (type == 2) {
            int count = packet.u16();
            // The list holds at most 24 entries.
            if (count > 24) throw new IOException("Arkadaş sayısı geçersiz");
            ArrayList<Friend> loaded = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < count; i++) {
                Friend friend = readFriend(packet);
                // Duplicates are matched case-insensitively with Locale.ROOT; the first occurrence
                // wins.
                if (seen.add(friend.name.toLowerCase(Locale.ROOT))) loaded.add(friend);
            }
            packet.end();
            friends.clear(); friends.addAll(loaded); friendsLoaded = true;
            friendPending = 0;
            notice = "";
        } else if (type == FRIEND_ADD || type == FRIEND_REMOVE) {
            int result = packet.u8();
            Friend friend = readFriend(packet);
            packet.end();
            friendPending = 0;
            if (result == 0) {
                // On success any entry with the same name is removed first, so an add replaces it
                // with the fresh record, and the 24 cap is kept.
                friends.removeIf(item -> item.name.equalsIgnoreCase(friend.name));
                if (type == FRIEND_ADD && friends.size() < 24) friends.add(friend);
                success(type == FRIEND_ADD ? "Arkadaş eklendi" : "Arkadaş silindi");
            } else {
                fail("Arkadaş işlemi başarısız (kod " + result + "). Listeyi yenile.");
            }
        }
        revision++;
    }

    /**
     * Record layout is a name of up to 20 characters, a u32 socket and a u8 status, which must be
     * 0, 1 or 3 with a non-empty name.
     */
    static Friend readFriend(KoConnection.Reader packet) throws IOException {
        String name = packet.string(20); int socket = (int) packet.u32(), status = packet.u8();
        if (name.isEmpty() || status != 0 && status != 1 && status != 3)
            throw new IOException("Arkadaş kaydı geçersiz");
        return new Friend(name, socket, status);
    }

    void clan(KoConnection.Reader packet, WorldSession.Snapshot snapshot) throws IOException {
        int type = packet.u8();
        if (type == CLAN_LIST) {
            int result = packet.u8();
            if (result == 1) {
                // The leading u16 is read and discarded.
                packet.u16(); int total = packet.u16(), limit = packet.u16();
                String notice = packet.string(4096);
                int count = packet.u16();
                // Both the member count and the limit must be at most 100.
                if (count > 100 || limit > 100)
                    throw new IOException("Clan üye sayısı geçersiz");
                ArrayList<Member> loaded = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    Member member = new Member();
                    // The byte after fame is read and discarded.
                    member.name = packet.string(20); member.fame = packet.u8(); packet.u8();
                    member.level = packet.u8(); member.job = packet.u16();
                    member.online = packet.u8(); member.memo = packet.string(4096);
                    member.offline = packet.u32(); loaded.add(member);
                }
                packet.end(); members.clear(); members.addAll(loaded);
                // Sorted by fame ascending, then by case-sensitive name.
                members.sort(Comparator.comparingInt((Member m) -> m.fame)
                        .thenComparing(m -> m.name));
                memberTotal = total; memberLimit = limit; clanNotice = notice;
                // The clan id comes from the snapshot when the reply arrives, not from the
                // request.
                clanLoaded = true; clanId = snapshot.appearance == null ? 0 : snapshot.appearance.id;
                clanPending = 0; this.notice = "";
            } else {
                packet.end();
                clanPending = 0;
                // Result 2 is treated as having no clan: the appearance is reset and the empty
                // roster counts as loaded.
                if (result == 2) { setClan(snapshot, new ClanAppearance()); clanLoaded = true; }
                else fail("Clan listesi alınamadı (kod " + result + ")");
            }
        } else if (type == 17) {
            int state = packet.u8();
            if (state == 1) {
                int sid = (int)packet.u32(); int clan = packet.u16(); String name = packet.string(20);
                packet.end();
                inviteSid = sid; inviteClan = clan; inviteName = name;
                // The invite expires 30 units after Clock.now(), not after the now passed to
                // request.
                inviteRevision++; inviteDeadline = Clock.now() + 30;
            }
        } else if (type == 39 || type == 40) {
            // Type 39 marks the named member online, type 40 offline; unknown names change
            // nothing.
            String target = packet.string1(20); packet.end();
            for (Member member : members) if (member.name.equalsIgnoreCase(target))
                member.online = type == 39 ? 1 : 0;
        } else if (type == 16) {
            // Only state 1 is parsed for type 16.
            if (packet.u8()==1) {
                int socket = (int)packet.u32(); ClanAppearance clan=new ClanAppearance();
                clan.id=packet.u16(); clan.fame=packet.u8(); packet.end();
                appearance.set(socket, clan, false);
                // For the character's own socket, clan id 0 clears the clan; otherwise id and fame
                // are patched into a copy of the current appearance, keeping its other fields, and
                // the roster is marked stale.
                if (socket==snapshot.socketId) {
                    if (clan.id == 0) setClan(snapshot, clan);
                    else {
                        snapshot.appearance = snapshot.appearance == null ? clan : snapshot.appearance.copy();
                        snapshot.appearance.id = clan.id; snapshot.appearance.fame = clan.fame;
                        clanLoaded = false;
                    }
                }
            }
        } else if (type>=1 && type<=5) {
            int result = packet.u8();
            // Any result other than 1 ends the pending action of the same type, and a type 5 reply
            // also ends a pending leave (3); for type 2, result 0 is reported as an invite sent.
            if (result != 1) {
                packet.end();
                if (clanPending == type || type==5 && clanPending==3) clanPending = 0;
                if (type == 2 && result == 0) notice = "Clan daveti gönderildi";
                else fail(clanError(type, result)); return;
            }
            if (type==1) {
                int socket=(int)packet.u32(); ClanAppearance clan=new ClanAppearance();
                clan.id=packet.u16(); clan.name=packet.string(20); clan.grade=packet.u8();
                // The creator's fame is set to 1, and the trailing u32 is the new Noah balance.
                clan.ranking=packet.u8(); clan.fame=1; long noah=packet.u32(); packet.end();
                appearance.set(socket, clan, true);
                if (socket==snapshot.socketId) {
                    setClan(snapshot, clan); long old=snapshot.gold; snapshot.gold=noah;
                    clanPending=0;
                    // The success message and currency change are shown only when the balance
                    // actually changed.
                    if (old!=noah) {
                        if (info!=null) info.currency(old,noah,"Noah");
                        success("Clan oluşturuldu");
                    }
                }
            } else if (type==2) {
                int socket=(int)packet.u32(); ClanAppearance clan=new ClanAppearance();
                clan.id=packet.u16(); clan.fame=packet.u8(); clan.flag=packet.u8();
                clan.alliance=packet.u16(); clan.cape=(short)packet.u16(); clan.r=packet.u8();
                clan.g=packet.u8(); clan.b=packet.u8(); clan.capeFlag=packet.u8();
                clan.markVersion=packet.u16(); clan.name=packet.string(20);
                clan.grade=packet.u8(); clan.ranking=packet.u8(); packet.end();
                appearance.set(socket, clan, true);
                if (socket==snapshot.socketId) { setClan(snapshot, clan); clanPending=0; success("Clana katıldın"); }
            } else if (type==3) {
                int socket=(int)packet.u32(); packet.u16(); packet.u8(); packet.end();
                appearance.set(socket,new ClanAppearance(),true);
                if (socket==snapshot.socketId) { setClan(snapshot,new ClanAppearance()); clanPending=0; success("Clandan ayrıldın"); }
            } else if (type==4) {
                packet.end();
                // With no kick pending and fame other than 1, this character is taken to be the
                // one removed, so its clan is cleared; either way the roster is reloaded later.
                if (clanPending != 4
                        && (snapshot.appearance == null || snapshot.appearance.fame != 1))
                    setClan(snapshot, new ClanAppearance());
                clanPending=0; clanLoaded=false; success("Clan üyeliği güncellendi");
            } else {
                // Type 5 clears the clan for this character.
                packet.end(); setClan(snapshot,new ClanAppearance()); clanPending=0;
                success("Clan dağıtıldı");
            }
        }
        revision++;
    }

    /**
     * Replaces the appearance and clan name, then empties the roster and notice and marks it
     * unloaded so the next list request refetches it.
     */
    void setClan(WorldSession.Snapshot snapshot, ClanAppearance appearance) {
        snapshot.appearance=appearance; snapshot.clan=appearance.name; clanId=appearance.id;
        members.clear(); clanLoaded=false; clanNotice=""; revision++;
    }

    /**
     * Only create (type 1) has specific texts for codes 2, 3, 4, 5, 8 and 9; everything else gets
     * the generic text, e.g. type 3 with code 7 yields "işlem 3, kod 7".
     */
    static String clanError(int type, int result) {
        if (type==1) switch (result) {
            case 2 -> { return "Clan için level 30 gerekli."; }
            case 3 -> { return "Clan adı geçersiz veya kullanımda."; }
            case 4 -> { return "Clan için 500.000 Noah gerekli."; }
            case 5 -> { return "Zaten bir clana üyesin."; }
            case 8,9 -> { return "Bu bölge veya sunucuda clan kurulamaz."; }
        }
        return "Clan işlemi reddedildi (işlem " + type + ", kod " + result + ").";
    }

    static final class Friend {
        String name;
        /**
         * Filled from the record's u32 socket field.
         */
        int sid;
        int status;
        Friend(String n,int s,int t) { name=n; sid=s; status=t; }
    }

    static final class Member {
        String name, memo;
        int fame, level, job, online;
        /**
         * online is 1 or 0 and is also toggled by type 39 and 40 packets.
         */
        long offline;
    }
}
