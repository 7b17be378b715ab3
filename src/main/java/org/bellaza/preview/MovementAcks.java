/*
 * Matches movement acknowledgements to locally sent samples by position rounded to tenths, echo
 * flags and revision. A match yields a position correction and a round-trip time. sent and ack
 * share the synchronized pending queue, which holds at most 128 samples.
 */
package org.bellaza.preview;

import java.util.ArrayDeque;

final class MovementAcks {
    static final class Sent {
        final int x, z, echo, revision; final float correctionX, correctionZ; final long time;
        Sent(float[] v,long t){x=Math.round(v[0]*10);z=Math.round(v[1]*10); echo=(int)v[4]; revision=(int)v[5]; correctionX=v.length>=8?v[6]:0;correctionZ=v.length>=8?v[7]:0; time=t;}}
    static final class Ack {
        final float correctionX, correctionZ; final long rtt;
        /**
         * The correction adds the sample's carried correction to the rounded difference, so sent
         * 123 acked as 130 adds 0.7. rtt is -1 when more than one pending sample matches.
         */
        Ack(Sent m,int x,int z,long t,boolean unique){correctionX=m.correctionX+(x-m.x)/10f; correctionZ=m.correctionZ+(z-m.z)/10f; rtt=unique?t-m.time:-1;}}
    final ArrayDeque<Sent> pending = new ArrayDeque<>();
    synchronized void sent(float[] v,long t){pending.removeIf(m->m.revision!=(int)v[5]); if(pending.size()>=128)pending.removeFirst(); pending.addLast(new Sent(v,t));}
    synchronized Ack ack(float x,float z,int flags,int revision,long now){
        int rx=Math.round(x*10),rz=Math.round(z*10); pending.removeIf(m->m.revision!=revision);
        Sent match=null; int matches=0;
        for(Sent m:pending) if(m.time<=now&&m.x==rx&&m.z==rz&&m.echo==flags){match=m; matches=1; break;}
        if(match!=null)for(Sent m:pending)if(m!=match&&m.x==rx&&m.z==rz&&m.echo==flags)matches++;
        if(match==null)pending.removeIf(m->(now-m.time)>10_000);
        // With no exact match, the oldest sample within 10 s that has the same echo is taken. The
        // loop below drops it and everything older.
        if(match==null)for(Sent m:pending)if(m.time<=now&&(now-m.time)<=10_000&&m.echo==flags){match=m; break;}
        if(match==null)return null;
        while(!pending.isEmpty()&&pending.removeFirst()!=match);
        return new Ack(match,rx,rz,now,matches==1);
    }
    synchronized void clear(){pending.clear();}
}
