/*
 * Keeps the client-side state for one game session: item moves, item removal, stat points, stat or
 * skill resets and private-message target checks. Each request method first checks statBusy, then
 * records what it expects, then sends one packet through sender. The matching reply in accept
 * settles the request or rejects it, and updates the shared Snapshot. accept also passes packets
 * to the sub-state objects, which all share the same sender and InfoMessages. The public methods
 * are synchronized on this object, and the PM inbox is limited to 40 threads of 100 messages each.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Session UI state: pending item, stat, reset and PM operations plus the packets that settle them. */
final class SessionUiState {
    /**
     * One private-message line. A sender of "Sen" marks a line the player sent; its text already
     * carries its own prefix, so thread() prints it without a name.
     */
    static final class Message { final String sender, text; Message(String s,String t){sender=s;text=t;} }
    /**
     * One item move waiting for the server. slots and after are parallel arrays: once the move is
     * confirmed, completeMove writes after[i] into slots[i]. ack is set by the 0x1F reply. A
     * nextFrom of 0 or more chains a second move to nextTo, and nextItem is the copy that the slot
     * must still match at that point.
     */
    static final class Move { int from,to; WorldSession.Item item; int[] slots; WorldSession.Item[] after; long id; boolean ack; int sound; int nextFrom=-1,nextTo;WorldSession.Item nextItem;ItemCatalog catalog; }
    /**
     * One pending removal. The 0x3F reply clears the slot only while it still holds this id and
     * unique value.
     */
    static final class Remove { int slot; long id; long unique; }
    final WorldCombat.Sender sender;
    final NpcExchangeState crafting;
    final CapeState cape;
    final AchievementState achievements;
    final EventState events;
    final EventMail eventMail; final DailyQuests dailyQuests; final CollectionRaceState collectionRace; final MerchantState merchant; final TradeState trade; final GenieState genie; final CharacterState character; final BankState bank; final NpcServiceState npc; final IdentityState identity; final ZoneRankState zoneRank; final AnvilState anvil; final PowerStore store; final AutoLoot loot; final RightExchange exchange; final InfoMessages info;
    /**
     * Latest status text shown to the user. It is volatile so it can be read without taking this
     * object's lock.
     */
    volatile String notice="";
    /**
     * point is the ability index waiting for a 0x28 reply, or -1 when none is pending.
     * pointExpected is the value that reply should report, and pointRemaining is how many single
     * points are still to be sent. resetPending holds reset type 3 or 4 while waiting, and 0
     * otherwise. welcomeReceived makes sure the 0xC4 text is logged only once.
     */
    int point=-1, pointExpected, pointRemaining; Move move; int resetPending; Remove removing; boolean welcomeReceived;
    /**
     * inbox keeps threads in insertion order, so its first key is the oldest thread and is the one
     * evicted when a 41st thread opens. pmRevision changes on every inbox change, while
     * incomingPmRevision changes only on unread incoming lines. unread is kept equal to the sum of
     * the pmUnread values.
     */
    final LinkedHashMap<String,ArrayList<Message>> inbox=new LinkedHashMap<>(); volatile long pmRevision; volatile long incomingPmRevision; volatile String latestIncomingPm=""; volatile int unread; final java.util.Map<String,Integer> pmUnread=new java.util.HashMap<>();
    /**
     * Each audio event is {id, owner}. The pendingPm fields describe the single PM that is waiting
     * for its target check, and pendingPmName is empty when none is waiting.
     */
    final ConcurrentLinkedQueue<int[]> audioEvents=new ConcurrentLinkedQueue<>(); double pendingPmAt; final GameLog log=new GameLog(); String pendingPmName="", pendingPmText="";

    /**
     * Construction order matters here. npc must exist before identity, which takes it as an
     * argument. loot must exist before info, whose supplier reads loot.catalog on each use rather
     * than once. All the later assignments make every listed sub-state report through the same
     * InfoMessages, and npc and bank share one cue callback.
     */
    SessionUiState(WorldCombat.Sender sender){
        this.sender=sender;
        crafting=new NpcExchangeState(sender);
        cape=new CapeState(sender);
        achievements=new AchievementState(sender);
        events=new EventState(sender);
        eventMail=new EventMail(sender);
        dailyQuests=new DailyQuests(sender);
        collectionRace=new CollectionRaceState(sender);
        merchant=new MerchantState(sender);
        trade=new TradeState(sender);
        genie=new GenieState(sender);
        character=new CharacterState(sender);
        bank=new BankState(sender);
        npc=new NpcServiceState(sender);
        identity=new IdentityState(sender,npc);
        zoneRank=new ZoneRankState(sender);
        anvil=new AnvilState(sender);
        store=new PowerStore(sender);
        loot=new AutoLoot(sender);
        exchange=new RightExchange(sender);
        info=new InfoMessages(log,()->loot.catalog);
        cape.info=info;
        crafting.info=info;
        identity.info=info;
        merchant.info=info;
        trade.info=info;
        genie.info=info;
        character.info=info;
        exchange.info=info;
        loot.info=info;
        store.info=info;
        anvil.info=info;
        npc.info=info;
        bank.info=info;
        Runnable itemCue=()->cue(12000003,-1);
        npc.itemSound=itemCue;
        bank.itemSound=itemCue;
    }

    /**
     * Queues an audio event for another thread to consume. Events are dropped without notice once
     * 64 are queued. Local cues use -1 as the owner.
     */
    void cue(int id,int owner){if(audioEvents.size()<64)audioEvents.add(new int[]{id,owner});}

    void fail(String message){notice=message;info.fail(message);}

