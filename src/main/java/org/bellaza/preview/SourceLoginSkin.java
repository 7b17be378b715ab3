/*
 * Builds login-screen drawables and message-box painting from a JSON layout loaded through
 * PatchAssets, using textures fetched from ClassicSkin. Each instance parses one JSON document
 * when it is built and keeps it in controls. Piece, message and messageText look up named entries
 * there, turn normalized uv fractions into pixel rectangles on the texture, and draw them. button
 * picks by name: "remember" gets a vector-drawn RememberToggle, and any other name gets a
 * JSON-backed Piece, whose constructor fails if that name has no entry. characterPanel does not
 * use the JSON; it tiles a crop of one skin image.
 */
package org.bellaza.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SourceLoginSkin {
    final JSONObject controls;
    final ClassicSkin skin;
    /**
     * Reads the whole login-controls asset into memory and parses it as UTF-8 JSON. Any I/O,
     * missing-asset or parse failure becomes an IllegalStateException, so an instance never exists
     * without controls.
     */
    SourceLoginSkin(ClassicSkin s) {
        skin=s;
        try(InputStream input=PatchAssets.open(s.context,"live/login-controls.json")){
            ByteArrayOutputStream output=new ByteArrayOutputStream(); byte[] b=new byte[4096]; int n;
            while((n=input.read(b))!=-1) output.write(b,0,n);
            controls=new JSONObject(output.toString("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException("Login control assets missing",e);
        }
    }
    /**
     * Loads the same way as the default constructor, but from a path the caller chooses, and fails
     * with its own message.
     */
    SourceLoginSkin(ClassicSkin s,String path) {
        skin=s;
        try(InputStream input=PatchAssets.open(s.context,path)){
            ByteArrayOutputStream output=new ByteArrayOutputStream(); byte[] b=new byte[4096]; int n;
            while((n=input.read(b))!=-1) output.write(b,0,n);
            controls=new JSONObject(output.toString("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException("Character controls missing",e);
        }
    }

    Drawable characterPanel() {
            // Crops a fixed 54x52 region of the image, and Bitmap.createBitmap throws if that
            // region lies outside the image. The tile is made once here and reused by every draw.
            final Bitmap tile=Bitmap.createBitmap(skin.image("character-source-ui_ka_charcreate02.png"),451,70,54,52);
            final Paint p=new Paint(Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG);
            final BitmapShader s=new BitmapShader(tile,Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
            // Fills the bounds with the repeating tile, then clears the shader so two frame
            // strokes draw in flat colours: a 2px line inset by 1 and a 1px line inset by 4. The
            // paint is shared between these steps, so the shader has to be set again at the start
            // of each draw.
            return new Drawable(){int alpha=255; @Override public void draw(Canvas c){Rect r=getBounds();p.setShader(s);p.setStyle(Paint.Style.FILL);p.setAlpha(alpha);c.drawRect(r,p);p.setShader(null);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(2f);p.setColor(0xff9c947f);p.setAlpha(alpha);c.drawRect(r.left+1,r.top+1,r.right-1,r.bottom-1,p);p.setStrokeWidth(1f);p.setColor(0xff332f29);p.setAlpha(alpha);c.drawRect(r.left+4,r.top+4,r.right-4,r.bottom-4,p);} @Override public void setAlpha(int a){alpha=a;p.setAlpha(a);invalidateSelf();} @Override public void setColorFilter(ColorFilter f){p.setColorFilter(f);invalidateSelf();} @Override public int getOpacity(){return PixelFormat.OPAQUE;}};
    }

    Drawable button(String name, float scale){
        return "remember".equals(name)?new RememberToggle(scale):new Piece(name,scale);
    }

    /**
     * Draws every image listed under message.images in array order, so later entries paint over
     * earlier ones. The centred text is drawn last, on top.
     */
    void message(Canvas c,String text){
        try{
            JSONObject obj=controls.getJSONObject("message");Paint p=new Paint(Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG);
            JSONArray items=obj.getJSONArray("images");
            for(int i=0;i<items.length();i++){
                JSONObject item=items.getJSONObject(i);
                JSONObject r=item.getJSONObject("region");
                JSONArray uv=item.getJSONArray("uv");
                Bitmap b=skin.image(item.getString("texture"));
                if(b==null) throw new IllegalStateException("Message texture missing");
                // uv holds left, top, right and bottom as fractions of the texture size. On a
                // 256-pixel-wide texture, a u of 0.25 becomes pixel 64.
                Rect source=new Rect((int)Math.round(uv.getDouble(0)*b.getWidth()),(int)Math.round(uv.getDouble(1)*b.getHeight()),(int)Math.round(uv.getDouble(2)*b.getWidth()),(int)Math.round(uv.getDouble(3)*b.getHeight()));
                c.drawBitmap(b,source,new RectF(r.getInt("left"),r.getInt("top"),r.getInt("right"),r.getInt("bottom")),p);
            }
            messageText(c,text);
        }catch(JSONException e){throw new IllegalStateException("Source message box layout missing",e);}
    }

    void messageText(Canvas c,String text){
        try{
            JSONObject obj=controls.getJSONObject("message");
            Paint p=new Paint(Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG);
            JSONObject b=obj.getJSONObject("body");
            JSONObject r=b.getJSONObject("region");
            p.setTypeface(Typeface.create("sans-serif",Typeface.BOLD));
            p.setTextSize(b.getInt("fontHeight"));
            Paint.FontMetrics m=p.getFontMetrics();
            // Centres the text horizontally in the region using its measured width.
            float x=(r.getInt("left")+r.getInt("right")-p.measureText(text))/2f;
            // Places the baseline so the glyph box is centred vertically. Ascent is negative, so
            // for a region 0..40 with ascent -14 and descent 4, y = (40+14-4)/2 = 25.
            float y=(r.getInt("top")+r.getInt("bottom")-m.ascent-m.descent)/2f;
            // The black 2px stroke is drawn first and the fill goes over it, which leaves an
            // outline around the coloured text.
            p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(2f);p.setColor(Color.BLACK);
            c.drawText(text,x,y,p);
            // The colour is read as a long so that an ARGB value written as an unsigned number
            // above Integer.MAX_VALUE still parses. The cast keeps its low 32 bits.
            p.setStyle(Paint.Style.FILL);p.setColor((int)b.getLong("color"));
            c.drawText(text,x,y,p);
        }catch(JSONException e){throw new IllegalStateException("Source message text missing",e);}
    }

    final class Piece extends Drawable {
        /**
         * alpha is kept separate from the paint because draw recomputes the paint alpha every time
         * from the enabled state.
         */
        final JSONArray states; final Paint p=new Paint(Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG); int alpha=255; final int width,height;
        /**
         * The intrinsic size is the JSON region size times scale, rounded. Any missing key fails
         * with the control name as the exception message.
         */
        Piece(String n,float scale){try{JSONObject item=controls.getJSONObject(n);states=item.getJSONArray("states");width=Math.round(item.getJSONObject("region").getInt("width")*scale);height=Math.round(item.getJSONObject("region").getInt("height")*scale);}catch(Exception e){throw new IllegalArgumentException(n,e);}}
        @Override public int getIntrinsicWidth(){return width;} @Override public int getIntrinsicHeight(){return height;}
        /**
         * Every state change triggers a redraw, so the pressed and selected textures swap at once.
         */
        @Override public boolean isStateful(){return true;} @Override protected boolean onStateChange(int[] s){invalidateSelf();return true;}
        // State entries: 0 normal, 1 pressed, 2 selected; disabled pieces draw at half alpha
        @Override public void draw(Canvas c){boolean press=false,select=false,enable=false;for(int s:getState()){press|=s==android.R.attr.state_pressed;select|=s==android.R.attr.state_selected||s==android.R.attr.state_activated||s==android.R.attr.state_checked;enable|=s==android.R.attr.state_enabled;}try{JSONObject state=states.getJSONObject(press?1:select?2:0);JSONArray u=state.getJSONArray("uv");Bitmap b=skin.image(state.getString("texture"));if(b==null)return;Rect src=new Rect((int)Math.round(u.getDouble(0)*b.getWidth()),(int)Math.round(u.getDouble(1)*b.getHeight()),(int)Math.round(u.getDouble(2)*b.getWidth()),(int)Math.round(u.getDouble(3)*b.getHeight()));p.setAlpha(enable?alpha:alpha/2);c.drawBitmap(b,src,getBounds(),p);}catch(JSONException e){throw new IllegalStateException(e);}}
        @Override public void setAlpha(int a){alpha=a;invalidateSelf();} @Override public void setColorFilter(ColorFilter f){p.setColorFilter(f);} @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
    }

    static final class RememberToggle extends Drawable {
        final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); final int size; int alpha=255;
        /**
         * The box is 18 units at scale 1, so scale 1.5 gives 27. At least 1 pixel is kept for very
         * small scales.
         */
        RememberToggle(float scale){size=Math.max(1,Math.round(18*scale));}
        @Override public int getIntrinsicWidth(){return size;} @Override public int getIntrinsicHeight(){return size;}
        @Override public boolean isStateful(){return true;} @Override protected boolean onStateChange(int[] s){invalidateSelf();return true;}
        /**
         * Every colour goes through here so the enabled halving is applied after setColor, which
         * would otherwise overwrite the paint alpha.
         */
        void color(int c,boolean enable){p.setColor(c);p.setAlpha(enable?alpha:alpha/2);}
        /**
         * Draws in a 20x20 unit space scaled to the bounds. Pressed or checked swaps the light and
         * dark bevel edges so the box looks sunken, and only checked adds the tick. save and
         * restoreToCount undo the translate and scale afterwards.
         */
        @Override public void draw(Canvas c){boolean checked=false,pressed=false,enable=false;for(int s:getState()){checked|=s==android.R.attr.state_checked;pressed|=s==android.R.attr.state_pressed;enable|=s==android.R.attr.state_enabled;}boolean on=checked||pressed;Rect b=getBounds();int save=c.save();c.translate(b.left,b.top);c.scale(b.width()/20f,b.height()/20f);p.setStyle(Paint.Style.FILL);color(0xff101010,enable);c.drawRect(0,0,20,20,p);color(on?0xff303030:0xff565656,enable);c.drawRect(1,1,19,19,p);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(2f);p.setStrokeCap(Paint.Cap.SQUARE);color(on?0xff151515:0xffb5b5b5,enable);c.drawLine(2,18,2,2,p);c.drawLine(2,2,18,2,p);color(on?0xff929292:0xff222222,enable);c.drawLine(18,2,18,18,p);c.drawLine(18,18,2,18,p);if(checked){color(0xfff8f8f8,enable);p.setStrokeWidth(2.4f);p.setStrokeCap(Paint.Cap.ROUND);p.setStrokeJoin(Paint.Join.ROUND);Path check=new Path();check.moveTo(5,10);check.lineTo(8.5f,13.5f);check.lineTo(15.5f,6f);c.drawPath(check,p);}c.restoreToCount(save);}
        /**
         * setAlpha only stores the value and redraws; color applies it to each fill and stroke
         * during draw.
         */
        @Override public void setAlpha(int a){alpha=a;invalidateSelf();} @Override public void setColorFilter(ColorFilter f){p.setColorFilter(f);invalidateSelf();} @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
    }
}
