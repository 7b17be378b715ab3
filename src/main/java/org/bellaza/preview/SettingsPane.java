/*
 * Draws a ten-tab settings panel onto a Canvas and turns touches on it into preference writes.
 * Each draw lays the panel out in a fixed 260×390 unit space, scaled to the requested size, and
 * rebuilds the controls, actions and sliders maps as it goes. touch maps screen points back into
 * that space and looks them up in what the last draw recorded, so a draw must come before touch
 * handling. Every widget is drawn through the LiveCanvas that live() picks for the current tab or
 * sub-page. Most actions write SharedPreferences and then call GameSettings.apply,
 * GameSettings.visual or the audio.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class SettingsPane {
    /**
     * One title per content tab; its length matches CONTENT_TABS.
     */
    static final String[] TABS = {"Grafik", "I\u015f\u0131k / G\u00f6r\u00fcnt\u00fc", "Mesafeler", "Efekt", "G\u00f6r\u00fcn\u00fcrl\u00fck", "Kamera", "Yaz\u0131", "Aray\u00fcz", "Ses", "Pazar"};
    /**
     * Holds each tab index from 0 to 9 exactly once.
     */
    static final int[] ORDER = {0,9,7,2,3,1,4,6,5,8};
    /**
     * Step tables walked by cycle(); in RATES the trailing 0 is the value the FPS row labels as
     * having no cap.
     */
    static final int[] RATES = {30,45,60,90,120,0}, DISTANCES = {180,260,400,800,1200}, SCALES = {50,65,75,85,100};
    static final int[] NAME_DISTANCES = {10, 20, 30, 50, 75, 100};
    /**
     * SHADOW_LEVELS lists stored "shadows" values in display order, and SHADOW_NAMES gives the
     * label for each position, so the two arrays must stay the same length.
     */
    static final int[] SHADOW_LEVELS = {0,3,4,1,2}; static final String[] SHADOW_NAMES = {"Kapal\u0131","\u00c7ok d\u00fc\u015f\u00fck","D\u00fc\u015f\u00fck","Orta","Y\u00fcksek"};
    static final int CONTENT_TABS = 10;
    /**
     * Turns a stored shadow value into its position in SHADOW_LEVELS, so 1 gives 3; any value not
     * in the table falls back to position 0.
     */
    static int shadowIndex(int value) { for (int index = 0; index < SHADOW_LEVELS.length; index++) if (SHADOW_LEVELS[index] == value) return index; return 0; }
    /**
     * The paint is shared by label() and the legacy slider drawing, and each of them sets its
     * colour and style before use.
     */
    final Context context; final ClassicSkin skin; final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final GameAudio audio;
    /**
     * One LiveCanvas per tab, used when no detail sub-page is open on that tab.
     */
    final LiveCanvas[] liveTabs=new LiveCanvas[CONTENT_TABS];
    final LiveCanvas clothing, capeEffects, performance, lightEffects;
    /**
     * ultraConfirm is non-null only while the Ultra confirmation dialog is open; owner is the view
     * that gets invalidated after a preset changes.
     */
    StudioMessagePanel ultraPanel; Dialog ultraConfirm; View owner;
    /**
     * left, top, width and height hold the last draw's placement and feed the inverse mapping in
     * touch. Their defaults make that mapping the identity before the first draw. held is the
     * control id under the current press, or -1 when there is none.
     */
    int tab; float left,top,width=260,height=390; boolean perfDetails, capeDetails, lightingDetails, clothingDetails; final SourceHudArt art; final Map<Integer,RectF> controls=new LinkedHashMap<>(); final Map<Integer,String> sliders=new HashMap<>(); int held=-1; float downX, downY; boolean moved;
    /**
     * Maps each control id to the Runnable that runs when a tap is released on it; it is cleared
     * and refilled on every draw.
     */
    final Map<Integer,Runnable> actions=new HashMap<>();
    /**
     * Builds one LiveCanvas per detail sub-page plus one per tab, each under its own name.
     */
    SettingsPane(Context c, ClassicSkin s, GameAudio a){context=c;skin=s;audio=a;
        capeEffects=new LiveCanvas(c,"current-settings-cape");
        clothing=new LiveCanvas(c,"current-settings-clothing");
        lightEffects=new LiveCanvas(c,"current-settings-light-effects");
        performance=new LiveCanvas(c,"current-settings-performance"); art=new SourceHudArt(c); for(int i=0;i<CONTENT_TABS;i++) liveTabs[i]=new LiveCanvas(c,"current-settings-"+i);}
    /**
     * Picks the canvas for the current page: a sub-page canvas when its detail flag is set on its
     * tab, otherwise the tab's own canvas, with tab clamped into 0..9.
     */
    LiveCanvas live(){
        if(tab==2&&capeDetails)return capeEffects;
        if(tab==3&&clothingDetails)return clothing;
        if(tab==9&&lightingDetails)return lightEffects;
        if(tab==0&&perfDetails)return performance;
        return liveTabs[Math.max(0,Math.min(CONTENT_TABS-1,tab))];
    }
    /**
     * Hands the view to every LiveCanvas and keeps it as owner for later invalidation.
     */
    void watch(View view){owner=view;capeEffects.watch(view);clothing.watch(view);performance.watch(view);lightEffects.watch(view);for(LiveCanvas live:liveTabs)live.watch(view);}
    /**
     * Dismisses any open Ultra dialog before releasing the art resources.
     */
    void close(){if(ultraConfirm!=null)ultraConfirm.dismiss();art.close();}
    /**
     * The three maps are cleared first, so only controls drawn in this pass can be hit afterwards.
     */
    void draw(Canvas canvas,float x,float y,float wide,float high){left=x;top=y;width=wide;height=high;controls.clear();actions.clear();sliders.clear();
        // Everything below is laid out in 260×390 units; the scale here is what touch() undoes.
        // flags is read once, so toggles drawn in this pass show the state from before any tap.
        canvas.save();canvas.translate(x,y);canvas.scale(wide/260f,high/390f);SharedPreferences p=GameSettings.prefs(context);int flags=GameSettings.hidden(context);
        // Performance sub-page of tab 0; button 25 returns to the main graphics page.
        if(tab==0&&perfDetails){btn(canvas,25,"\u2039 Grafik",new RectF(0,0,260,34),false,()->perfDetails=false);int full=GameSettings.fullDetail(context),dist=GameSettings.spriteDistance(context),refresh=GameSettings.spriteRefresh(context),fx=GameSettings.fxQuality(context),lod=GameSettings.lodDistance(context);
            step(canvas,0,"Tam detay oyuncu",full==0?"T\u00fcm\u00fc":full+" oyuncu",44,()->cycle("full-detail-players",full,GameSettings.FULL_DETAIL,-1),()->cycle("full-detail-players",full,GameSettings.FULL_DETAIL,1));
            step(canvas,1,"Uzak oyuncu sprite mesafesi",dist==0?"Kapal\u0131":dist+" m",102,()->cycle("sprite-distance",dist,GameSettings.SPRITE_DISTANCES,-1),()->cycle("sprite-distance",dist,GameSettings.SPRITE_DISTANCES,1));
            // Buckets the stored refresh into three levels: up to 16 is 0, up to 48 is 1, and
            // anything higher is 2. Minus and plus store the SPRITE_REFRESH entry one bucket lower
            // or higher, clamped to 0..2.
            String[] names={"D\u00fc\u015f\u00fck","Orta","Y\u00fcksek"};int quality=refresh<=16?0:refresh<=48?1:2;step(canvas,2,"Sprite yenileme",names[quality],160,()->setting("sprite-refresh",GameSettings.SPRITE_REFRESH[Math.max(0,quality-1)]),()->setting("sprite-refresh",GameSettings.SPRITE_REFRESH[Math.min(2,quality+1)]));
            step(canvas,3,"Efekt kalitesi mesafesi",fx+" m",218,()->cycle("effect-quality-distance",fx,GameSettings.FX_QUALITY,-1),()->cycle("effect-quality-distance",fx,GameSettings.FX_QUALITY,1));
            step(canvas,4,"Animasyon LOD mesafesi",lod+" m",276,()->cycle("animation-lod-distance",lod,GameSettings.LOD_DISTANCES,-1),()->cycle("animation-lod-distance",lod,GameSettings.LOD_DISTANCES,1));
            // The lambda reads the preference again rather than using a captured value, so each
            // tap flips whatever is stored at that moment.
            toggle(canvas,23,"Animasyon LOD",340,p.getBoolean("animation-lod",true),()->{p.edit().putBoolean("animation-lod",!p.getBoolean("animation-lod",true)).apply();GameSettings.apply(context);});
        } else if(tab==0){int scale=GameSettings.renderScale(context),fps=p.getInt("fps",60),texture=p.getInt("textures",2);GameSettings.viewDistance(context);
            // Control ids come from step(): row id n owns ids 2n and 2n+1, so rows 0 and 1 use ids
            // 0 to 3, and other buttons here start at 20.
            step(canvas,0,"Çözünürlük","%"+scale,0,()->cycle("render-scale",scale,SCALES,-1),()->cycle("render-scale",scale,SCALES,1));
            // The three texture buttons sit 89 units apart, and the one whose index equals the
            // stored "textures" value is drawn active.
            step(canvas,1,"FPS sınırı",fps==0?"Sınırsız":fps+" FPS",62,()->cycle("fps",fps,RATES,-1),()->cycle("fps",fps,RATES,1));fixedLabel(canvas,"Doku kalitesi",0,138,13,0xFFD8C9A7);String[]d={"Düşük","Orta","Yüksek"};for(int i=0;i<3;i++){int level=i;btn(canvas,20+i,d[i],new RectF(i*89,146,82+i*89,176),texture==i,()->setting("textures",level));}
            toggle(canvas,28,"Dinamik çözünürlük",193,GameSettings.dynamicResolution(context),()->{p.edit().putBoolean("dynamic-resolution",!GameSettings.dynamicResolution(context)).apply();GameSettings.apply(context);});
            // Button 29 only sets perfDetails; the sub-page appears on the next draw.
            btn(canvas,29,"Performans / LOD ›",new RectF(0,228+8,260,270),false,()->perfDetails=true); fixedLabel(canvas,"Hazır ayarlar",0,300,13,0xFFD8C9A7); String[]q={"Akıcı","Dengeli","Kaliteli","Ultra"};
            // Lays out a 2×2 grid: i=3 gives cx=134 and cy=350. Only Ultra asks for confirmation,
            // and the other three apply at once.
            for(int i=0;i<4;i++){float cx=i%2*134;float cy=308+i/2*42;final int quality=i;btn(canvas,24+i,q[i],new RectF(cx,cy,cx+126,cy+36),isPreset(i),()->{ if(quality==3)askUltra(); else preset(quality); });}
        } else if(tab==1){float[]c=NativeWorld.cameraSettings();String[]n={"Kamera uzaklığı","Kamera eğimi","Dokunma hassasiyeti"};for(int i=0;i<3;i++){int index=i+1;step(canvas,index,n[i],String.format(java.util.Locale.ROOT,"%.2f",c[index]),i*52,()->NativeWorld.cameraAdjust(index,-1),()->NativeWorld.cameraAdjust(index,1));}
            // Wall collision shows as on whenever cameraSettings()[4] is nonzero. Both this toggle
            // and the button below call cameraAdjust with codes 4 and 5.
            toggle(canvas,20,"Kamera duvar çarpışması",264,c[4]!=0f,()->NativeWorld.cameraAdjust(4,1));btn(canvas,21,"Kamerayı sıfırla",new RectF(0,302,260,337),false,()->NativeWorld.cameraAdjust(5,1));
        } else if(tab==2&&capeDetails){btn(canvas,25,"‹ Efektler",new RectF(0,0,260,38),false,()->capeDetails=false);boolean sway=(flags&0x20000)==0;btn(canvas,26,((flags&0x10000)==0?"✓  ":"□  ")+"Pelerini göster",new RectF(0,52,260,96),(flags&0x10000)==0,()->GameSettings.flipCosmetic(context,65536));
            // This row is shown checked when bit 0x20000 is clear, and flip() toggles it in the
            // "game-ui" preferences.
            btn(canvas,24,(sway?"✓  ":"□  ")+"Pelerin dalgalanması",new RectF(0,108,260,152),sway,()->flip(131072));int strength=GameSettings.capeStrength(context);
            // The layer opened here draws the strength row at alpha 100 instead of 255 while that
            // bit is set. Minus and plus move the strength by 25 within 25..200.
            live().draw(canvas,"row-0-title",new RectF(0,184,260,203),"Dalgalanma miktarı","",layer->label(layer,"Dalgalanma miktarı",0,198,14,0xFFD8C9A7));int save=canvas.saveLayerAlpha(0,208,260,270,sway?255:100);btn(canvas,0,"−",new RectF(0,216,52,260),false,()->setting("cape-wave-strength",Math.max(25,strength-25)));btn(canvas,1,"+",new RectF(208,216,260,260),false,()->setting("cape-wave-strength",Math.min(200,strength+25)));
            RectF mid=new RectF(56,216,204,260);live().draw(canvas,"row-0-value",mid,"%"+strength,"",layer->art.label(layer,"%"+strength,mid,18,0xFFEEE7D7));canvas.restoreToCount(save);
            // While the row is dimmed, its minus and plus controls and their actions are removed,
            // so it stays visible but cannot be tapped.
            if(!sway){controls.remove(0);controls.remove(1);actions.remove(0);actions.remove(1);}
            fixedLabel(canvas,"Koşarken yükselir, durunca salınır.",0,300,12,0xFFD8C9A7);fixedLabel(canvas,sway?"%25 hafif · %100 normal · %200 güçlü":"Miktar için dalgalanmayı aç.",0,334,12,0xFFD8C9A7);
        } else if(tab==2){String[]n={"Skill efektleri","Mob efektleri","Harita efektleri","NPC efektleri"};int[]f={2,8,16,32};
            // Each of these toggles is shown on while its bit is clear in the hidden flags.
            for(int i=0;i<4;i++){int bit=f[i];toggle(canvas,20+i,n[i],i*36,(flags&bit)==0,()->flip(bit));}
            btn(canvas,24,"Pelerin ayarları ›",new RectF(0,144,260,176),(flags&0x20000)==0,()->capeDetails=true);toggle(canvas,25,"Alttan nova",180,p.getBoolean("lower-nova",false),()->{p.edit().putBoolean("lower-nova",!p.getBoolean("lower-nova",false)).apply();GameSettings.apply(context);});
            // The minus and plus rows here call the UiTextSettings change methods with steps of 1,
            // and the third row with steps of 2.
            step(canvas,0,"Uçan skill ikon boyutu",""+UiTextSettings.noticeSize(context),216,()->UiTextSettings.changeNotice(context,false,-1),()->UiTextSettings.changeNotice(context,false,1));
            step(canvas,1,"Yükselme hızı",String.format(java.util.Locale.ROOT,"%.1f×",UiTextSettings.noticeSpeed(context)),274,()->UiTextSettings.changeNotice(context,true,-1),()->UiTextSettings.changeNotice(context,true,1));
            step(canvas,2,"Uçan miktar yazı boyutu",""+UiTextSettings.noticeText(context),332,()->UiTextSettings.changeExtra(context,false,-2),()->UiTextSettings.changeExtra(context,false,2));
            } else if(tab==3&&!clothingDetails){String[]n={"Diğer oyuncuları gizle","Harita objelerini gizle","İsimleri gizle","Hedef okunu gizle"};int[]f={64,128,1,4};for(int i=0;i<4;i++){int bit=f[i];toggle(canvas,20+i,n[i],i*51,(flags&bit)!=0,()->flip(bit));}
            // The first four toggles are on while their bit is set, and the cosmetic ones while it
            // is clear. Ids 40 and up must stay below 49, the sub-page button.
            for(int i=0;i<GameSettings.COSPRE_BITS.length;i++){int bit=GameSettings.COSPRE_BITS[i];toggle(canvas,40+i,GameSettings.COSPRE_NAMES[i],208+i*30,(flags&bit)==0,()->GameSettings.flipCosmetic(context,bit));}btn(canvas,49,"Giyim / Pelerin ›",new RectF(0,361,260,390),false,()->clothingDetails=true);
        } else if(tab==3){btn(canvas,49,"‹ Görünürlük",new RectF(0,0,260,34),false,()->clothingDetails=false);String[]n={"Takılı kaskı göster","Cospre kaskını göster","Cospre zırhını göster","Pelerini göster"};int[]f={32768,16384,8192,65536}; for(int i=0;i<4;i++){int bit=f[i];toggle(canvas,50+i,n[i],65+i*60,(flags&bit)==0,()->GameSettings.flipCosmetic(context,bit));}
        } else if(tab==4){step(canvas,0,"Chat / Info yazı boyutu",""+UiTextSettings.chat(context),0,()->UiTextSettings.change(context,false,-1),()->UiTextSettings.change(context,false,1));step(canvas,1,"Oyuncu adı boyutu",""+UiTextSettings.nickname(context),62,()->UiTextSettings.change(context,true,-1),()->UiTextSettings.change(context,true,1));step(canvas,2,"Mob / NPC adı boyutu",""+UiTextSettings.mobNickname(context),124,()->UiTextSettings.changeExtra(context,true,-1),()->UiTextSettings.changeExtra(context,true,1));step(canvas,5,"Hedef adı yazı boyutu",""+UiTextSettings.targetName(context),186,()->UiTextSettings.changeTargetName(context,-1),()->UiTextSettings.changeTargetName(context,1));
        } else if(tab==5){toggle(canvas,20,"Tüm sesleri kapat",0,p.getBoolean("mute",false),()->{p.edit().putBoolean("mute",!p.getBoolean("mute",false)).apply();if(audio!=null)audio.apply();});slider(canvas,30,"Arka plan müziği","music",92,p.getInt("music",50));slider(canvas,31,"Efekt sesleri","effects",204,p.getInt("effects",80));}
        // Tabs 6 to 9 use separate if statements, but tab holds a single value, so at most one
        // page is drawn.
        if(tab==6){step(canvas,0,"Buff / debuff simge boyutu","%"+GameSettings.buffSize(context),0,()->GameSettings.changeBuffSize(context,-5),()->GameSettings.changeBuffSize(context,5));step(canvas,1,"Parti paneli boyutu","%"+GameSettings.partySize(context),74,()->GameSettings.changeParty(context,true,-5),()->GameSettings.changeParty(context,true,5));step(canvas,2,"Parti paneli görünürlüğü","%"+GameSettings.partyOpacity(context),148,()->GameSettings.changeParty(context,false,-5),()->GameSettings.changeParty(context,false,5));
            fixedLabel(canvas,"Parti: 0,5 sn basılı tut ve taşı.",0,239,13,0xFFBFB9A5);fixedLabel(canvas,"Kamera: 0,2 sn basılı tut ve taşı.",0,269,13,0xFFBFB9A5);fixedLabel(canvas,"Parti varsayılan boyutu: %63",0,310,13,0xFFBFB9A5);}
        if(tab==7){int distance=GameSettings.viewDistance(context);step(canvas,6,"Çizim mesafesi",distance+" m",310,()->cycle("view-distance",distance,DISTANCES,-1),()->cycle("view-distance",distance,DISTANCES,1));
            String[]keys={"player-name-distance","mob-name-distance","merchant-distance","player-distance","weapon-distance","effect-distance"};String[]names={"Oyuncu adı mesafesi","Mob / NPC adı mesafesi","Pazar plakası mesafesi","Oyuncu görünüm mesafesi","Oyuncu silahı mesafesi","Efekt görünüm mesafesi"};
            // Item 2 is skipped, and rows after it move up one slot: items 3, 4 and 5 land at y
            // 124, 186 and 248, clear of the draw-distance row at 310. Item 5 cycles through the
            // longer distance table.
            for(int item=0;item<6;item++){if(item==2)continue;String key=keys[item];int value=GameSettings.distance(context,key);int[]steps=item==2?new int[]{5,10,15,20,25,30,50,75,100}:item==5?new int[]{10,20,30,50,75,100,180,260,400,800,1200}:NAME_DISTANCES;step(canvas,item,names[item],value+" m",(item>2?item-1:item)*62,()->cycle(key,value,steps,-1),()->cycle(key,value,steps,1));}}
        // The merchant distance uses its own step table rather than NAME_DISTANCES.
        if(tab==8){fixedLabel(canvas,"Pazar görünümü",0,17,15,0xFFE8D9B8);step(canvas,0,"Pazar plakası boyutu","%"+GameSettings.merchantSize(context),34,()->GameSettings.changeMerchantSize(context,-5),()->GameSettings.changeMerchantSize(context,5));int m=GameSettings.distance(context,"merchant-distance");int[]ms={5,10,15,20,25,30,50,75,100};step(canvas,1,"Pazar plakası mesafesi",m+" m",112,()->cycle("merchant-distance",m,ms,-1),()->cycle("merchant-distance",m,ms,1));fixedLabel(canvas,"Varsayılan boyut: %150",0,216,13,0xFFBFB9A5);fixedLabel(canvas,"Yalnız en yakın pazarın plakası görünür.",0,246,12,0xFFBFB9A5);fixedLabel(canvas,"Alışveriş mesafesi değişmez.",0,276,13,0xFFBFB9A5);}
        // Sky and clouds default to on and the other keys to off. Each toggle writes the inverse
        // of the value captured during this draw.
        if(tab==9&&!lightingDetails){btn(canvas,25,"Işık şiddeti / Bloom",new RectF(0,352,260,386),false,()->lightingDetails=true);String[]n={"Güneş ışığı","Gökyüzü","Bulutlar","Gece / gündüz","HDR / ton eşleme"};String[]keys={"sunlight","sky","clouds","day-cycle","hdr"};for(int i=0;i<5;i++){String key=keys[i];boolean on=p.getBoolean(key,key.equals("sky")||key.equals("clouds"));toggle(canvas,20+i,n[i],i*42,on,()->{p.edit().putBoolean(key,!on).apply();GameSettings.apply(context);});}
            // The step moves through positions in SHADOW_LEVELS, not through raw values: stored 1
            // is position 3, and plus stores SHADOW_LEVELS[4], which is 2.
            int level=shadowIndex(p.getInt("shadows",0));step(canvas,0,"Gölge",SHADOW_NAMES[level],219,()->{p.edit().putInt("shadows",SHADOW_LEVELS[Math.max(0,level-1)]).apply();GameSettings.apply(context);},()->{p.edit().putInt("shadows",SHADOW_LEVELS[Math.min(4,level+1)]).apply();GameSettings.apply(context);});
            // Blur moves by 10 within 0..100.
            int blur=p.getInt("post-blur",0);step(canvas,1,"Yumuşatma (blur)","%"+blur,294,()->{p.edit().putInt("post-blur",Math.max(0,blur-10)).apply();GameSettings.apply(context);},()->{p.edit().putInt("post-blur",Math.min(100,blur+10)).apply();GameSettings.apply(context);});
            }
        // Light intensity moves by 5 within 25..200, and bloom by 10 within 0..100, where 0 is
        // labelled as off.
        if(tab==9&&lightingDetails){btn(canvas,26,"‹ Işık / Görüntü",new RectF(0,0,260,34),false,()->lightingDetails=false);int level=p.getInt("light-intensity",100),bloom=p.getInt("bloom",0);step(canvas,2,"Işık şiddeti","%"+level,72,()->setting("light-intensity",Math.max(25,level-5)),()->setting("light-intensity",Math.min(200,level+5)));step(canvas,3,"Bloom / parlama",bloom==0?"Kapalı":"%"+bloom,164,()->setting("bloom",Math.max(0,bloom-10)),()->setting("bloom",Math.min(100,bloom+10)));fixedLabel(canvas,"Bloom: 0 = kapalı",0,275,13,0xFFD8C9A7);}
        // Extras are drawn while the scale is still active, then the save from the start of draw
        // is restored.
        live().extras(canvas); canvas.restore();}
    /**
     * A toggle is a full-width button 32 units tall whose label carries a check or box mark and
     * whose active look follows on.
     */
    void toggle(Canvas canvas,int id,String title,float yTop,boolean on,Runnable action){btn(canvas,id,(on?"✓  ":"□  ")+title,new RectF(0,yTop,260,yTop+32),on,action);}
    /**
     * A step row is a title line plus minus and plus buttons at ids 2·id and 2·id+1 with the value
     * between them, all within a 51-unit band below yTop.
     */
    void step(Canvas canvas,int id,String title,String value,float yTop,Runnable minus,Runnable plus){live().draw(canvas,"row-"+id+"-title",new RectF(0,yTop,260,yTop+19),title,"",layer->label(layer,title,0,yTop+14,13,0xFFD8C9A7));
        btn(canvas,id*2,"−",new RectF(0,yTop+22,40,yTop+51),false,minus);btn(canvas,id*2+1,"+",new RectF(220,yTop+22,260,yTop+51),false,plus);
        RectF valueRect=new RectF(44,yTop+22,216,yTop+51);live().draw(canvas,"row-"+id+"-value",valueRect,value,"",layer->art.label(layer,value,valueRect,14,0xFFEEE7D7));}
    /**
     * The hit area comes from the LiveCanvas and may differ from source. A held control is drawn
     * selected, which gives feedback during a press.
     */
    void btn(Canvas canvas,int id,String label,RectF source,boolean active,Runnable action){controls.put(id,live().hit("control-"+id,source));actions.put(id,action);
        live().draw(canvas,"control-"+id,source,label,active||held==id?"selected":"",layer->button(layer,label,source,active||held==id));}
    void button(Canvas canvas,String label,RectF source,boolean active){art.button(canvas,"chat-sekme",label,source,active);}
    /**
     * Sliders register a hit area and a preference key but no action; touch() drives them through
     * volume().
     */
    void slider(Canvas canvas,int id,String title,String key,float yTop,int value){String prefix="slider-"+id;String text=title+"  %"+value;live().draw(canvas,prefix+"-title",new RectF(0,yTop-17,260,yTop+3),text,"",layer->label(layer,text,0,yTop,14,0xFFEEE7D7));
        // The layout ratio matches the defaults read for each slider: 0.5 for music (50) and 0.8
        // for effects (80).
        RectF source=new RectF(8,yTop+17,252,yTop+50);RectF hit=live().hit("control-"+id,source);controls.put(id,hit);sliders.put(id,key);float ratio=id==30?.5f:.8f;
        RectF track=new RectF(source.left,source.centerY()-4,source.right,source.centerY()+4);RectF fill=new RectF(source.left,source.centerY()-2,source.right,source.centerY()+2);RectF knob=new RectF(source.left+source.width()*ratio-7,source.top,source.left+source.width()*ratio+7,source.bottom);
        // the knob sits at the default ratio in the layout and is shifted to the current value
        RectF area=live().rect("control-"+id,source);RectF styledKnob=live().rect("control-knob-"+id,knob);styledKnob.offset(area.width()*(value/100f-ratio),0);
        live().legacy(canvas,prefix+"-track",track,layer->{paint.setColor(0xFF141412);layer.drawRect(track,paint);});
        RectF styledFill=live().rect(prefix+"-fill",fill);
        // A styled fill is clipped to value/100 of its width, while the legacy fill below draws a
        // rectangle of that shorter width.
        int save=canvas.save();if(live().styled(prefix+"-fill"))canvas.clipRect(styledFill.left,styledFill.top,styledFill.left+styledFill.width()*value/100f,styledFill.bottom);
        // The knob is drawn with its studio widget when styled, and otherwise as an active art
        // button.
        live().legacy(canvas,prefix+"-fill",fill,layer->{paint.setColor(0xFFBC9954);layer.drawRect(fill.left,fill.top,fill.left+fill.width()*value/100f,fill.bottom,paint);});canvas.restoreToCount(save);if(live().visible("control-knob-"+id)){if(live().styled("control-knob-"+id)){UiStudio.Widget tracker=live().screen().widget("control-knob-"+id);live().ui.draw(canvas,live().screen(),tracker,styledKnob,"","selected",tracker.color);}else art.button(canvas,"chat-sekme","",styledKnob,true);}}
    /**
     * Returns an empty rectangle for an unknown id instead of null.
     */
    RectF control(int id){RectF source=controls.get(id);return source==null?new RectF():source;}
    /**
     * Controls are checked in the order they were drawn, so where hit areas overlap, the one
     * registered first wins; -1 means none was hit.
     */
    int hit(float px,float py){for(Map.Entry<Integer,RectF>e:controls.entrySet())if(e.getValue().contains(px,py))return e.getKey();return -1;}
    /**
     * Maps x across the slider's hit rectangle to 0..100 and clamps it: with left 8 and width 244,
     * x=130 gives round(122·100/244)=50. The value is stored under the slider's key and the audio
     * is reapplied.
     */
    void volume(int id,float px){RectF s=control(id);int value=Math.max(0,Math.min(100,Math.round((px-s.left)*100f/s.width())));GameSettings.prefs(context).edit().putInt(sliders.get(id),value).apply();if(audio!=null)audio.apply();}
    /**
     * label() resets typeface, size, colour and style each time, because the paint is shared.
     * fixedLabel builds its id from the rounded position, so two labels at the same x and y on one
     * page share an id.
     */
    void label(Canvas c,String text,float x,float y,float size,int color){paint.setTypeface(Typeface.create("serif",Typeface.NORMAL));paint.setTextSize(size);paint.setColor(color);paint.setStyle(Paint.Style.FILL);c.drawText(text,x,y,paint);}void fixedLabel(Canvas c,String text,float x,float y,float size,int color){String id="label-"+Math.round(x)+"-"+Math.round(y);live().draw(c,id,new RectF(x,y-14,x+260,y+5),text,"",layer->label(layer,text,x,y,size,color));}
    /**
     * flip XORs one bit into the "hidden" int of the "game-ui" preferences, so a second call
     * restores it, and then asks GameSettings.visual to refresh.
     */
    void setting(String key,int value){GameSettings.prefs(context).edit().putInt(key,value).apply();GameSettings.apply(context);}void flip(int bit){SharedPreferences p=context.getSharedPreferences("game-ui",Context.MODE_PRIVATE);p.edit().putInt("hidden",GameSettings.hidden(context)^bit).apply();GameSettings.visual(context);}
    /**
     * Index is the last nonzero entry at or below value, unless an exact match overrides it; the
     * result is then stepped and clamped. With RATES, 70 goes up to 90, and 0 matches the last
     * slot, so minus gives 120 and plus stays at 0.
     */
    void cycle(String key,int value,int[]values,int direction){int index=0;for(int i=0;i<values.length;i++)if(value>=values[i]&&values[i]!=0)index=i;for(int i=0;i<values.length;i++)if(value==values[i])index=i;setting(key,values[Math.max(0,Math.min(values.length-1,index+direction))]);}
    /**
     * Ultra (3) reuses level 2's base values but turns sunlight on, sets shadows to 2 and clears
     * bit 0x20000; levels 0 to 2 set that bit instead. For example, level 1 writes scale 85,
     * textures 1, distance 400 and animation LOD on.
     */
    void preset(int quality){boolean deluxe=quality==3;int safe=Math.min(quality,2);GameSettings.prefs(context).edit().putInt("render-scale",new int[]{65,85,100}[safe]).putInt("fps",60).putInt("textures",safe).putInt("view-distance",new int[]{260,400,1200}[safe]).putBoolean("animation-lod",safe<2).putBoolean("sunlight",deluxe).putBoolean("day-cycle",false).putBoolean("hdr",false).putInt("post-blur",0).putInt("shadows",deluxe?2:0).putInt("bloom",0).apply();int flags=GameSettings.hidden(context);context.getSharedPreferences("game-ui",Context.MODE_PRIVATE).edit().putInt("hidden",deluxe?(flags&~0x20000):(flags|0x20000)).apply();GameSettings.apply(context);if(owner!=null)owner.invalidate();}
    /**
     * Checks exactly the values preset() writes, so a preset button shows active only while none
     * of those settings has been changed since.
     */
    boolean isPreset(int quality){SharedPreferences p=GameSettings.prefs(context);int safe=Math.min(quality,2);boolean deluxe=quality==3,sky=deluxe?p.getBoolean("sunlight",false)&&!p.getBoolean("day-cycle",false)&&!p.getBoolean("hdr",false)&&p.getInt("shadows",0)==2&&p.getInt("bloom",0)==0&&(GameSettings.hidden(context)&0x20000)==0:!p.getBoolean("sunlight",false)&&!p.getBoolean("day-cycle",false)&&!p.getBoolean("hdr",false)&&p.getInt("shadows",0)==0&&p.getInt("bloom",0)==0&&(GameSettings.hidden(context)&0x20000)!=0;
        return sky&&p.getInt("post-blur",0)==0&&GameSettings.renderScale(context)==new int[]{65,85,100}[safe]&&p.getInt("fps",60)==60&&p.getInt("textures",2)==safe&&GameSettings.viewDistance(context)==new int[]{260,400,1200}[safe]&&p.getBoolean("animation-lod",true)==(safe<2);}
    /**
     * Returns early while a dialog is open, so taps cannot stack dialogs. The context must be an
     * Activity. Decision 1 applies Ultra, and dismissal clears both fields and redraws the owner.
     */
    void askUltra(){if(ultraConfirm!=null)return;Activity activity=(Activity)context;ultraPanel=new StudioMessagePanel(activity,"graphics-ultra",decision->{if(ultraConfirm!=null)ultraConfirm.dismiss();if(decision==1)preset(3);});ultraConfirm=StudioMessagePanel.show(activity,ultraPanel,true);ultraConfirm.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|android.view.WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);ultraConfirm.setOnDismissListener(d->{ultraConfirm=null;ultraPanel=null;if(owner!=null)owner.invalidate();});}
    // action: 0 down, 1 up, 2 move, 3 cancel
    boolean touch(int action,float screenX,float screenY){float x=(screenX-left)*260/width,y=(screenY-top)*390/height;
        // Down records the hit control and start point, and a slider jumps to the touch at once;
        // the result reports whether anything was hit. Later events are ignored unless a control
        // is held.
        if(action==0){held=hit(x,y);downX=x;downY=y;moved=false;if(sliders.containsKey(held))volume(held,x);return held>=0;}if(held<0)return false;
        // Movement of more than 12 units, summed across both axes, marks the press as a drag,
        // which cancels a tap but not slider tracking.
        if(action==3){held=-1;return true;}if(action==2){moved|=Math.abs(x-downX)+Math.abs(y-downY)>12;if(sliders.containsKey(held))volume(held,x);return true;}
        // held is cleared before the action runs. A button fires only if the press did not become
        // a drag and is released over the same control.
        if(action==1){int selected=held;held=-1;if(sliders.containsKey(selected)){volume(selected,x);return true;}if(!moved&&hit(x,y)==selected&&actions.containsKey(selected))actions.get(selected).run();return true;}return true;}
}