    /**
     * Moves the log and PM history of a replaced session into this one. Locks are taken in this
     * order: old, old.log, log, and then this object while old is still held. Both the log and the
     * inbox are rebuilt with old entries first and current entries after. Because entries are
     * re-added, the log's own limits and the PM limits (40 threads, 100 lines) apply again.
     * Threads whose names differ only in case are merged by pmKey: old "Ali" with 2 unread and
     * current "ali" with 1 unread become one "Ali" thread with 3 unread.
     */
    void inheritHistory(SessionUiState old){
        synchronized(old) {
            synchronized(old.log) {
                synchronized(log) {
                    // The current lines are saved before clearing so they can be re-added after
                    // the old session's lines.
                    ArrayDeque<GameLog.Line> current=new ArrayDeque<>(log.lines); log.lines.clear();
                    for(GameLog.Line line:old.log.lines) log.add(line.channel,line.text,line.color);
                    for(GameLog.Line line:current) log.add(line.channel,line.text,line.color);
                }
            }
            synchronized(this) {
                // Merge PM threads: the old session's first, then the current ones.
                LinkedHashMap<String,ArrayList<Message>> current=new LinkedHashMap<>(inbox); Map<String,Integer> unreadCurrent=new HashMap<>(pmUnread);
                // unread is zeroed here because it is rebuilt from the per-thread counts below,
                // and appendPm is called with unread=false so it does not count anything itself.
                inbox.clear(); pmUnread.clear(); unread=0;
                for(Map.Entry<String,ArrayList<Message>> entry:old.inbox.entrySet()){
                    openThread(entry.getKey());
                    for(Message m:entry.getValue()) appendPm(entry.getKey(),m,false);
                    int count=old.pmUnread.getOrDefault(entry.getKey(),0); pmUnread.put(entry.getKey(),count); unread+=count;
                }
                for(Map.Entry<String,ArrayList<Message>> entry:current.entrySet()){
                    openThread(entry.getKey());
                    for(Message m:entry.getValue()) appendPm(entry.getKey(),m,false);
                    // The count is added to any count already restored from an old thread of the
                    // same name, not written over it.
                    String key=pmKey(entry.getKey()); int count=unreadCurrent.getOrDefault(entry.getKey(),0); pmUnread.put(key,pmUnread.getOrDefault(key,0)+count); unread+=count;
                }
                // Bumped even when nothing was copied, so views refresh after the swap.
                pmRevision++;
            }
        }
    }

    /**
     * Runs once per frame on every sub-state. Loot runs last and receives a flag that is true
     * while any other operation, move, removal, reset or stat point is pending, so it waits for
     * them. notice is copied from loot only when loot's notice actually changed, so other messages
     * are not overwritten on every frame.
     */
    synchronized void tick(WorldSession.Snapshot s,double now) throws IOException {
        identity.tick(now); events.zone(s.zone); expirePm(now); trade.tick(s,now); merchant.tick(s,now); genie.tick(now);
        character.tick(now); bank.tick(now); npc.tick(now); crafting.tick(now);
        cape.tick(now); anvil.tick(now); store.tick(now); exchange.tick(now);
        String before=loot.notice; loot.tick(s,identity.pending||trade.active()||merchant.active()||bank.busy()||npc.busy()||crafting.busy()||cape.busy()||anvil.busy()||move!=null||removing!=null||resetPending!=0||point>=0||exchange.busy(),now);
        if(!before.equals(loot.notice)) notice=loot.notice;
    }

    synchronized void storeBuy(WorldSession.Snapshot s,long id,int qty,double now) throws IOException {
        // A refusal here is written to store.notice rather than to notice.
        if(statBusy()) {store.notice="Önceki eşya işlemi bekleniyor";info.fail(store.notice);return;}
        store.buy(id,qty,s,now);
    }
    /**
     * Sends a removal only if the slot is between 0 and 41 and the item still has the id, count
     * and inventory revision the caller confirmed, with the character alive. Slots below 14 are
     * sent with flag 1 and their own index; other slots are sent with flag 0 and the index minus
     * 14, so slot 20 becomes 0, 6. removing is set before sending so the reply can be matched, and
     * it is cleared if the send throws so later requests are not blocked.
     */
    synchronized void remove(WorldSession.Snapshot s,int slot,long id,int count,int revision) throws IOException {
        if(statBusy()){fail("Önceki işlem yanıtı bekleniyor");return;}
        if(slot<0||slot>=42){fail("Önce eşyayı ana envantere taşı");return;}
        WorldSession.Item item=s.items[slot];
        if(s.hp<=0||item==null||id==0||item.id!=id||item.count!=count||s.inventoryRevision!=revision){fail("Eşya değişti; tekrar seçip onayla");return;}
        Remove r=new Remove();r.slot=slot;r.id=id;r.unique=item.unique;removing=r;
        try{sender.send(new KoConnection.Writer().u8(0x3F).u8(slot<14?1:0).u8(slot<14?slot:slot-14).u32(id).toByteArray());notice="Silme işlemi sunucuda bekleniyor";}
        catch(IOException e){removing=null;throw e;}
    }

    synchronized void rightView(WorldSession.Snapshot s,int area,long reference,int section,double now) throws IOException {
        if(statBusy())fail("Önceki eşya işlemi bekleniyor"); else exchange.view(s,area,reference,section,now);
    }
    synchronized void rightExchange(WorldSession.Snapshot s,int area,long reference,int section,long cost,double now) throws IOException {
        if(statBusy())fail("Önceki eşya işlemi bekleniyor"); else exchange.exchange(s,area,reference,section,cost,now);
    }

    /**
     * Returns true when slots 0 to 13 hold no item, where a null entry or an id of 0 both count as
     * empty.
     */
    static boolean normalEquipmentEmpty(WorldSession.Snapshot s){for(int i=0;i<14;i++) if(s.items[i]!=null&&s.items[i].id!=0) return false;return true;}
    /**
     * Returns an empty string when the reset is allowed, or the reason it is not. Only type 3 also
     * requires the equipment slots 0 to 13 to be empty.
     */
    synchronized String resetBlocked(WorldSession.Snapshot s,int type){
        if(type!=3&&type!=4)return"Geçersiz sıfırlama";if(s.hp<=0)return"Önce karakterin canlanmalı";if(statBusy())return"Önceki işlem yanıtı bekleniyor";
        if(type==3&&!normalEquipmentEmpty(s))return"Önce silah, zırh ve takıları çıkar. Cospre kalabilir.";return"";
    }
    synchronized boolean reset(WorldSession.Snapshot s,int type) throws IOException {
        String reason=resetBlocked(s,type); if(!reason.isEmpty()){fail(reason);return false;}
        // resetPending is set before sending and cleared only by the 0x34 reply or by a send
        // failure.
        resetPending=type;try{sender.send(new KoConnection.Writer().u8(0x34).u8(type).toByteArray());notice=(type==3?"Stat":"Skill")+" sıfırlama yanıtı bekleniyor";return true;}
        catch(IOException e){resetPending=0;throw e;}
    }
    synchronized boolean resetting(){return resetPending!=0;}

