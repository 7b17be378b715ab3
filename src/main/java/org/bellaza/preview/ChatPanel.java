/*
 * Shows a chat panel, or an info panel when info is true, as a View inside a PopupWindow, laid out
 * in a reference space 1024 units wide whose height follows the screen's aspect ratio. refresh
 * turns the reference position and size into pixels, and it shows or moves the popup only when a
 * key built from the layout inputs changes. onDraw wraps the log lines to the current width and
 * draws the tabs, text, scrollbar and buttons through SocialCanvas. A touch goes first to the
 * hotbar drawn above the panel, then to the arrows, thumb, move and resize handles, tabs, hide and
 * compose. The layout is stored per character with a layout-version number, and a docked info
 * panel takes its x and gap from the chat panel.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

final class ChatPanel extends View {
  /**
   * Receives the channel number and text of a message; the default at send does nothing until a
   * caller replaces it.
   */
  interface Send { void run(int channel, String message); }
  /**
   * Static, so every panel sees the same flag; movieCommand flips it and passes it to NativeWorld.
   */
  static boolean movieMode;

  static final String[] TABS = {"All Chat","Shout","Party","Clan","Notices"};
  static final int SMALL_WIDTH = 88;
  static final int SMALL_HEIGHT = 28;
  static final float BAR_GAP = 4f;
  static final float SNAP_DISTANCE = 18f;
  /**
   * Stored as bottomGap to mean "sit just above the hotbar"; any negative gap is read the same way
   * by referenceGap.
   */
  static final float SNAPPED = -1f;
  final Activity activity;
  final CombatHud hud;
  final boolean info;
  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
  Send send=(channel,text)->{};
  final PopupWindow window;
  AlertDialog composer;
  final SharedPreferences layoutPrefs;
  final HotbarDrag barDrag;
  /**
   * A negative bottomGap follows barGap(); panelX and panelWidth are reference units, clamped
   * again on every read.
   */
  boolean expanded; boolean docked=true; float panelWidth; float panelHeight=137f; float panelX; float bottomGap=SNAPPED;
  /**
   * screenHeight is the reference height, never below 576; scale and scaleY turn reference units
   * into pixels on each axis.
   */
  float screenHeight=576f; float scale=1f; float scaleY=1f;
  boolean closed;
  /**
   * wrappedTab, wrappedWidth and wrappedFont, together with revision, are the cache keys for
   * wrapped; a value of -1 forces the first wrap.
   */
  int tab; int scroll; int wrappedTab=-1; int wrappedWidth=-1; int wrappedFont=-1;
  long revision=-1; String refreshKey=""; int designNation;
  boolean movingPanel; boolean moveCandidate; boolean resizing; boolean resizeCandidate; boolean scrollDragging;
  boolean aborted;
  /**
   * scrollArrow is 1 while the up arrow is pressed and -1 for the down arrow; savedScroll is
   * restored when a gesture is cancelled.
   */
  int scrollArrow; int savedScroll;
  /**
   * Snapshot taken at ACTION_DOWN; moves and resizes are computed from it and cancelGesture rolls
   * back to it.
   */
  float rawX; float rawY; float downX; float downY; long downTime; float startWidth; float startHeight; float startX; float startGap; boolean startDocked;
  boolean moved; float thumbGrab;
  /**
   * State of a touch that started on the hotbar overlay; barShift records hud.panelWidth so that a
   * shift during the gesture cancels it.
   */
  int barCommand; boolean barGesture; boolean barCancelled; float barShift; float barDownX; float barDownY;
  SocialCanvas ui;
  /**
   * Four animation frames, cycled in onDraw; a frame that fails to load stays null and is skipped.
   */
  final Bitmap[] gmIcons = new Bitmap[4];
  final ArrayList<GameLog.Line> wrapped = new ArrayList<>();

  ChatPanel(Activity activity, CombatHud hud, boolean info) {
    super(activity);
    this.activity=activity; this.hud=hud; this.info=info;
    designNation=hud.combat.state.nation;
    ui=new SocialCanvas(hud,UiStudio.nationId(info?"current-social-info":"current-social-chat",designNation),this);
    // The info panel starts on tab 5, which has no button in TABS; it is only passed to the log
    // view.
    tab=info?5:0; barDrag=new HotbarDrag(hud);
    // A missing or bad asset is ignored, so a GM line may draw with no icon.
    if(!info)for(int i=0;i<4;i++)try(InputStream in=PatchAssets.open(activity,"live/ui/social/gm-"+i+".png")){gmIcons[i]=BitmapFactory.decodeStream(in);}catch(Exception e){}
    // Created at 1x1 and not focusable; refresh sets the real size before the first show.
    window=new PopupWindow(this,1,1,false); window.setTouchable(true);
    layoutPrefs=characterPreferences(activity,hud.combat.state.name,info);
    docked=layoutPrefs.getBoolean("docked",true);
    expanded=layoutPrefs.getBoolean("expanded",true); float defaultWidth=info?150:450;
    // finite() replaces a stored NaN or infinity with the default, so a corrupt value cannot break
    // the layout maths.
    panelWidth=finite(layoutPrefs.getFloat("width",defaultWidth),defaultWidth);
    // Eski düzen sürümlerinden kalan değerleri varsayılanlara çevir.
    if(layoutPrefs.getInt("layout-version",0)<2&&panelWidth==300)panelWidth=defaultWidth;
    // Each version check below replaces a stored value that equals an old default with the current
    // one; save writes version 5, so these checks run only until the first save.
    panelX=finite(layoutPrefs.getFloat("x",info?1020:580),info?1020:580); bottomGap=finite(layoutPrefs.getFloat("bottom",SNAPPED),SNAPPED);
    if(layoutPrefs.getInt("layout-version",0)<4){if(bottomGap<=51.5f)bottomGap=SNAPPED;
      if(!info&&panelX==0)panelX=580; }
    if(layoutPrefs.getInt("layout-version",0)<5&&!info&&panelX==512)panelX=580;
    if(layoutPrefs.getInt("layout-version",0)<5&&Math.abs(panelWidth-(info?203.65625f:356.0625f))<.01f)panelWidth=defaultWidth;
    // Before a height was stored, an old boolean "large" picked between 230 and 137.
    panelHeight=finite(layoutPrefs.getFloat("height",layoutPrefs.getBoolean("large",false)?230:137),137);
    if(layoutPrefs.getInt("layout-version",0)<5&&(Math.abs(panelHeight-136.92773f)<.01f||Math.abs(panelHeight-136.78516f)<.01f))panelHeight=137;
  }
  // Karakter başına ayrı tercih dosyası; ilk açılışta eski ortak düzen değerlerini taşır.
  static SharedPreferences characterPreferences(Context context,String character,boolean info){
    // The file name uses URL-safe Base64 of the UTF-8 character name, so any name yields a valid
    // file name, and each character and panel kind get their own file.
    String defter=(info?"info-panel":"chat-panel")+"-character-"+Base64.encodeToString(character.getBytes(StandardCharsets.UTF_8),Base64.NO_PADDING|Base64.NO_WRAP|Base64.URL_SAFE);
    SharedPreferences preferences=context.getSharedPreferences(defter,Context.MODE_PRIVATE);
    // Once layout-version is present, the file has already been set up and nothing is copied
    // again.
    if(preferences.contains("layout-version"))return preferences;
    SharedPreferences.Editor editor=preferences.edit();
    boolean uretildi=false;
    // Old shared values are copied only if the "skill-layout" file holds a key starting with this
    // character's name and a colon.
    for(String eski:context.getSharedPreferences("skill-layout",Context.MODE_PRIVATE).getAll().keySet())
      if(eski.startsWith(character+":")){uretildi=true;break;}
    if(uretildi){
      SharedPreferences eski=context.getSharedPreferences(info?"info-panel":"chat-panel",Context.MODE_PRIVATE);
      for(String key:new String[]{"width","height","x"})if(eski.contains(key))editor.putFloat(key,eski.getFloat(key,0));
      for(String key:new String[]{"expanded","docked","large"})if(eski.contains(key))editor.putBoolean(key,eski.getBoolean(key,true));
      // The old bottom value is reduced by 11 with a floor of 51: a stored 70 becomes 59, and a
      // missing value gives 62 - 11 = 51.
      editor.putFloat("bottom",Math.max(51,finite(eski.getFloat("bottom",62),62)-11));
    }
    // Version 3 is written even when nothing was copied, so the constructor's checks for versions
    // below 4 and 5 still run; commit writes the file before the prefs are returned.
    editor.putInt("layout-version",3).commit();
    return preferences;
  }
  /**
   * Used for every stored float; a NaN or infinite value falls back to the given default.
   */
  static float finite(float value,float fallback){return Float.isNaN(value)||Float.isInfinite(value)?fallback:value;}
  int minWidth(){return info?110:180;}
  /**
   * Room for two text lines plus 62 units of frame, never under 56; with a chat font of 14, the
   * line height is 16 and the result is 16*2 + 62 = 94.
   */
  int minHeight(){return Math.round(Math.max(56f,lineHeight()*2f+58+4));}
  /**
   * The hotbar height under the panel's own x range, rounded down, plus 4, so the panel never
   * overlaps the bar.
   */
  float barGap(){float screenX=referenceX();return (float)Math.floor(hud.bottomBarHeight(screenHeight,screenX,referenceWidth()+screenX))+BAR_GAP;}
  /**
   * When expanded, the width is clamped to the range minWidth() to 600; when collapsed, it is
   * always SMALL_WIDTH.
   */
  int desiredWidth(){return expanded?Math.round(Math.max(minWidth(),Math.min(panelWidth,600))):SMALL_WIDTH;}
  ChatPanel partner(){return info?hud.chatPanel:hud.infoPanel;}
  /**
   * The chat panel keeps room on its right for a docked info panel: with chat at 450 and info at
   * 150, the reserve is 150, so chat's x is capped at 1020 - 450 - 150 = 420.
   */
  int reserve(){ChatPanel other=partner();return !info&&other!=null&&other.docked?Math.min(other.desiredWidth(),1020-desiredWidth()):0;}
  int referenceX(){
    // A docked info panel starts exactly at the chat panel's right edge.
    if(info&&docked&&partner()!=null) return Math.round(partner().referenceX()+partner().referenceWidth());
    return Math.round(Math.max(0,Math.min(panelX,1020-desiredWidth()-reserve())));
  }
  int referenceGap(){
    if(info&&docked&&partner()!=null) return partner().referenceGap();
    // A negative bottomGap uses the bar gap; otherwise the gap is kept between the bar gap and
    // screenHeight - 128.
    float minimum=barGap();float gap=bottomGap<0?minimum:Math.max(minimum,Math.min(bottomGap,screenHeight-128));
    return Math.round(gap);
  }
  int referenceWidth(){return Math.min(desiredWidth(),1020-referenceX());}
  /**
   * Expanded height is capped so the top of the panel stays at least 8 units below the top of the
   * screen.
   */
  int referenceHeight(){return expanded?Math.round(Math.max(minHeight(),Math.min(panelHeight,screenHeight-referenceGap()-8))):SMALL_HEIGHT;}
  void refresh(){
    // After dispose, the popup is never shown again.
    if(closed)return;
    // A nation change rebuilds the SocialCanvas design and clears both caches, so the next pass
    // re-places and re-wraps.
    int nation=hud.combat.state.nation; if(designNation!=nation){designNation=nation;ui=new SocialCanvas(hud,UiStudio.nationId(info?"current-social-info":"current-social-chat",designNation),this);refreshKey="";wrappedWidth=-1;}
    View decor=activity.getWindow().getDecorView();int w=decor.getWidth(),h=decor.getHeight();
    // Skips the update until the decor view has a size and a window token and the activity is
    // still alive; showAtLocation needs both.
    if(w<1||h<1||decor.getWindowToken()==null||!decor.isAttachedToWindow()||activity.isFinishing()||activity.isDestroyed())return;
    // On a 2048x1080 screen, 1024*1080/2048 = 540 is raised to 576, so scale is 2 and scaleY is
    // 1080/576 = 1.875.
    screenHeight=Math.max(576,Math.round(1024f*h/w));scale=w/1024f;scaleY=h/screenHeight;
    // The popup's y is measured from the top of the screen: the screen height minus the bottom gap
    // and the panel height.
    int ww=Math.round(referenceWidth()*scale),hh=Math.round(referenceHeight()*scaleY),x=Math.round(referenceX()*scale),y=Math.max(0,h-Math.round(referenceGap()*scaleY)-hh);
    // Every input that changes placement or content is in the key; the hotbar key appears only
    // while the bar is drawn above the panel.
    String key=ww+":"+hh+":"+x+":"+y+":"+hud.combat.log.revision+":"+tab+":"+scroll+":"+UiTextSettings.chat(activity)+":"+expanded+":"+resizing+":"+movingPanel+":"+scrollDragging+":"+hud.panelWidth+":"+(hud.panelWidth>0?hud.key:"");
    // Görünüm değişmediyse pencereyi yeniden konumlandırma.
    if(window.isShowing()&&key.equals(refreshKey)&&(hud.panelWidth<=0||!hud.key.isEmpty()))return;
    // An empty hud.key, which save() sets, keeps the early return above from firing while the bar
    // is shown, so the panel repaints.
    refreshKey=key;
    // The first show places the popup; later calls move and resize it in place.
    if(!window.isShowing()){window.setWidth(ww);window.setHeight(hh);window.showAtLocation(decor,Gravity.TOP|Gravity.LEFT,x,y);}
    else window.update(x,y,ww,hh);
    invalidate();
  }
  /**
   * The chat panel also refreshes the info panel, because a docked info panel derives its position
   * from the chat panel.
   */
  void refreshPair(){refresh();if(!info&&partner()!=null)partner().refresh();if(hud.topNotice!=null)hud.topNotice.refresh(!hud.panelsSuppressed);}

  /**
   * Used only for lines whose own color is 0; unlisted channels below 7 are white.
   */
  int color(int channel){
    return channel==0?0xffffd959:channel==12?0xffd0b0ff:channel==2?0xffc89bff:channel==3?0xff8eefff:channel==5?0xffff995c:channel==6?0xff87ef97
      :channel==14?0xffc6c6fb:channel>=7?0xffffff00:0xffffffff;
  }
  void font(){paint.setStyle(Paint.Style.FILL);paint.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));paint.setTextSize(UiTextSettings.chat(activity));}
  /**
   * ui.live may replace or restyle the text; the fallback draws it with the chat font, clipped
   * short of the scrollbar.
   */
  void text(Canvas canvas,String id,String value,float x,float y,int color){RectF r=new RectF(x,y-UiTextSettings.chat(activity),referenceWidth()-22,y);ui.live.draw(canvas,id,r,value,"",extra->{font();paint.setColor(color);extra.drawText(ui.live.text(id,value),x,y,paint);});}
  void button(Canvas canvas,String id,float x,float y,float w,float h,boolean active){hud.source.button(canvas,"chat-sekme",id,new RectF(x,y,x+w,y+h),active);}
  void resizeIcon(Canvas canvas,float left){hud.source.draw(canvas,"chat-boyutlandir"+(resizing?"-basili":""),new RectF(left,3,left+23,26));}
  float gmWidth(){return UiTextSettings.chat(activity)*4f;}
  int lineHeight(){return UiTextSettings.chat(activity)+2;}
  /**
   * 56 units go to the tab row and the compose row; at least one line is always shown.
   */
  int visibleLines(){return Math.max(1,(referenceHeight()-56)/lineHeight());}
  /**
   * scroll counts wrapped lines back from the newest, so 0 shows the latest lines.
   */
  int maxScroll(){return Math.max(0,wrapped.size()-visibleLines());}
  float trackTop(){return track().top;} float trackBottom(){return track().bottom;}
  float thumbHeight(){float h=trackBottom()-trackTop();return Math.min(h,Math.max(20,visibleLines()*h/Math.max(1,wrapped.size())));}
  /**
   * scroll 0 puts the thumb at the bottom of the track, and maxScroll puts it at the top.
   */
  float thumbTop(){float top=trackTop();return top+(maxScroll()==0?0:(1-(float)scroll/maxScroll())*(trackBottom()-trackTop()-thumbHeight()));}
  void wrap(){
    int width=referenceWidth();
    // Re-wraps only when the log revision, tab, width or font size has changed.
    if(revision==hud.combat.log.revision&&wrappedTab==tab&&wrappedWidth==width&&wrappedFont==UiTextSettings.chat(activity))return;
    int previous=wrapped.size();
    // Geçmişe kaydırılmışken yeni satır gelirse görünen sayfa yerinde kalsın.
    boolean sameView=revision!=hud.combat.log.revision&&wrappedTab==tab&&wrappedWidth==width;
    revision=hud.combat.log.revision;wrappedTab=tab;wrappedWidth=width;wrappedFont=UiTextSettings.chat(activity);wrapped.clear();font();
    for(GameLog.Line line:hud.combat.log.view(tab)){
      String rest=line.text;boolean first=true;
      while(!rest.isEmpty()){
        boolean gm=line.gm&&first;
        float iconWidth=gm?gmWidth()+4:0;
        // 30 units are kept for the margin and scrollbar, plus room for the GM icon; at least one
        // character is taken so the loop always advances.
        int count=Math.max(1,paint.breakText(rest,true,width-30-iconWidth,null));
        // Only the first segment of a GM line carries the icon flag.
        wrapped.add(new GameLog.Line(line.channel,rest.substring(0,count),line.color,gm));rest=rest.substring(count);first=false;
      }
    }
    // When new lines arrive while the tab and width are unchanged, scroll grows by the number of
    // added lines: at scroll 5, three new lines give 8, so the same lines stay on screen.
    if(sameView&&this.scroll>0)this.scroll+=Math.max(0,wrapped.size()-previous); this.scroll=Math.min(this.scroll,maxScroll());
  }

  /**
   * The five tabs split the width minus 70 equally: a width of 450 gives 76 units each, with 2
   * units between tabs.
   */
  RectF tabRect(int index){float w=(referenceWidth()-70)/5f;float x=6+index*w;return new RectF(x,5,x+w-2,25);} RectF track(){return ui.rect("track",new RectF(referenceWidth()-17,44,referenceWidth()-6,referenceHeight()-44));}

  @Override public void onDraw(Canvas canvas){
    // Everything below draws in reference units; the canvas scale maps them to pixels.
    canvas.save();canvas.scale(scale,scaleY);
    int width=referenceWidth(),height=referenceHeight();
    if(!expanded){ui.button(canvas,"collapsed",info?"Info":"Chat",new RectF(0,0,SMALL_WIDTH,SMALL_HEIGHT),false);ui.extras(canvas);drawBarAbove(canvas);canvas.restore();return;}
    ui.image(canvas,"frame",new RectF(0,0,width,height),extra->{paint.setStyle(Paint.Style.FILL);paint.setColor(0x78000000);extra.drawRect(0,0,width,height,paint);});
    ui.image(canvas,"separator",new RectF(7,27,width-7,29),extra->hud.source.draw(extra,"chat-baslik-ayirici",new RectF(7,27,width-7,29)));
    if(!info)for(int i=0;i<TABS.length;i++)ui.button(canvas,"tab-"+i,TABS[i].toUpperCase(Locale.ROOT),tabRect(i),tab==i);
    ui.image(canvas,"resize",new RectF(width-28,3,width-5,26),extra->resizeIcon(extra,width-28));
    // The newest visible line is at index end - 1, so scroll 0 shows the last visibleLines()
    // entries.
    wrap();scroll=Math.min(scroll,maxScroll());int end=wrapped.size()-scroll,start=Math.max(0,end-visibleLines());
    canvas.save();canvas.clipRect(ui.rect("body",new RectF(3,26,width-22,height-26)));
    boolean animatedGm=false;
    // Rows are placed from the bottom up, with the newest line's baseline at height - 29.
    for(int index=start;index<end;index++){GameLog.Line line=wrapped.get(index);float row=height-29-(end-1-index)*lineHeight();float x=6;
      // The frame index advances 5 times per unit of WorldCombat.time() and wraps over the four
      // frames; a 56x14 source area is drawn into the icon rectangle.
      if(line.gm){Bitmap icon=gmIcons[(int)(WorldCombat.time()*5)%4];if(icon!=null){RectF iconRect=new RectF(x,row-UiTextSettings.chat(activity)+1,x+gmWidth(),row+1);ui.image(canvas,"gm-icon",iconRect,extra->{paint.setColor(0xffffffff);extra.drawBitmap(icon,new Rect(0,0,56,14),iconRect,paint);});}x+=gmWidth()+4;animatedGm=true;}
      text(canvas,"line",line.text,x,row,line.color!=0?line.color:color(line.channel));}
    canvas.restore();
    // While a GM line is visible, the panel repaints every 200 ms to animate the icon.
    if(animatedGm&&window.isShowing())postInvalidateDelayed(200);
    ui.image(canvas,"track",new RectF(width-17,44,width-6,height-44),extra->hud.source.nine(extra,"scroll-ray",new RectF(width-17,44,width-6,height-44),3,3,3,3,2));RectF thumb=new RectF(track().left,thumbTop(),track().right,thumbTop()+thumbHeight());ui.image(canvas,"thumb",thumb,extra->hud.source.draw(extra,"scroll-tutamac",thumb));
    ui.image(canvas,"up",new RectF(width-20,30,width-4,44),extra->hud.source.draw(extra,"scroll-yukari"+(scrollArrow==1?"-basili":""),new RectF(width-20,30,width-4,44)));
    ui.image(canvas,"down",new RectF(width-20,height-44,width-4,height-30),extra->hud.source.draw(extra,"scroll-asagi"+(scrollArrow==-1?"-basili":""),new RectF(width-20,height-44,width-4,height-30)));
    if(!info){
      ui.image(canvas,"compose",new RectF(5,height-26,width-71,height-5),extra->hud.source.nine(extra,"chat-mesaj-alani",new RectF(5,height-26,width-71,height-5),10,9,10,9,4));text(canvas,"placeholder","Enter text...",10,height-11,0xffc3c4b7);
    } else ui.button(canvas,"information","Information",new RectF(5,height-26,width-71,height-5),false);
    // While scrolled back, the button label changes and a tap returns to the newest lines instead
    // of collapsing the panel.
    ui.live.draw(canvas,"hide",new RectF(width-67,height-26,width-5,height-5),scroll>0?"\u2193 Son":"Gizle","",extra->hud.source.button(extra,"chat-gizle",ui.live.text("hide",scroll>0?"\u2193 Son":"Gizle"),new RectF(width-67,height-26,width-5,height-5),false));
    ui.extras(canvas); drawBarAbove(canvas); canvas.restore();
  }
  /**
   * screenTop is the panel's top in screen reference units; drawBarAbove shifts the canvas by it
   * so hud draws the bar at its screen position, clipped to this view.
   */
  float screenTop(){return screenHeight-referenceGap()-referenceHeight();} void drawBarAbove(Canvas canvas){if(hud.panelWidth<=0)return;int save=canvas.save();canvas.translate(-referenceX(),-screenTop());hud.draw(canvas,(int)screenHeight,true);barDrag.draw(canvas);canvas.restoreToCount(save);}
  /**
   * Converts panel coordinates to screen reference coordinates so they match hud.layout.
   */
  boolean touchBar(MotionEvent event,float px,float py){int action=event.getActionMasked();float x=px+referenceX(),y=py+screenTop();
    // A gesture is claimed only when ACTION_DOWN hits a bar command; otherwise the touch falls
    // through to the panel.
    if(action==MotionEvent.ACTION_DOWN){barGesture=false;barDrag.cancel();barCommand=hud.panelWidth>0?hud.layout.hit(x,y,screenHeight,hud.panelWidth):0;if(barCommand==0)return false;barGesture=true;barCancelled=false;barShift=hud.panelWidth;barDownX=x;barDownY=y;hud.drawHeight=(int)screenHeight;}
    // A change in hud.panelWidth, a cancel, or a second finger drops the press and any drag.
    if(!barGesture)return false;hud.overlayPress(event,x,y,screenHeight);if(hud.panelWidth!=barShift||action==MotionEvent.ACTION_CANCEL||action==MotionEvent.ACTION_POINTER_DOWN){barCancelled=true;hud.overlayPressed=0;barDrag.cancel();}
    // Commands 10 through 25 go to the drag helper; others fire on ACTION_UP only if the finger
    // moved 12 units or less and still hits the same command.
    if(!barCancelled){if(barCommand>=10&&barCommand<26)barDrag.touch(event,x,y,screenHeight);else{if(Math.abs(x-barDownX)+Math.abs(y-barDownY)>12)barCancelled=true;if(action==MotionEvent.ACTION_UP&&!barCancelled)if(hud.layout.hit(x,y,screenHeight,hud.panelWidth)==barCommand)NativeWorld.uiCommand(barCommand);}}
    if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL){barGesture=false;barDrag.cancel();}invalidate();return true;}
  /**
   * Clears the bar press so the overlay does not stay pressed after the view goes away.
   */
  @Override protected void onDetachedFromWindow(){hud.overlayPressed=0;barGesture=false;barDrag.cancel();super.onDetachedFromWindow();}

  /**
   * Maps the thumb top back to scroll, inverted: with a track of 100 and a thumb of 20, range is
   * 80, and a thumb at the track top gives maxScroll.
   */
  void dragScroll(float y){float range=trackBottom()-trackTop()-thumbHeight();scroll=range<=0?0:Math.max(0,Math.min(maxScroll(),Math.round((1-(y-trackTop()-thumbGrab)/range)*maxScroll())));invalidate();}
  /**
   * Any move or resize is undone from the ACTION_DOWN snapshot; aborted makes later events of the
   * gesture do nothing.
   */
  void cancelGesture(){if(resizing||movingPanel){panelWidth=startWidth;panelHeight=startHeight;panelX=startX;bottomGap=startGap;docked=startDocked;refreshPair();}scroll=savedScroll;aborted=true;movingPanel=false;moveCandidate=false;scrollDragging=false;resizeCandidate=false;resizing=false;invalidate();}
  /**
   * Moving an info panel undocks it; if a chat panel with a docked partner is moved, the partner's
   * height is kept on screen; a gap within 18 units of the bar snaps to SNAPPED.
   */
  void movePanel(MotionEvent event){if(info)docked=false;panelX=Math.max(0,Math.min(startX+(event.getRawX()-rawX)/scale,1020-startWidth-reserve()));float minimum=!info&&partner()!=null&&partner().docked?Math.max(startHeight,partner().referenceHeight()):startHeight;bottomGap=Math.max(barGap(),Math.min((startGap<0?barGap():startGap)-(event.getRawY()-rawY)/scaleY,screenHeight-minimum-8));if(bottomGap-barGap()<=SNAP_DISTANCE)bottomGap=SNAPPED;movingPanel=true;refreshPair();}
  /**
   * The info panel docks again when its corner is within 28 units of the chat panel's right edge
   * and both fit in 1020.
   */
  void snap(){if(!info||partner()==null)return;ChatPanel other=partner();if(Math.hypot(referenceX()-other.referenceX()-other.referenceWidth(),referenceGap()-other.referenceGap())<=28&&other.referenceX()+other.referenceWidth()+desiredWidth()<=1020){docked=true;refresh();}}
  /**
   * Dragging right widens the panel and dragging up makes it taller, since dy is negative; the
   * width is capped by 600 and by the room left of the reserve.
   */
  void resize(MotionEvent event){float dx=(event.getRawX()-rawX)/scale,dy=(event.getRawY()-rawY)/scaleY;panelWidth=Math.max(minWidth(),Math.min(startWidth+dx,Math.min(600,1020-startX-reserve())));panelHeight=Math.max(minHeight(),Math.min(startHeight-dy,screenHeight-(startGap<0?barGap():startGap)-8));resizing=true;refreshPair();}

  @Override public boolean onTouchEvent(MotionEvent event){
    // The hotbar drawn above the panel gets the first chance at every event.
    float x=event.getX()/scale,y=event.getY()/scaleY;if(touchBar(event,x,y))return true;
    // ACTION_DOWN records the start state; startGap is SNAPPED only for an undocked panel already
    // following the bar, so a move keeps following it.
    switch(event.getActionMasked()){case MotionEvent.ACTION_DOWN:
      downX=x;downY=y;rawX=event.getRawX();rawY=event.getRawY();downTime=event.getEventTime();startWidth=referenceWidth();startHeight=referenceHeight();startX=referenceX();startGap=info&&docked&&partner()!=null||bottomGap>=0?referenceGap():SNAPPED;startDocked=docked;savedScroll=scroll;movingPanel=false;resizing=false;aborted=false;moved=false;
      // Hit zones are ordered arrows, move handle, resize handle, track; an arrow press consumes
      // the gesture until ACTION_UP.
      scrollArrow=!expanded?0:ui.hit("up",new RectF(referenceWidth()-22,30,referenceWidth(),44)).contains(x,y)?1:ui.hit("down",new RectF(referenceWidth()-22,referenceHeight()-44,referenceWidth(),referenceHeight()-30)).contains(x,y)?-1:0;moveCandidate=expanded&&ui.hit("move",new RectF(referenceWidth()-60,0,referenceWidth()-30,26)).contains(x,y);resizeCandidate=expanded&&ui.hit("resize",new RectF(referenceWidth()-28,0,referenceWidth(),26)).contains(x,y);scrollDragging=expanded&&ui.hit("track",new RectF(referenceWidth()-22,44,referenceWidth(),referenceHeight()-44)).contains(x,y);if(scrollArrow!=0)return true;
      // Grabbing the thumb keeps the finger's offset; a press elsewhere on the track centres the
      // thumb under the finger.
      if(scrollDragging){wrap();thumbGrab=y>=thumbTop()&&y<=thumbTop()+thumbHeight()?y-thumbTop():thumbHeight()/2;dragScroll(y);}return true;
    // Move and resize need both a hold of 250 ms and more than 8 units of travel; a drag over the
    // body scrolls one line per lineHeight; a tap changes tab, expands, hides or composes, and
    // extraHit codes 1 to 5 stand for the tabs.
    case MotionEvent.ACTION_MOVE:if(aborted||scrollArrow!=0)return true;if(Math.abs(event.getRawX()-rawX)/scale+Math.abs(event.getRawY()-rawY)/scaleY>8)moved=true;if(moveCandidate){if(event.getEventTime()-downTime>=250&&moved)movePanel(event);return true;}if(resizeCandidate){if(event.getEventTime()-downTime>=250&&moved)resize(event);return true;}if(scrollDragging){dragScroll(y);return true;}if(moved&&expanded&&downY>=26&&downY<referenceHeight()-25){scroll=Math.max(0,Math.min(maxScroll(),savedScroll+Math.round((y-downY)/lineHeight())));invalidate();}return true;case MotionEvent.ACTION_UP:if(aborted)return true;if(scrollArrow!=0){if(Math.abs(x-downX)+Math.abs(y-downY)<12){wrap();scroll=Math.max(0,Math.min(maxScroll(),scroll+scrollArrow));}scrollArrow=0;invalidate();return true;}if(moveCandidate){if(moved&&event.getEventTime()-downTime>=250)movePanel(event);if(movingPanel){snap();save();}moveCandidate=false;movingPanel=false;invalidate();return true;}if(resizeCandidate){if(moved&&event.getEventTime()-downTime>=250)resize(event);if(resizing)save();resizeCandidate=false;resizing=false;invalidate();return true;}if(scrollDragging){dragScroll(y);scrollDragging=false;return true;}if(moved)return true;if(!expanded){if(ui.hit("collapsed",new RectF(0,0,SMALL_WIDTH,SMALL_HEIGHT)).contains(x,y)){expanded=true;save();refreshPair();}return true;}boolean changedTab=false;int extra=ui.live.extraHit(x,y);if(!info)for(int i=0;i<TABS.length;i++){RectF tabRect=tabRect(i);tabRect.top=0;tabRect.bottom=24;tabRect.right+=2;if(ui.hit("tab-"+i,tabRect).contains(x,y)||extra==i+1){tab=i;scroll=0;changedTab=true;invalidate();break;}}
      // extraHit code 7 acts as the hide button and code 6 as the compose field.
      if(!changedTab){if(ui.hit("hide",new RectF(referenceWidth()-68,referenceHeight()-26,referenceWidth(),referenceHeight())).contains(x,y)||extra==7){if(scroll>0){scroll=0;invalidate();}else{expanded=false;save();refreshPair();}}else if(!info&&(ui.hit("compose",new RectF(0,referenceHeight()-26,referenceWidth()-68,referenceHeight())).contains(x,y)||extra==6))compose();}
      // A second finger cancels the same way as ACTION_CANCEL.
      performClick();return true;case MotionEvent.ACTION_CANCEL:case MotionEvent.ACTION_POINTER_DOWN:cancelGesture();return true;}return true;
  }

  @Override public boolean performClick(){super.performClick();return true;}
  /**
   * Clearing hud.key forces the next refresh to reposition; writing version 5 stops the
   * constructor's conversions from running again.
   */
  void save(){hud.key="";layoutPrefs.edit().putBoolean("expanded",expanded).putFloat("width",panelWidth).putFloat("height",panelHeight).putFloat("x",panelX).putFloat("bottom",bottomGap).putInt("layout-version",5).putBoolean("docked",docked).apply();}

  void compose(){
    // Only one composer exists at a time; the dismiss listener clears the field again.
    if(info||composer!=null)return;LinearLayout body=new LinearLayout(activity);body.setOrientation(LinearLayout.VERTICAL);int pad=Math.round(getResources().getDisplayMetrics().density*12);body.setPadding(pad,pad,pad,pad);
    // The spinner starts on the current tab when it is one of tabs 1 to 3; otherwise it starts on
    // the first entry.
    Spinner spinner=new Spinner(activity);spinner.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,new String[]{"All Chat","Shout","Party","Clan"}));spinner.setSelection(tab>=1&&tab<=3?tab:0);body.addView(spinner);
    EditText input=new EditText(activity);input.setSingleLine(true);input.setHint("Mesaj (en fazla 128, GM duyurusu 255 karakter)");input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});body.addView(input);
    composer=new AlertDialog.Builder(activity).setTitle("Sohbet").setView(body).setNegativeButton("Vazgeç",null).setPositiveButton("Gönder",null).create();
    // The composer's window keeps the game visible by not dimming behind it.
    composer.setOnDismissListener(dialog->composer=null);composer.show();new SocialNativeDialog(composer,UiStudio.nationId("current-social-chat-compose",hud.combat.state.nation)).put("channel",spinner).put("input",input).apply();composer.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    // The positive button gets its own listener so that empty input keeps the dialog open; the
    // spinner position picks a channel from the array, so position 2 sends on channel 3.
    composer.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view->{String message=input.getText().toString();if(message.trim().isEmpty()){input.setError("Mesaj yaz");return;}if(movieCommand(message)){composer.dismiss();return;}send.run(new int[]{1,5,3,6}[spinner.getSelectedItemPosition()],message);composer.dismiss();});input.requestFocus();composer.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);}

  /**
   * Both spellings of the command are accepted after trimming and lowercasing; when the command
   * matches, the text is never sent, even if it is refused.
   */
  boolean movieCommand(String text){
    String command=text.trim().toLowerCase(Locale.ROOT);
    if(!command.equals("/moviemode")&&!command.equals("/movemode"))return false;
    // Only authority 0 may toggle the mode; other users get a toast.
    if(hud.combat.state.authority!=0){Toast.makeText(activity,"Bu komut yalnız GM içindir",Toast.LENGTH_SHORT).show();return true;}
    movieMode=!movieMode;NativeWorld.movieMode(movieMode);
    Toast.makeText(activity,movieMode?"Movie mode açık: sınırsız uzaklaşma, karakter gizli":"Movie mode kapalı",Toast.LENGTH_SHORT).show();return true;
  }
  /**
   * Sets closed first so a later refresh does nothing, then frees the icons and closes the dialog
   * and popup.
   */
  void dispose(){closed=true;for(Bitmap icon:gmIcons)if(icon!=null)icon.recycle();if(composer!=null)composer.dismiss();window.dismiss();}
}
