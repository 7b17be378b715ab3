/*
 * Holds the login data needed to resume a session: host, port, account, a private copy of the
 * secret, and the latest token the server issued. packet() can build a resume request only after
 * control() has stored a token, and close() has not run. control() reads incoming control packets.
 * It stores new tokens, and on server refusal it closes the context and throws Denied. retryable()
 * decides whether a failure should lead to another attempt. All state changes are synchronized on
 * the instance.
 */
package org.bellaza.preview;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

final class ReconnectContext implements AutoCloseable {
    /**
     * close() sets secret to null, so after closing, available() stays false for good.
     */
    final String host; final int port; final String account; private char[] secret;
    /**
     * Starts empty, so no resume request can be built until control() receives a subcommand 3
     * token.
     */
    private byte[] token = new byte[0];
    ReconnectContext(String host, int port, String account, char[] secret) {
        // The secret is cloned, so the caller can wipe its own array without touching this copy.
        this.host=host; this.port=port; this.account=account; this.secret=secret.clone();
    }
    synchronized boolean available(){ return secret != null && token.length > 0; }
    synchronized void token(byte[] next){
        // The old token is zeroed before it is replaced; next is cloned because control() zeroes
        // its array right after this call.
        Arrays.fill(token,(byte)0); token=next.clone();
    }
    /**
     * Layout: e9 ed 02, identity, account, u16 secret length, one u8 per secret char, admin flag,
     * u16 token length, token bytes. The writer is wiped even when building fails.
     */
    synchronized byte[] packet(String identity, boolean admin) throws IOException {
        if(!available()) throw new Denied("Yeniden bağlantı oturumu yok. Tekrar giriş yap.");
        KoConnection.Writer writer=new KoConnection.Writer().u8(0xe9).u8(0xed).u8(2)
                .string(identity).string(account).u16(secret.length);
        try { for(char ch : secret) writer.u8(ch); return writer.u8(admin?1:0)
                .u16(token.length).bytes(token).toByteArray(); } finally { writer.wipe(); }
    }
    @Override public synchronized void close(){
        if(secret != null){Arrays.fill(secret,(char)0); secret=null;} Arrays.fill(token,(byte)0);token=new byte[0];
    }
    /**
     * Only network-level failures and a server-requested reconnect are retried; Denied and all
     * other IOExceptions end the attempt.
     */
    static boolean retryable(Throwable failure){
        return !(failure instanceof Denied) && (failure instanceof UnknownHostException
                || failure instanceof SocketException || failure instanceof SocketTimeoutException
                || failure instanceof EOFException || failure instanceof Requested);
    }
    static final class Requested extends IOException { Requested(){super("Sunucu yeniden bağlantı istedi.");} }
    static final class Denied extends IOException { Denied(String message){super(message);} }
    /**
     * Returns -1 for packets that are not reconnect control packets, so the caller can handle them
     * normally; otherwise it returns the subcommand (0, 1 or 3) or throws. For example, e9 ed 01
     * with nothing after it returns 1.
     */
    static int control(byte[] packet, ReconnectContext context, KoConnection.Channel channel) throws IOException {
        if(packet.length<2 || (packet[0]&255)!=0xe9) return -1;
        int command=packet[1]&255;
        if(command!=0xed && command!=0xf7) return -1;
        KoConnection.Reader reader=new KoConnection.Reader(packet); reader.skip(2);
        // Command f7 means the server ended the session: secrets are wiped first, and a fallback
        // message is used when the reason is empty.
        if(command==0xf7){ if(context!=null) context.close(); String reason=reader.string(512);
            reader.end(); throw new Denied(reason.isEmpty()?"Sunucu oturumu kapattı.":reason);}
        int sub=reader.u8();
        // The declared length must be 1–256 and must exactly match the bytes left, so with length
        // 2, exactly two token bytes must follow.
        if(sub==3){ int length=reader.u16(); if(length<1 || length>256 || length!=reader.remaining())
            throw new IOException("Geçersiz reconnect token paketi.");
            // The context takes the token when it exists; otherwise the channel does. The local
            // copy is zeroed either way.
            byte[] next=Arrays.copyOfRange(packet,reader.offset,packet.length); try{
                if(context!=null) context.token(next); else if(channel!=null)channel.rememberToken(next); }finally { Arrays.fill(next,(byte)0); } return sub; }
        // Subcommand 2 refuses the resume, so the stored secret and token are wiped before Denied
        // is thrown.
        reader.end(); if(sub==2) { if(context!=null) context.close(); throw new Denied(
                "Oturum yeniden bağlanmaya uygun değil veya başka bir giriş tarafından değiştirildi. Tekrar giriş yap."); }
        if(sub>3) throw new IOException("Geçersiz reconnect yanıtı."); return sub;
    }
}