    /**
     * Takes one of three paths. A catalog kind of 11 or 140 that is allowed in both slots 6 and 8,
     * with two copies in slots 14 to 41, moves the first copy to 6 and chains the second copy to
     * 8. An item already in slots 0 to 13 is refused. Otherwise the first copy found in the
     * inventory goes to equipSlot, falling back to preferred. If both return a negative slot, the
     * method returns false without setting a message. A true result means a move is pending, not
     * that it is done.
     */
    synchronized boolean equipItem(WorldSession.Snapshot s,long reference,ItemCatalog catalog)throws IOException{
        if(statBusy()||s.hp<=0)return false; ItemCatalog.Row replacement=catalog.get(reference);
        if(replacement!=null&&(replacement.kind==11||replacement.kind==140)&&EquipmentRules.slotAllowed(replacement,6)&&EquipmentRules.slotAllowed(replacement,8)){int first=-1,second=-1;for(int i=14;i<42;i++)if(s.items[i]!=null&&s.items[i].id==reference){if(first<0)first=i;else{second=i;break;}}if(first>=0&&second>=0){WorldSession.Item next=s.items[second].copy();move(s,first,6,catalog);if(move!=null){move.nextFrom=second;move.nextTo=8;move.nextItem=next;move.catalog=catalog;return true;}return false;}}
        for(int i=0;i<14;i++)if(s.items[i]!=null&&s.items[i].id==reference){fail("Eşya zaten takılı");return false;}
        for(int i=14;i<42;i++)if(s.items[i]!=null&&s.items[i].id==reference){ItemCatalog.Row r=catalog.get(reference);int slot=InventorySlots.equipSlot(r,s);if(slot<0)slot=EquipmentRules.preferred(r,s);if(slot>=0){move(s,i,slot,catalog);return move!=null;}return false;}
        fail("Eşya envanterde bulunamadı");return false;
    }

    synchronized void stat(WorldSession.Snapshot s,int abil)throws IOException{stat(s,abil,1);}

    /**
     * Allows only batches of 1 or 10 points, for ability 0 to 4, with enough free points, and only
     * if the result stays at or below 255. For example, a stat of 250 cannot take 10 points
     * because 250 is greater than 245.
     */
    synchronized boolean canStat(WorldSession.Snapshot s,int abil,int points){return(points==1||points==10)&&abil>=0&&abil<5&&s.hp>0&&s.points>=points&&s.stats[abil]<=255-points;}

    synchronized void stat(WorldSession.Snapshot s,int abil,int points)throws IOException
    {
        if(statBusy())
        {
            fail("Önceki işlem yanıtı bekleniyor");
            return;
        }
        if(!canStat(s,abil,points))
        {
            fail("Bu miktarda stat puanı verilemiyor");
            return;
        }
        // Only one point is sent now. The rest of the batch is stored in pointRemaining and sent
        // one at a time from the 0x28 reply, so a batch of 10 starts with pointRemaining at 9.
        pointRemaining=points-1;sendPoint(s,abil);
    }

    /**
     * Each request raises the ability by exactly 1 (the u16 of 1), so pointExpected is the current
     * value plus one. The notice counts the point in flight as well: with 9 remaining it shows 10.
     */
    private void sendPoint(WorldSession.Snapshot s,int abil)throws IOException
    {
        point=abil;pointExpected=s.stats[abil]+1;
        try{
            sender.send(new KoConnection.Writer().u8(0x28).u8(abil+1).u16(1).toByteArray());
            notice="Stat yanıtı bekleniyor"+(pointRemaining>0?" · kalan "+(pointRemaining+1):"");
        }
        catch(IOException e){point=-1;pointRemaining=0;throw e;}
    }

    synchronized void move(WorldSession.Snapshot s,int from,int to,ItemCatalog catalog)throws IOException
    {
        if(statBusy()){fail("Önceki işlem yanıtı bekleniyor");return;}
        // Slot indices must be below 90. The source slot must hold an item, and the target must be
        // a different slot.
        if(from<0||from>=90||to<0||to>=90||from==to||s.hp<=0||ItemCatalog.empty(s,from)){fail("Geçersiz eşya veya yuva");return;}
        // bagAction is a move from a bag slot to an equipment slot, and storeBag is a move from a
        // bag slot to slots 42 to 50. Only these two are allowed onto an occupied target.
        boolean bagAction=InventorySlots.bag(from)&&to<14, storeBag=InventorySlots.bag(from)&&to>=42&&to<=50;
        if(!ItemCatalog.empty(s,to)&&!bagAction&&!storeBag) {fail("Bu taşıma için boş bir yuva seç");return;}
        int[] route=InventorySlots.route(from,to);
        if(route==null){fail("Bu yuvalar arasında doğrudan taşıma yok");return;}
        // The bag index for a storage target is (to-54)/12, so target 66 checks bag 1.
        if(InventorySlots.storage(to)&&!InventorySlots.bagOpen(s,(to-54)/12)){fail("Bu Magic Bag aktif değil");return;}
        if(InventorySlots.cosmetic(to)&&!InventorySlots.canEquip(catalog.get(s.items[from].id),to,s)){fail("Bu eşya bu Cospre/Magic Bag yuvasına takılamaz");return;}
        if(from<14&&to<14){fail("Önce çantaya çıkar");return;}
        /* With both hands occupied, first move the opposite hand into a free
           inventory slot, then chain this move. */
        ItemCatalog.Row selected=catalog.get(s.items[from].id);
        // This path applies only to an item with attach 3 or 4 that is allowed in the target slot
        // and meets its requirements. The freed slot is the first empty one in 14 to 41. When the
        // target is 6, slot 8 is moved out; for any other target, slot 6 is moved out. The
        // original move is then chained through nextFrom and nextTo.
        if(bagAction&&EquipmentRules.slotAllowed(selected,to)&&EquipmentRules.requirements(selected,s).isEmpty()&&(selected.attach==3||selected.attach==4)){int main=6,target=-1;if(!ItemCatalog.empty(s,6)&&!ItemCatalog.empty(s,8)){for(int start=14;start<42;start++)if(ItemCatalog.empty(s,start)){target=start;break;}if(target<0){fail("İki eldeki eşyalar için envanterde bir boş yuva gerekli");return;}WorldSession.Item next=s.items[from].copy();move(s,to==6?8:main,target,catalog);if(move!=null){move.nextFrom=from;move.nextTo=to;move.nextItem=next;move.catalog=catalog;}return;}}
        if(to<14){String reason=EquipmentRules.blocked(catalog.get(s.items[from].id),to,s,catalog);if(!reason.isEmpty()){fail(reason);return;}}
        // For bag actions, EquipmentRules.displaced may name a second slot that must be emptied.
        // When it differs from the target, the target itself must already be empty.
        int displaced=bagAction?EquipmentRules.displaced(selected,to,s,catalog):to;
        if(displaced!=to&&!ItemCatalog.empty(s,to)){fail("El yuvaları uyumsuz; ekipmanı kontrol et");return;}
        // The source slot receives whatever the displaced slot held, or a blank Item. The target
        // receives the moved item, and a distinct displaced slot becomes blank. Example: moving
        // from 20 to 6 with 8 displaced gives slots {20,6,8} and after {old item in 8, moved item,
        // blank}.
        Move transaction=new Move(); transaction.from=from;transaction.to=to;transaction.sound=AudioCues.item(selected);transaction.id=s.items[from].id;transaction.item=s.items[from].copy();
        WorldSession.Item previous=s.items[displaced]==null?new WorldSession.Item():s.items[displaced].copy();
        transaction.slots=displaced==to?new int[]{from,to}:new int[]{from,to,displaced};transaction.after=displaced==to?new WorldSession.Item[]{previous,transaction.item}:new WorldSession.Item[]{previous,transaction.item,new WorldSession.Item()};
        // move is recorded before sending so the reply can find it, and it is cleared again if the
        // send throws.
        move=transaction;
        try{sender.send(new KoConnection.Writer().u8(0x1F).u8(1).u8(route[0]).u32(transaction.id).u8(route[1]).u8(route[2]).toByteArray());notice="Eşya hareketi sunucuda bekleniyor";}
        catch(IOException e){move=null;throw e;}
    }

