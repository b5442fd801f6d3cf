/*
 * Fills the bitmap into the paint through a BitmapShader. onBoundsChange scales the shader so the
 * bitmap stretches to the bounds without keeping its aspect ratio, and draw paints a rounded
 * rectangle over those bounds.
 */
package info.jalnerex.tumblean.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A bitmap drawn with rounded corners, scaled to fill the bounds.
 */
public class RoundedDrawable extends Drawable {

	private final Bitmap bitmap;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final BitmapShader shader;
	/**
	 * Starts at 0, which gives square corners until setCornerRadius is called.
	 */
	private float cornerRadius;

	private RoundedDrawable(Bitmap bitmap) {
		this.bitmap = bitmap;
		shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		paint.setShader(shader);
	}

	public static RoundedDrawable fromBitmap(Bitmap bitmap) {
		return new RoundedDrawable(bitmap);
	}

	public void setCornerRadius(float radius) {
		cornerRadius = radius;
		invalidateSelf();
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		Matrix matrix = new Matrix();
		// Scales each axis on its own; for example, a 100x50 bitmap in 200x200 bounds scales by 2
		// across and 4 down.
		matrix.setScale((float) bounds.width() / bitmap.getWidth(), (float) bounds.height() / bitmap.getHeight());
		// Applied after the scale, so the offset is in bounds pixels and not in bitmap pixels.
		matrix.postTranslate(bounds.left, bounds.top);
		shader.setLocalMatrix(matrix);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawRoundRect(new RectF(getBounds()), cornerRadius, cornerRadius, paint);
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
		// Always translucent, because the rounded corners leave transparent pixels.
		return PixelFormat.TRANSLUCENT;
	}
}
