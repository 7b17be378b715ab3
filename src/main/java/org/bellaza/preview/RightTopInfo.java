/*
 * Collects the state shown as info rows: server name and clock, premium subscriptions with active
 * and pending choice, clan premium, genie hours, and server notices. accept() and eventNotices()
 * update this state from decoded packets, and seed() and inheritServer() fill it from existing
 * session objects. data() turns it into an immutable Data snapshot and caches it; every change
 * sets cached to null so the next data() call rebuilds it. All state is guarded by the instance
 * lock, except the network send in choose().
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RightTopInfo {
    static final Data EMPTY=new Data(Collections.<Row>emptyList());
    static final class Data {
        /**
         * rows is copied defensively; premiums is only wrapped, which is fine because data()
         * always passes a fresh list.
         */
        final List<Row> rows; final List<Premium> premiums; final int active,pending,genieHours,genieCapacity;
        final String premiumMessage;
        Data(List<Row> rows){this(rows,0,0);}
        Data(List<Row> rows,int genieHours,int genieCapacity){this(rows,genieHours,genieCapacity,Collections.<Premium>emptyList(),0,0,"");}
        Data(List<Row> rows,int genieHours,int genieCapacity,List<Premium> premiums,int active,int pending,
                String premiumMessage){this.premiums=Collections.unmodifiableList(premiums);
            this.active=active;this.pending=pending;this.premiumMessage=premiumMessage;
            this.genieHours=genieHours;this.genieCapacity=genieCapacity;
            this.rows=Collections.unmodifiableList(new ArrayList<>(rows));
        }
    }
    static final class Premium { final int type, hours; Premium(int type,int hours){this.type=type;this.hours=hours;} }
    static final class Row {
        final String key;final String title;final String message;final int color;final int textColor;
        Row(String key,String title,String message,int color,int textColor){
            this.key=key;this.title=title;this.message=message;this.color=color;this.textColor=textColor;
        }
    }
    /**
     * clockBase is in minutes since the epoch (UTC); clockAt is the Clock.now() value when it
     * arrived. lastClockMinute at Long.MIN_VALUE forces the next updateClock() to reformat.
     */
    private String server="Sunucu"; private String clock="Sunucu saat bilgisi henüz gelmedi."; private double clockAt;
    private long clockBase; private boolean clockReceived; private long lastClockMinute=Long.MIN_VALUE; private int genieHours; private int genieCapacity;
    /**
     * Each premiums entry is {type, remaining hours}.
     */
    private boolean genieReceived; private boolean clan; private long clanMinutes; private int[][] premiums=new int[0][];
    private int active; private int pending; private double pendingAt; private String premiumMessage="";
    /**
     * Keyed by "flash", by event title, or by notice title or message; insertion order decides row
     * order.
     */
    private final LinkedHashMap<String, Row> notices=new LinkedHashMap<>(); private Data cached;
    synchronized void server(String name){server=name==null||name.trim().isEmpty()?"Sunucu":
        WireNames.display(name);cached=null;}
    /**
     * Locks this and then child. The child's clock is adopted only if this instance has not
     * received its own clock.
     */
    synchronized void inheritServer(RightTopInfo child){String name;
        synchronized(child){name=child.server;if(!clockReceived){clockBase=child.clockBase;
            clockAt=child.clockAt;clockReceived=child.clockReceived;clock=child.clock;
            lastClockMinute=Long.MIN_VALUE;}}
        server=name;cached=null;}
    synchronized void seed(WorldSession.Snapshot s){premiums=copy(s.premiums);active=s.premiumInUse;
        // Once the server has sent genie hours, the live value overwrites the snapshot's genieTime
        // instead of the reverse.
        if(!genieReceived)genie(s.genieTime);else s.genieTime=genieHours;cached=null;}
    /**
     * Deep copy, so later writes to either array leave the other unchanged.
     */
    static int[][] copy(int[][] source){int[][] copy=new int[source.length][];
        for(int i=0;i<copy.length;i++)copy[i]=source[i].clone();return copy;}
    static String premiumName(int type){switch(type){case 1:return "Normal Premium";case 2:return "Clan Premium";
        case 3:return "Bronze Premium";case 4:return "Silver Premium";case 5:return "Gold Premium";
        case 7:return "Platinum Premium";case 8:return "Royal Premium";case 10:return "DC Premium";
        case 11:return "EXP Premium";case 12:return "War Premium";case 13:return "Switch Premium";
        default:return "Premium #"+type;}}
    /**
     * Clock and expiry are refreshed first because either may clear the cache.
     */
    synchronized Data data(){updateClock(Clock.now());expire(Clock.now());if(cached!=null)return cached;List<Row> rows=new ArrayList<>();
        rows.add(new Row("server",server,clock,4,-397609));int selected=-1;
        // Picks the active type if it has hours left, otherwise the first type with hours left.
        // With {{3,10},{5,0},{7,4}} and active 5, type 3 is selected.
        for(int i=0;i<premiums.length;i++)if(premiums[i][0]==active&&premiums[i][1]>0)selected=i;
        if(selected<0)for(int i=0;i<premiums.length;i++)if(premiums[i][1]>0){selected=i;break;}
        if(selected>=0){StringBuilder body=new StringBuilder();for(int[]premium:premiums)if(premium[1]>0){
            if(body.length()>0)body.append("\n\n");body.append(premiumName(premium[0]));
            if(premium[0]==active)body.append(" • Aktif");body.append("\nKalan süre: ")
                    .append(premium[1]).append(" saat");}
            rows.add(new Row("premium",premiumName(premiums[selected][0]),body.toString(),0,-397609));}
        // Minutes are shown as hours with two decimals; for example, 90 becomes "1.50".
        if(clan&&clanMinutes>0)rows.add(new Row("clan","Clan Premium","Clan Premium\nKalan süre: "
                +String.format(java.util.Locale.ROOT,"%.2f",clanMinutes/60.0)+" saat",3,-32640));
        // Other notices keep insertion order, the four event types are merged into one row, and
        // the flash row always comes last.
        Row flash=notices.get("flash"); List<Row> events=new ArrayList<>();
        for(Map.Entry<String,Row> entry:notices.entrySet())if(eventTitle(entry.getKey()))
            events.add(entry.getValue());else if(!entry.getKey().equals("flash"))rows.add(entry.getValue());
        if(!events.isEmpty()){StringBuilder body=new StringBuilder("Aktif etkinlik sayısı: ").append(events.size());
            for(Row event:events)body.append("\n\n").append(event.title).append("\n").append(event.message);
            rows.add(new Row("events","Active Events",body.toString(),4,-397609));}
        if(flash!=null)rows.add(flash);
        List<Premium> premiumList=new ArrayList<>();Set<Integer>known=new HashSet<>();
        // Drops expired entries and repeated types, keeping the first entry of each type.
        for(int[]premium:premiums)if(premium[1]>0&&known.add(premium[0]))
            premiumList.add(new Premium(premium[0],premium[1]));
        return cached=new Data(rows,genieHours,genieCapacity,premiumList,active,pending,premiumMessage);
    }
    /**
     * A pending change is given up after 8 time units of Clock.now, the same unit updateClock
     * divides by 60 to get minutes.
     */
    synchronized void expire(double now){if(pending!=0&&now-pendingAt>=8){pending=0;
        premiumMessage="Yanıt gelmedi; premium durumunu kontrol edip tekrar seç";cached=null;}}
    boolean choose(int type,WorldCombat.Sender sender,double now) throws IOException{
        // Refuses unknown or expired types, the type already active, or a second request while one
        // is pending. State is set under the lock, but the send happens outside it.
        synchronized(this){expire(now);boolean known=false;for(int[]p:premiums)if(p[0]==type&&p[1]>0)known=true;
            if(!known||type==active||pending!=0)return false;pending=type;pendingAt=now;
            premiumMessage="Premium değiştiriliyor…";cached=null;}
        try{sender.send(new KoConnection.Writer().u8(0x71).u8(4).u8(type).toByteArray());return true;
        }catch(IOException failure){synchronized(this){if(pending==type){pending=0;
            premiumMessage="Premium isteği gönderilemedi";cached=null;}}throw failure;}}
    /**
     * Elapsed time is floored to whole minutes and never negative. For example, a base of 12:30
     * plus 150 elapsed gives 12:32; the text is rebuilt only when the minute changes.
     */
    private void updateClock(double now){if(!clockReceived)return;long minute=clockBase+(long)(Math.max(0,now-clockAt)/60);
        if(minute==lastClockMinute)return;Calendar calendar=Calendar.getInstance(TimeZone.getTimeZone("UTC"),java.util.Locale.ROOT);
        calendar.setTimeInMillis(minute*60000L);clock=String.format(java.util.Locale.ROOT,"Sunucu saati: %02d:%02d\n%02d.%02d.%04d",
                calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.YEAR));lastClockMinute=minute;cached=null;}
    /**
     * Reads ISO-8859-1 bytes up to a NUL, allowing at most maximumCharacters bytes before it. It
     * throws if the data ends first or the limit is passed.
     */
    static String zeroString(KoConnection.Reader reader,int maximumCharacters)throws IOException{
        int start=reader.offset;
        while(reader.remaining()>0){if(reader.u8()==0)return WireNames.display(new String(reader.data,start,
            reader.offset-start-1,java.nio.charset.StandardCharsets.ISO_8859_1));
            if(reader.offset-start>maximumCharacters)break;}throw new IOException("Eksik flash metni");}
    static boolean eventTitle(String title){return title.equals("Exp Event")||title.equals("Noah Event")
            ||title.equals("Np Event")||title.equals("Drop Event");}
    synchronized void eventNotices(int command,KoConnection.Reader body) throws IOException {
        // A second reader starts at body's offset, so body's own position does not move.
        if(command!=0x2e||body.remaining()<1)return;KoConnection.Reader reader=new KoConnection.Reader(body.data);
        reader.offset=body.offset;int code=reader.u8();if(code==0xff)code=reader.u8();if(code!=2)return;
        int count=reader.u8();if(count>64)throw new IOException("Geçersiz event listesi");
        Map<String,Row> parsed=new LinkedHashMap<>();
        for(int index=0;index<count;index++){String title=WireNames.display(reader.string(4096));
            // Only the four known event titles are kept. A percentage in the message is added to
            // the title: "50 percent" becomes "Exp Event 50%".
            String message=WireNames.display(reader.string(16384));if(!eventTitle(title))continue;
            Matcher matcher=Pattern.compile("(?i)[0-9]+(?:[.,][0-9]+)?\\s*(?:%|percent)|%\\s*[0-9]+(?:[.,][0-9]+)?")
                .matcher(message);parsed.put(title,new Row("notice:"+title,title+(matcher.find()
                    ?" "+matcher.group().replaceAll("(?i)\\s*percent","%"):""),message,4,-397609));
        }reader.end();if(!parsed.isEmpty()){notices.putAll(parsed);cached=null;}
    }
    /**
     * Capacity is the highest hours value seen so far and never goes down.
     */
    synchronized void genie(int hours){genieHours=hours;genieCapacity=Math.max(genieCapacity,hours);cached=null;}
    /** Handles genie, server clock, premium and notice packets; returns false for any other command. */
    synchronized boolean accept(int command, KoConnection.Reader reader, WorldSession.Snapshot session) throws IOException {
        if(command==0x97){int subcode=reader.u8();
            // States 1 and 6 carry hours directly; states 4 and 5 carry a count and include hours
            // only when it is 1. genieReceived stops seed() from overwriting the value later.
            if(subcode==1){int state=reader.u8();if(state==1||state==6){int hours=reader.u16();reader.end();
                genie(hours);genieReceived=true;if(session!=null)session.genieTime=hours;}
                else if(state==4||state==5){int length=reader.u16();int hours=length==1?reader.u16():0;
                    reader.end();if(length==1){genie(hours);genieReceived=true;
                        if(session!=null)session.genieTime=hours;}}}return true;}
        if(command==0x13){int year=reader.u16();int month=reader.u16();int day=reader.u16();int hour=reader.u16();
            // Fields are range-checked first. The non-lenient calendar then rejects dates such as
            // February 30, throwing IllegalArgumentException from getTimeInMillis.
            int minute=reader.u16();reader.end();if(year<1||year>9999||month<1||month>12||day<1||day>31
                ||hour>23||minute>59)throw new IOException("Geçersiz sunucu saati");Calendar serverClock=
                Calendar.getInstance(TimeZone.getTimeZone("UTC"),java.util.Locale.ROOT);serverClock.clear();
            serverClock.setLenient(false);serverClock.set(year,month-1,day,hour,minute);
            try{clockBase=serverClock.getTimeInMillis()/60000L;}catch(IllegalArgumentException failure)
            {throw new IOException("Geçersiz sunucu tarihi",failure);}clockAt=Clock.now();
            clockReceived=true;lastClockMinute=Long.MIN_VALUE;updateClock(clockAt);cached=null;return true;}
        // A full premium list of up to 32 entries. Type 0 is rejected, and the trailing u32 is
        // read only to consume it.
        if(command==0x71){int subcode=reader.u8();if(subcode==1){int count=reader.u8();
            if(count>32)throw new IOException("Geçersiz premium sayısı");int[][]list=new int[count][2];
            for(int[]premium:list){premium[0]=reader.u8();premium[1]=reader.u16();
                if(premium[0]==0)throw new IOException("Geçersiz premium türü");}
            int newActive=reader.u8();reader.u32();reader.end();premiums=list;active=newActive;
            // A pending choice succeeds only if the new active type equals the requested one.
            if(pending!=0){premiumMessage=newActive==pending?"Premium değiştirildi":
                "Premium değiştirilemedi";pending=0;}
            if(session!=null){session.premiums=copy(list);session.premiumInUse=newActive;}
            cached=null;}
            else if(subcode==4){byte result=(byte)reader.u8();short cause=(short)reader.u16();reader.end();
                pending=0;premiumMessage="Premium değiştirilemedi ("+result+"/"+cause+")";cached=null;}
            else if(subcode==2){int active=reader.u8();long minutes=reader.u32();reader.u16();reader.u8();reader.end();
                clan=active!=0;clanMinutes=active==0?0:minutes;cached=null;}
            return true;}
        if(command!=0x2e)return false;int type=reader.u8();
        // Flash: flag 2 removes it, flag 1 with a non-empty title sets it. Any other flag changes
        // nothing, though the cache is still cleared.
        if(type==0xff)type=reader.u8();if(type==0x63){int flag=reader.u8();String title=zeroString(reader,4096);
        String message=zeroString(reader,4096);reader.end();if(flag==2)notices.remove("flash");
        else if(flag==1&&!title.isEmpty())notices.put("flash",new Row("flash",title,message,1,-397609));cached=null;}
        else if(type==4){int flag=reader.u8();String title=WireNames.display(reader.string(4096));
        String message=reader.remaining()>0?WireNames.display(reader.string(16384)):"";reader.end();
        // The title is the key, or the message when the title is empty. Notices with neither are
        // ignored.
        String key=title.isEmpty()?message:title;if(key.isEmpty())return true;if(flag==2)notices.remove(key);
        else if(flag==1){if(!notices.containsKey(key)&&notices.size()>=64)notices.remove(notices.keySet().iterator().next());
        notices.put(key,new Row("notice:"+key,title.isEmpty()?message:title,message,4,-397609));}cached=null;}return true;}
}