    /**
     * Applies the expected contents and bumps the inventory revision. move is cleared before any
     * chained move starts, because move() refuses to run while statBusy is true. Certain target
     * slots skip the audio cue. The chained move runs only if the item at nextFrom still matches
     * nextItem in every compared field; otherwise the chain is dropped with a failure message.
     */
    private void completeMove(WorldSession.Snapshot s)throws IOException
    {
        Move m = move;
        for(int i=0;i<m.slots.length;i++)s.items[m.slots[i]] = m.after[i];
        s.inventoryRevision++;move=null;
        if(m.to!=1&&m.to!=4&&m.to!=6&&m.to!=8&&m.to!=0xA&&m.to!=0xC&&m.to!=0xD)cue(m.sound,-1);
        notice="Eşya hareketi sunucuda doğruland\u0131";info.system(info.name(m.id)+(m.to<14?" takıldı":m.from<14?" çıkarıldı":" taşındı"));
        if(m.nextFrom>=0){WorldSession.Item current=s.items[m.nextFrom],expected=m.nextItem;if(current==null||current.id!=expected.id||current.unique!=expected.unique||current.count!=expected.count||current.durability!=expected.durability||current.expiration!=expected.expiration||current.flag!=expected.flag||current.rental!=expected.rental||!Objects.equals(current.sealedName,expected.sealedName)){fail("Eşya değişti; Equip işlemini tekrar seç");return;}move(s,m.nextFrom,m.nextTo,m.catalog);}
    }

    /**
     * Sums counts per item id across all slots, skipping null entries, id 0 and counts of zero or
     * less. The map keeps the order in which each id first appears.
     */
    static Map<Long,Long> itemTotals(WorldSession.Item[] items){
        Map<Long,Long>r=new LinkedHashMap<>(); for(WorldSession.Item i:items) if(i!=null&&i.id!=0&&i.count>0) r.put(i.id,r.getOrDefault(i.id,0L)+i.count); return r;
    }
    /**
     * Passes each current id's difference to info.received, including differences of zero or
     * below.
     */
    void gainedItems(Map<Long,Long>before,WorldSession.Snapshot after){for(Map.Entry<Long,Long>e:itemTotals(after.items).entrySet()){long gain=e.getValue()-before.getOrDefault(e.getKey(),0L);info.received(e.getKey(),gain);}}
    /**
     * Reports gains, then losses for every id held before, so an id that vanished reports its
     * whole previous count. It then reports charge use for each slot that kept the same item,
     * count and unique value but lost durability. For example, durability falling from 5 to 3
     * reports 2 uses spent and 3 left.
     */
    void changedItems(WorldSession.Item[] before,WorldSession.Snapshot after){
        Map<Long,Long>oldTotals=itemTotals(before),newTotals=itemTotals(after.items);
        gainedItems(oldTotals,after);
        for(Map.Entry<Long,Long>e:oldTotals.entrySet()){long loss=e.getValue()-newTotals.getOrDefault(e.getKey(),0L);info.removed(e.getKey(),loss);}
        for(int i=0;i<before.length;i++){WorldSession.Item old=before[i],next=after.items[i];if(old!=null&&next!=null&&old.id!=0&&old.id==next.id&&old.count==next.count&&old.unique==next.unique&&old.durability>next.durability&&ItemAmounts.charges(loot.catalog==null?null:loot.catalog.get(old.id)))info.system(info.name(old.id)+" · "+(old.durability-next.durability)+" kullanım harcandı; kalan: "+next.durability);}
    }


    /**
     * The Noah currency line may be deferred by anvil, but the floating reward and the cue still
     * follow any increase.
     */
    void gainedGold(long previous,long current){if(!anvil.deferGold(previous,current))info.currency(previous,current,"Noah"); if(current>previous){log.floating.reward(current-previous,true);cue(12000008,-1);}}

