/*
 * Draws an hourglass inside an image view. The constructor builds the fixed glass outlines and the
 * falling-sand stream in a small unit coordinate space. drawSandClock rebuilds the upper and lower
 * sand triangles for a given fill ratio and requests a redraw. onDraw scales everything by the
 * static FullscreenClocks.SandClockSize, so all paths stay in those units.
 */
package com.midefen.apps.nightclock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SandClock extends AppCompatImageView {

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        canvas.translate(0,2.f);
        // Paths span about 2 units wide and 2*sqrt3 (about 3.46) tall, so this factor alone sets
        // the on-screen size.
        canvas.scale(FullscreenClocks.SandClockSize,FullscreenClocks.SandClockSize);
        canvas.drawPath(GlassExt,MyPaintGlass);
        canvas.drawPath(GlassUp,MyPaintGlass);
        canvas.drawPath(GlassDown,MyPaintGlass);
        canvas.drawRect(SandJet,MyPaintSand);
        canvas.drawPath(SandUp,MyPaintSand);
        canvas.drawPath(SandDown,MyPaintSand);
    }
    Paint MyPaintGlass = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint MyPaintSand = new Paint(Paint.ANTI_ALIAS_FLAG);
    RectF SandJet;
    Path GlassExt = new Path(), GlassUp = new Path(), GlassDown = new Path(), SandDown = new Path(), SandUp = new Path();
    final float glassInset=0.08f, sqrt3=1.732f, sandScale=0.86144f;
    float sandUpWidth, sandDownWidth, sandUpTop;

    public SandClock(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Initialize Paint objects
        MyPaintGlass.setColor(Color.WHITE);
        // Stroke width is in path units, so the canvas scale in onDraw enlarges it as well.
        MyPaintGlass.setStrokeWidth(0.008f);
        MyPaintGlass.setStyle(Paint.Style.STROKE);
        // Packs an opaque ARGB colour from red 231, green 171 and blue 121.
        MyPaintSand.setColor((255<<24)+(231<<16)+(171<<8)+(121));
        MyPaintSand.setStyle(Paint.Style.FILL);
        // One shared effect rounds the corners of both the sand and the glass paths.
        CornerPathEffect corEffect = new CornerPathEffect(0.15f);
        MyPaintSand.setPathEffect(corEffect);
        MyPaintGlass.setPathEffect(corEffect);
        GlassExt.moveTo(0, 0);
        GlassExt.lineTo(2, 0);
        GlassExt.lineTo(1+ glassInset,1.59344f);
        GlassExt.lineTo(1+glassInset,1.87056f);
        GlassExt.lineTo(2,2*sqrt3);
        GlassExt.lineTo(0,2*sqrt3);
        GlassExt.lineTo(1-glassInset,1.87056f);
        GlassExt.lineTo(1-glassInset,1.59344f);
        GlassExt.close();
        GlassUp.moveTo(0.13856f, glassInset);
        GlassUp.lineTo(1.86144f, glassInset);
        GlassUp.lineTo(1, 1.572f);
        GlassUp.close();
        GlassDown.moveTo(0.13856f, 3.384f);
        GlassDown.lineTo(1.86144f, 3.384f);
        GlassDown.lineTo(1, 1.812f);
        GlassDown.close();
        SandJet = new RectF(0.98f,1.412f,1.02f,3.384f);
        drawSandClock(0.f);
    }

    // Set once the ratio has reached 1; later calls then leave the sand clock unchanged.
    private boolean AlreadyOne = false;
    void drawSandClock(float ratio){
        if (AlreadyOne) return;
        if (ratio>1) {
            ratio=1;
            AlreadyOne = true;
        }
        SandUp.reset();
        SandDown.reset();
        if (ratio>0){
            // A triangle's area grows with the square of its half-width, so the square root keeps
            // the filled area proportional to ratio. For example, ratio 0.25 gives a half-width of
            // 0.5*0.86144 = 0.43072.
            sandDownWidth = (float) (Math.sqrt(ratio)*sandScale);
            SandDown.moveTo(1-sandDownWidth,3.384f);
            SandDown.lineTo(1+sandDownWidth,3.384f);
            // For ratio 0.25 the apex sits at sqrt3*(2-0.43072)-0.16, about 2.558, so the pile
            // rises as the ratio grows.
            SandDown.lineTo(1,sqrt3*(2-sandDownWidth)-2*glassInset);
            SandDown.close();
        }
        if (ratio<1) {
            sandUpWidth = (float) (Math.sqrt(1 - ratio) * sandScale);
            // The apex, sandUpTop + sandUpWidth*sqrt3, always equals sqrt3-0.16 = 1.572 at the
            // neck, so only the top edge drops as sand drains.
            sandUpTop = sqrt3 * (1- sandUpWidth) - 2*glassInset;
            SandUp.moveTo(1 - sandUpWidth, sandUpTop);
            SandUp.lineTo(1 + sandUpWidth, sandUpTop);
            SandUp.lineTo(1, sandUpTop + sandUpWidth*sqrt3);
            SandUp.close();
        } else {
            // Replaces the stream with a zero-size rectangle off the visible area, which hides it
            // once the top is empty.
            SandJet = new RectF(-5,-5,-5,-5);
        }
        // Schedules onDraw so the rebuilt paths appear.
        invalidate();
    }
}
