/*
 * Stand-in for the icon-drawable library's drawable: nothing serves the library, so each icon is
 * drawn as one plain solid shape (picture: square, music: circle, play: triangle, remove: bar) in
 * the set colour.
 */
package com.a.a.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class a_2 extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;
    private com.a.a.a.a.a icon = com.a.a.a.a.a.PICTURE;

    public a_2(Context context) {
        size = (int) (48 * context.getResources().getDisplayMetrics().density);
    }

    public void a(com.a.a.a.a.a icon) {
        this.icon = icon;
        invalidateSelf();
    }

    public void a(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        int side = Math.min(b.width(), b.height()) / 2;
        float cx = b.exactCenterX();
        float cy = b.exactCenterY();
        switch (icon) {
            case MUSIC:
                canvas.drawCircle(cx, cy, side / 2f, paint);
                break;
            case PLAY_CIRCLE:
                Path path = new Path();
                path.moveTo(cx - side / 2f, cy - side / 2f);
                path.lineTo(cx + side / 2f, cy);
                path.lineTo(cx - side / 2f, cy + side / 2f);
                path.close();
                canvas.drawPath(path, paint);
                break;
            case REMOVE:
                canvas.drawRect(cx - side / 2f, cy - side / 8f, cx + side / 2f, cy + side / 8f, paint);
                break;
            default:
                canvas.drawRect(cx - side / 2f, cy - side / 2f, cx + side / 2f, cy + side / 2f, paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