    /**
     * Returns true when the packet was consumed. zoneRank, identity, daily quests, event mail,
     * events and the collection race see each packet before the busy check. The type 1 0x30
     * decline comes next, then the other sub-states, and finally this class's own opcodes.
     */
    synchronized boolean accept(int opcode,KoConnection.Reader reader,WorldSession.Snapshot snapshot)throws IOException
    {
        zoneRank.track(snapshot.zone);
        if(zoneRank.accept(opcode,reader))return true;
        if(identity.accept(opcode,reader,snapshot))return true;
        if(dailyQuests.accept(opcode,reader,Clock.now()))return true;
        if(eventMail.accept(opcode,reader))return true;
        events.zone(snapshot.zone);if(events.accept(opcode,reader,Clock.now()))return true;
        if(collectionRace.accept(opcode,reader,Clock.now()))return true;
        // While another action is pending, type 1 offers are answered with status 8.
        if(opcode==0x30&&reader.remaining()>0&&(reader.data[reader.offset]&255)==1&&(statBusy()||genie.running())) {
            reader.u8();reader.u32();reader.end();sender.send(new KoConnection.Writer().u8(0x30).u8(8).toByteArray());
            return true;
        }
        if(merchant.accept(opcode,reader,snapshot))return true; if(trade.accept(opcode,reader,snapshot))return true; if(achievements.accept(opcode,reader,snapshot))return true; if(npc.openPacket(opcode,reader))return true; if(character.accept(opcode,reader,snapshot))return true;
        // Gold and npc.pending are captured before npc.accept because that call changes them. The
        // result is used to show a reward when gold rose and to play a cue when operation 3
        // finished with the repair success notice.
        if(bank.accept(opcode,reader,snapshot))return true; long oldGold=snapshot.gold; int npcOperation=npc.pending; if(npc.accept(opcode,reader,snapshot)){if(snapshot.gold>oldGold){log.floating.reward(snapshot.gold-oldGold,true);cue(12000008,-1);} if(npcOperation==3&&npc.notice.equals("Tamir tamamland\u0131"))cue(12000007,-1);return true;} if(crafting.accept(opcode,reader,snapshot))return true; if(cape.accept(opcode,reader,snapshot))return true; if(anvil.accept(opcode,reader,snapshot,loot.catalog))return true;
        if(opcode==0x21)
        {
            int result=reader.u8();
            if(result==1)
            {
                // With result 1, the first u32 is the new balance. When npc.group is 249000 it is
                // applied to loyalty instead of gold.
                long gold=reader.u32();
                reader.u32();
                reader.u8();
                reader.end();
                if(npc.group==NpcServiceState.NATIONAL_POINTS)
                {
                    info.currency(snapshot.loyalty,gold,"NP");
                    snapshot.loyalty=gold;
                }
                else
                {
                    gainedGold(snapshot.gold,gold);
                    snapshot.gold=gold;
                }
            }
            else if(result==0)
            {
                int reason=reader.u8();
                reader.end();
                fail("NPC işlemi reddedildi ("+reason+"): "+InfoMessages.tradeError(reason));
            }
            else if(result==3)reader.end();
            return true;
        }
        if(opcode==0x3B){int result=reader.u8();long gold=reader.u32();reader.end();if(result==1){info.currency(snapshot.gold,gold,"Noah");snapshot.gold=gold;info.success("Tamir tamamland\u0131");cue(12000007,-1);}else fail("Tamir reddedildi; eşya, mesafe ve Noah bakiyesini kontrol et");return true;}
        if(opcode==0x35){privateTarget(reader);return true;}
        // Totals are taken before loot.accept so that gains, floating loot labels (one per id
        // whose total rose) and the gold change can all be worked out from the difference.
        if(opcode==0x26){long old=snapshot.gold;var before=itemTotals(snapshot.items);loot.accept(opcode,reader,snapshot,Clock.now());gainedItems(before,snapshot);for(Map.Entry<Long,Long>entry:itemTotals(snapshot.items).entrySet())if(entry.getValue()>before.getOrDefault(entry.getKey(),0L))log.floating.loot(entry.getKey());gainedGold(old,snapshot.gold);notice=loot.notice;return true;}
        if(loot.accept(opcode,reader,snapshot,Clock.now())){notice=loot.notice;return true;}
        if(opcode==0x4A)
        {
            reader.u8();
            reader.u32();
            // The third field is taken as the new gold balance.
            long gold=reader.u32();
            reader.end();
            gainedGold(snapshot.gold,gold);
            snapshot.gold=gold;
            return true;
        }
        if(opcode==0x3F)
        {
            // removing is cleared whatever the result. The slot is emptied only on success, and
            // only if it still holds the same id and unique value.
            int result=reader.u8();reader.end();Remove r=removing;if(r!=null){removing=null;WorldSession.Item item=snapshot.items[r.slot];
                if(result==1&&item!=null&&item.id==r.id&&item.unique==r.unique){snapshot.items[r.slot]=new WorldSession.Item();snapshot.inventoryRevision++;notice="Eşya silindi";info.system(info.name(r.id)+" silindi");}else fail(result==1?"Silme onaylandı; eşya yuvası değişmiş":"Sunucu eşya silmeyi reddetti");
            }
            return true;
        }
        if(opcode==0x2F){snapshot.partyState.info=info;snapshot.partyState.accept(reader,snapshot);notice=snapshot.partyState.notice;return true;}
        if(opcode==0x34)
        {
            int result=reader.u8();
            // The first byte echoes the reset type; any other value is ignored without reading the
            // rest of the packet.
            if(result!=3&&result!=4)return true;
            int status=reader.u8();long cost=reader.u32();
            if(status!=1)
            {
                reader.end();
                if(resetPending==result)resetPending=0;
                // A rejected reply clears resetPending only when it echoes the pending type.
                // Status 4 and status 2 each have their own message; any other status shows the
                // cost.
                fail(status==4?"Önce silah, zırh ve takıları çıkar. Cospre kalabilir.":status==2?"Sıfırlanacak puan yok":"Sıfırlama reddedildi · gerekli Noah: "+cost);
                return true;
            }
            if(result==4){int skill=reader.u8();reader.end();Arrays.fill(snapshot.skills,0);snapshot.skills[0]=skill;snapshot.skillResetRevision++;}
            else
            {
                int[]stats=new int[5];
                for(int i=0;i<5;i++)
                {
                    stats[i]=reader.u16();
                    // Every stat and the free-point total are range-checked before anything is
                    // written, so a bad reply throws and leaves the snapshot unchanged.
                    if(stats[i]>255)throw new IOException("Geçersiz sıfırlama statı");
                }
                int maxHp=reader.u16(),maxMp=reader.u16(),attack=reader.u16();long maxWeight=reader.u32();
                int points=reader.u16();
                reader.end();
                if(points>Short.MAX_VALUE)throw new IOException("Geçersiz boş stat puanı");
                // HP and MP are clamped to the new maximums, and any stat batch in progress is
                // cancelled.
                System.arraycopy(stats,0,snapshot.stats,0,5);snapshot.maxHp=maxHp;snapshot.maxMp=maxMp;snapshot.attack=attack;snapshot.maxWeight=maxWeight;snapshot.points=points;snapshot.hp=Math.min(snapshot.hp,maxHp);snapshot.mp=Math.min(snapshot.mp,maxMp);point=-1;pointRemaining=0;
            }
            // On success, the u32 read after the status is applied as the new Noah balance.
            info.currency(snapshot.gold,cost,"Noah");snapshot.gold=cost;
            if(resetPending==result)resetPending=0;notice=(result==3?"Stat":"Skill")+" puanları sunucuda sıfırlandı";info.success(notice);return true;
        }
        if(opcode==0x28)
        {
            int abil=reader.u8()-1;int value=reader.u16(),maxHp=reader.u16(),maxMp=reader.u16(),attack=reader.u16();long maxWeight=reader.u32();int hp=reader.u16(),mp=reader.u16();reader.end();
            // An inconsistent reply, such as current HP above maximum HP, throws instead of being
            // applied.
            if(abil<0||abil>=5||value>255||hp>maxHp||mp>maxMp)throw new IOException("Geçersiz stat cevab\u0131");
            int old=snapshot.stats[abil];snapshot.stats[abil]=value;snapshot.maxHp=maxHp;snapshot.maxMp=maxMp;snapshot.attack=attack;snapshot.maxWeight=maxWeight;snapshot.hp=hp;snapshot.mp=mp;
            // Free points drop by the increase only and never go below 0. Example: 5 points with
            // the stat going from 40 to 41 leaves 4.
            snapshot.points=Math.max(0,snapshot.points-Math.max(0,value-old));
            notice="Stat puanı sunucu tarafından verildi";
            if(value>old)
            {
                String[]abilityNames={"STR","HP","DEX","INT","MP"};
                info.success(abilityNames[abil]+" +"+(value-old)+" · "+value);
            }
            if(point==abil)
            {
                point=-1;boolean expected=value==pointExpected&&value==old+1;
                // The batch continues only when the reply is exactly the expected old+1 and
                // canStat still allows another point. Otherwise the batch stops, with a failure
                // message only if points were still left to send.
                if(pointRemaining>0&&expected&&canStat(snapshot,abil,1)){pointRemaining--;sendPoint(snapshot,abil);}
                else{if(pointRemaining>0)fail("Onlu stat da\u011f\u0131t\u0131m\u0131 durdu; sunucu de\u011ferini kontrol et");pointRemaining=0;}
            }
            return true;
        }
        if(opcode==0x1F){
            // Result 2 with status 1 carries all 28 items for slots 14 to 41. It replaces them,
            // cancels any pending move or removal, and reports the changes. A sealed name and 7
            // skipped bytes are present only when unique is not 0.
            int result=reader.u8(),status=reader.u8(); if(result==2){if(status!=1){reader.end();return true;}WorldSession.Item[]items=new WorldSession.Item[28];for(int i=0;i<28;i++){WorldSession.Item item=new WorldSession.Item();item.id=reader.u32();item.durability=reader.u16();item.count=reader.u16();item.flag=reader.u8();item.rental=reader.u16();item.unique=reader.u32();if(item.unique!=0){item.sealedName=reader.string(255);reader.skip(7);}item.expiration=reader.u32();items[i]=item;}reader.end();WorldSession.Item[]before=snapshot.items.clone();System.arraycopy(items,0,snapshot.items,14,28);snapshot.inventoryRevision++;move=null;removing=null;changedItems(before,snapshot);return true;}
            if(result!=1)return true;
            if(status==0){if(move!=null){move=null;fail("Sunucu eşya hareketini reddetti; eşya ve yuva koşullarını kontrol et");}return true;}
            // The bonuses are read as signed 16-bit values through the short cast. A confirmed
            // move is only marked ack here. Storage-to-storage moves complete at once, while other
            // moves wait for the 0xE9 inventory list.
            int attack=reader.u16(),defense=reader.u16();long weight=reader.u32();reader.u16();int maxHealth=reader.u16(),maxMana=reader.u16();int[]bonuses=new int[5];int[]resists=new int[6];for(int i=0;i<5;i++)bonuses[i]=(short)reader.u16();for(int i=0;i<6;i++)resists[i]=reader.u16();reader.end();snapshot.attack=attack;snapshot.defense=defense;snapshot.maxWeight=weight;snapshot.maxHp=maxHealth;snapshot.maxMp=maxMana;System.arraycopy(bonuses,0,snapshot.bonuses,0,5);snapshot.resists=resists; if(move!=null){move.ack=true;if(InventorySlots.storage(move.from)&&InventorySlots.storage(move.to))completeMove(snapshot);} return true;
        }
        // The 0xE6 status 0 list gives the item ids for slots 14 to 41. The pending move completes
        // only if every id matches the snapshot with the move's after entries applied on top.
        // Status 2 skips a list made of a u16 count times 4 bytes. Type 0xF2 skips 22 bytes and
        // then reads HP and MP.
        if(opcode==0xE9){int type=reader.u8(); if(type==0xE6){ if(exchange.accept(reader))return true; int status=reader.u8(); if(status==2){reader.u8();reader.skip(reader.u16()*4);reader.end();return true;} if(status!=0)return true;long[]authority=new long[28];for(int i=0;i<28;i++){reader.u8();reader.u8();authority[i]=reader.u32();}Move confirmed=move; if(confirmed!=null&&confirmed.ack){boolean same=true;for(int slot=14;slot<42;slot++){long expected=snapshot.items[slot]==null?0:snapshot.items[slot].id;for(int i=0;i<confirmed.slots.length;i++)if(confirmed.slots[i]==slot)expected=confirmed.after[i].id;if(authority[slot-14]!=expected)same=false;}if(same)completeMove(snapshot);} } else if(type==0xF2){reader.skip(22);int hp=reader.u16(),mp=reader.u16();reader.end();snapshot.hp=hp;snapshot.mp=mp;} return true; }
        // A single 3-byte entry is an expiry notice for one slot, which is cleared. Otherwise the
        // entries are parsed into a clone and copied into the snapshot only after reader.end, so
        // an invalid slot throws before any change is made. An availability of 0 gives id 0, and
        // the count is capped at Integer.MAX_VALUE. Slots whose item type is 100 are handed to
        // crafting.inventoryAward.
        if(opcode==0x3D){int count=reader.u16();if(count<1||count>90)throw new IOException("Geçersiz eşya güncellemesi");if(count==1&&reader.remaining()==3){int kind=reader.u8(),slot=reader.u8(),expired=reader.u8(),section=InventorySlots.section(kind,slot);reader.end();if(expired!=0||section==-2||(section<0&&kind!=5))throw new IOException("Geçersiz süreli eşya bildirimi");if(section>=0){WorldSession.Item expiredItem=snapshot.items[section];snapshot.items[section]=new WorldSession.Item();snapshot.inventoryRevision++;if(expiredItem!=null&&expiredItem.id!=0)info.system(info.name(expiredItem.id)+" süresi doldu / kaldırıldı");}return true;}WorldSession.Item[]items=snapshot.items.clone();boolean[]grantedSlots=new boolean[90];for(int i=0;i<count;i++){int kind=reader.u8(),slot=reader.u8();long id=reader.u32(),availability=reader.u32();int itemType=reader.u8(),durability=reader.u16();long unique=reader.u32();if(unique!=0){reader.string(255);reader.skip(7);}long expiration=reader.u32();int section=InventorySlots.section(kind,slot);if(section==-2)throw new IOException("Geçersiz eşya yuvası");if(section>=0){WorldSession.Item item=new WorldSession.Item();item.id=availability==0?0:id;item.count=(int)Math.min(Integer.MAX_VALUE,availability);item.durability=durability;item.unique=unique;item.expiration=expiration;items[section]=item;grantedSlots[section]=itemType==100;}}reader.end();WorldSession.Item[]before=snapshot.items.clone();System.arraycopy(items,0,snapshot.items,0,90);for(int i=0;i<90;i++)if(grantedSlots[i])crafting.inventoryAward(i,items[i]);snapshot.inventoryRevision++;changedItems(before,snapshot);return true;}
        if(opcode==0x54){long weight=reader.u32();reader.end();snapshot.weight=weight;return true;}
        // The experience change is reported before the new value is stored, so the difference uses
        // the old value.
        if(opcode==0x1A){reader.u8();long experience=reader.u64();reader.end();info.experience(experience-snapshot.exp);log.floating.experience(experience-snapshot.exp);snapshot.exp=experience;return true;}
        // Type 2 carries only manner. Type 1 may carry three more u32 values when bytes remain.
        // Any other type throws.
        if(opcode==0x2A){int type=reader.u8();long value=reader.u32();if(type==2){reader.end();snapshot.manner=value;return true;} if(type!=1)throw new IOException("Bilinmeyen loyalty paket türü: "+type);long monthly=reader.u32(),extra0=0,clanAmount=0,extra2=0;if(reader.remaining()!=0){extra0=reader.u32();clanAmount=reader.u32();extra2=reader.u32();}reader.end();long delta=value-snapshot.loyalty;info.currency(snapshot.loyalty,value,"NP");if(delta>0)log.floating.reward(delta,false);snapshot.loyalty=value;snapshot.monthlyLoyalty=monthly;snapshot.loyaltyExtra0=extra0;snapshot.loyaltyClanAmount=clanAmount;snapshot.loyaltyExtra2=extra2;return true;}
        if(opcode==0x1B)
        {
            int id=(int)reader.u32(),level=reader.u8(),points=reader.u16(),skill=reader.u8();long maxExperience=reader.u64(),experience=reader.u64();int maxHealth=reader.u16(),health=reader.u16(),maxMana=reader.u16(),mana=reader.u16();long maxWeight=reader.u32(),weight=reader.u32();reader.end();
            // Another player's packet always plays a cue with that player's id as owner. The
            // player's own packet plays the nation level cue only when the level rises.
            if(id!=snapshot.socketId||level>snapshot.level)cue(id==snapshot.socketId?AudioCues.level(snapshot.nation):12000001,id==snapshot.socketId?-1:id);
            // On a one-level gain, the floating experience is what was left to the old maximum
            // plus the new experience: maxExp 1000, exp 900 and new experience 50 gives 150. A
            // level drop shows no floating value.
            if(id==snapshot.socketId){if(level!=snapshot.level)info.add("Seviye: "+level,level>snapshot.level?0xffa2a0c8:0xffff3b3b);if(level==snapshot.level+1)log.floating.experience(Math.max(0,snapshot.maxExp-snapshot.exp)+experience);else if(level==snapshot.level)log.floating.experience(experience-snapshot.exp);
            snapshot.level=level;snapshot.points=points;snapshot.skills[0]=skill;snapshot.maxExp=maxExperience;snapshot.exp=experience;snapshot.maxHp=maxHealth;snapshot.hp=health;snapshot.maxMp=maxMana;snapshot.mp=mana;snapshot.maxWeight=maxWeight;snapshot.weight=weight;}return true;
        }
        if(opcode==0x10){int type=reader.u8();if(type==11){reader.u8();int nation=reader.u8();String keeper=WireNames.display(reader.string(255));reader.end();log.add(11,keeper+" anıtı ele geçirdi ("+(nation==1?"Karus":"El Morad")+")");log.top(keeper+" anıtı ele geçirdi",false);return true;}if(type==26){reader.skip(4);reader.u32();String owner=WireNames.display(reader.string1(255));reader.u32();String guild=WireNames.display(reader.string1(255));reader.u16();reader.u16();reader.end();log.add(26,owner+" → "+guild);return true;}
            // All chat types other than 11 and 26 share this layout. Two trailing bytes are
            // skipped when present.
            reader.u8();int sender=(int)reader.u32();String name=reader.string1(255);String message=reader.string(4096);if(reader.remaining()==2)reader.skip(2);reader.end();name=WireNames.display(name);message=WireNames.display(message);
            // Types 2 and 22 go into a PM thread as unread; when the name is empty the packet is
            // consumed and dropped.
            if(message.isEmpty()&&(type==27||type==28))message="Chaos Stone yok edildi";if(type==2||type==22){if(!name.isEmpty())appendPm(name,new Message(name,message),true);return true;}
            // Type 0 is changed to 7 only after the 7/8 check, so it goes to log.add instead of
            // serverNotice. Type 5 from a named sender is dropped when snapshot.authority is 0.
            if(type==9){log.top(message,true);return true;}if(type==10){log.top("",true);return true;}if(type==7&&name.isEmpty()&&sender==snapshot.socketId&&exchange.pending){exchange.rejection(message);if(!exchange.pending)return true;}if(type==8||type==7){log.serverNotice(type,(name.isEmpty()?"":name+": ")+message,Clock.now());return true;}if(type==0)type=7;if(type==5&&snapshot.authority==0&&!name.isEmpty())return true;
            // Type 21 goes to the exchange rejection and is consumed when it settled a pending
            // exchange.
            boolean guildAnswer=type==21;if(guildAnswer){boolean waiting=exchange.pending;exchange.rejection(message);if(waiting&&!exchange.pending)return true;info.system(message);}else log.add(type,(name.isEmpty()?"":name+": ")+message,type==12?GameLog.GM_COLOR:0);if(type==17)log.interruptTop(message,0xffffff00);else if(type==27||type==28||type==29)log.top(message,false); if(!guildAnswer&&(type==1||type==5))log.speak(sender,message,Clock.now());return true;
        }
        return false;
    }

    /**
     * Only the target name is sent here. The message waits in pendingPmText until the 0x35 reply
     * confirms the target. expirePm runs first so that a timed-out request does not block a new
     * one.
     */
    synchronized void sendPrivate(String target,String message,double now)throws IOException{
        expirePm(now);if(!pendingPmName.isEmpty()){throw new IOException("Önceki PM hedef yanıtı bekleniyor");}
        target=GameLog.checked(target,20);message=GameLog.checked(message,128);pendingPmName=target;pendingPmText=message;pendingPmAt=now;
        try{sender.send(GameLog.encoded(new KoConnection.Writer().u8(0x35).u8(1),target).toByteArray());notice="PM hedefi kontrol ediliyor";}
        catch(IOException e){pendingPmName="";pendingPmText="";throw e;}
    }
    /**
     * Called only from the synchronized accept method. The reply is read in full even when nothing
     * is pending. Code 1 or -1 carries a name. The request fails if more than 10 clock units have
     * passed, or if the code is not 1, or if the name does not match the target ignoring case. On
     * success the stored text is sent and logged under the spelling the server returned.
     */
    private void privateTarget(KoConnection.Reader reader)throws IOException{
        int type=reader.u8();if(type!=1)return;short code=(short)reader.u16();String name="";if(code==1||code==-1){name=WireNames.display(reader.string(20));reader.skip(2);}reader.u8();reader.end();
        if(pendingPmName.isEmpty())return;String target=pendingPmName,message=pendingPmText;pendingPmName="";pendingPmText="";
        if(Clock.now()-pendingPmAt>10){fail("PM hedef yanıtı gecikti; tekrar gönder");return;}
        if(code!=1||!name.equalsIgnoreCase(target)){fail(code==-1?"Oyuncu özel mesajları engelliyor":"PM hedefi bulunamadı");return;}
        sender.send(GameLog.encoded(new KoConnection.Writer().u8(0x10).u8(2),message).toByteArray());appendPm(name,new Message("Sen","Sen (gönderildi): "+message),false);notice="PM sunucuya gönderildi";
    }

    /**
     * True while any sub-state or this class has an item-related request pending. statBusy adds
     * the stat and reset requests on top of this.
     */
    synchronized boolean busy(){return identity.pending||trade.active()||merchant.active()||bank.busy()||npc.busy()||crafting.busy()||cape.busy()||anvil.busy()||store.pending!=0||move!=null||removing!=null||loot.busy()||exchange.busy();}
    synchronized boolean statBusy(){return point>=0||busy()||resetPending!=0;}
    synchronized String[] threads(){return inbox.keySet().toArray(new String[0]);}
    /**
     * Drops a target check that is older than 10 clock units, the same limit privateTarget uses.
     */
    void expirePm(double now){if(!pendingPmName.isEmpty()&&now-pendingPmAt>10){pendingPmText="";pendingPmName="";fail("PM hedef yanıtı gecikti; tekrar gönder");pmRevision++;}}

    /**
     * Finds an existing key that matches ignoring case and returns that key's spelling, so threads
     * do not split on case. An unknown name is returned unchanged.
     */
    String pmKey(String name){for(String key:inbox.keySet())if(key.equalsIgnoreCase(name))return key;return name;}
    /**
     * A new thread evicts the oldest one once 40 exist, and each thread keeps only its last 100
     * lines. Only incoming unread lines change latestIncomingPm and the unread counts.
     */
    synchronized void appendPm(String name,Message message,boolean unread){name=pmKey(name);ArrayList<Message>thread=inbox.get(name);if(thread==null){if(inbox.size()>=40)closeThread(inbox.keySet().iterator().next());inbox.put(name,thread=new ArrayList<>());}if(thread.size()>=100)thread.remove(0);thread.add(message);if(unread){latestIncomingPm=name;incomingPmRevision++;pmUnread.put(name,pmUnread.getOrDefault(name,0)+1);this.unread++;}pmRevision++;}
    /**
     * An empty name never opens a thread.
     */
    synchronized void openThread(String name){name=pmKey(name);if(!name.isEmpty()&&!inbox.containsKey(name)){if(inbox.size()>=40)closeThread(inbox.keySet().iterator().next());inbox.put(name,new ArrayList<>());pmRevision++;}}
    synchronized int unread(String name){return pmUnread.getOrDefault(pmKey(name),0);}
    synchronized int threadCount(){return inbox.size();}
    synchronized void readThread(String name){name=pmKey(name);int count=pmUnread.getOrDefault(name,0);if(count>0){unread=Math.max(0,unread-count);pmUnread.remove(name);pmRevision++;}}
    /**
     * Closing a thread first marks it read so unread stays in step, and it also cancels a pending
     * PM to that name.
     */
    synchronized void closeThread(String name){name=pmKey(name);readThread(name);inbox.remove(name);if(pendingPmName.equalsIgnoreCase(name)){pendingPmText="";pendingPmName="";}pmRevision++;}
    /**
     * Reading a thread marks it read. Each line is followed by a blank line, and incoming lines
     * get a "name: " prefix.
     */
    synchronized String thread(String name){readThread(name);StringBuilder text=new StringBuilder();List<Message>thread=inbox.get(pmKey(name));if(thread!=null)for(Message m:thread)text.append(m.sender.equals("Sen")?m.text:m.sender+": "+m.text).append("\n\n");return text.toString();}

    synchronized boolean noticePacket(int opcode,KoConnection.Reader reader)throws IOException{
        // A type 1 colour is built as 0xff000000 plus the red, green and blue bytes, so 255, 0, 0
        // gives 0xffff0000. An unknown type returns true without reading the rest of the packet.
        if(opcode==0x7D){int ability=reader.u8();if(ability==1){int success=reader.u8();reader.end();if(success!=1)info.fail("Logos Shout gönderilemedi; gerekli eşya veya mesaj koşulu sağlanmıyor.");}else if(ability==2){int type=reader.u8();String text;int color;if(type==1){int red=reader.u8(),green=reader.u8(),blue=reader.u8();reader.u8();text=WireNames.display(reader.string1(255));color=0xff000000|red<<16|green<<8|blue;}else if(type==4){text=WireNames.display(reader.string1(255))+": "+info.name(reader.u32())+" elde etti";reader.u8();color=0xffffff00;}else if(type==5){int success=reader.u8();text=WireNames.display(reader.string1(255))+": "+info.name(reader.u32())+(success==1?" yükseltildi":" yükseltilemedi");reader.u8();color=0xffffff00;}else if(type==6){reader.u8();text="Sunucu 1 dakika içinde kapanacak.";color=0xffffff00;}else return true;reader.end();log.add(7,text,color);log.top(text,color);} return true;}
        if(opcode==0xDB){int ability=reader.u8();if(ability==1||ability==2){String text=WireNames.display(reader.string(4096));int color1=(int)reader.u32(),color2=(int)reader.u32();reader.end();if(ability==2)log.wind(text,0xff000000|color1,0xff000000|color2,Clock.now());else log.add(7,text,0xff000000|color1);} return true;}
        // The text after the first comma decides whether to log. With no comma, indexOf gives -1,
        // so the whole text is used.
        if(opcode==0xC4){String text=WireNames.display(reader.string(4096));reader.end();String language=text.substring(text.indexOf(',')+1).trim();if(!welcomeReceived&&!language.isEmpty()&&!language.equals("-")){welcomeReceived=true;log.add(1,text,0xfffe80fe);}return true;}
        // An optional 0xff lead byte comes before the ability. Ability 1 reads rows until the
        // packet ends, needing at least count rows and allowing at most twice count or 128.
        // Ability 2 reads count pairs joined by " · ". Any other ability rewinds offset and
        // returns false, so the packet stays unread.
        if(opcode==0x2E&&reader.remaining()>=1){int start=reader.offset,ability=reader.u8();if(ability==0xff&&reader.remaining()>0)ability=reader.u8();if(ability==1||ability==2){int count=reader.u8();if(count>64)throw new IOException("Duyuru say\u0131s\u0131 geçersiz");List<String>rows=new ArrayList<>();if(ability==1){while(reader.remaining()>0){if(rows.size()>=count*2||rows.size()>=128)throw new IOException("Duyuru s\u0131n\u0131r\u0131 aşıldı");rows.add(WireNames.display(reader.string1(255)));}if(rows.size()<count)throw new IOException("Eksik duyuru sat\u0131r\u0131");}else{for(int i=0;i<count;i++)rows.add(WireNames.display(reader.string(4096))+" · "+WireNames.display(reader.string(4096)));reader.end();}log.topRows(ability,rows);return true;}reader.offset=start;}
        return false;
    }
}
