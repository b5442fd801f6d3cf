/*
 * An ImageView that turns its picture by a further quarter turn on each rotateAndScale call,
 * scaling it so the turned image still fits its parent. The rotation field counts quarter turns
 * made so far, and its parity decides whether the scale grows from 1 to a ratio or shrinks from
 * that ratio back to 1. Both animations run with zero duration and fillAfter, so the transform
 * applies at once and persists. Setting a bitmap or drawable forces FIT_CENTER, while
 * setParentImageDrawable skips that.
 */
package info.jalnerex.tumblean.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import info.jalnerex.tumblean.helper.Logger;

public class RotatingImageView extends ImageView {
    private final static String logTag = IconTextView.class.getSimpleName();
	
	int rotation = 0;
	
	public RotatingImageView(Context context) {
		super(context);
	}
	
	public void rotateAndScale (int imageOrientation) {
		float min = 1;
		float max = 1;
	    
		AnimationSet s = new AnimationSet(true);
	
		// Both ratios are width over height. They need a drawable already set and a parent that
		// has been laid out, because a zero height gives an infinite or NaN float.
		float imageSizeRatio = (float)this.getDrawable().getBounds().width()/(float)this.getDrawable().getBounds().height();
		float viewSizeRatio = (float)((View)this.getParent()).getWidth()/(float)((View)this.getParent()).getHeight();
		
		if (imageOrientation == Configuration.ORIENTATION_PORTRAIT) {
			Logger.debug(this.logTag, "It's portrait");
			// Example: a portrait parent of 1080x1920 has ratio 0.5625, and a 1600x1200 image has
			// ratio 1.333. On an even turn max becomes 1.333 and the image grows, while on the
			// next, odd turn min becomes 1.333 and it shrinks back to 1.
			if(viewSizeRatio < imageSizeRatio) {
				Logger.debug(this.logTag, "It's wider");
				if(rotation % 2 == 0) {
					max = imageSizeRatio;
				} else {
					min = imageSizeRatio;
				}
			} else {
				Logger.debug(this.logTag, "It's thinner");
				if(rotation % 2 == 0) {
					max = viewSizeRatio;
				} else {
					min = viewSizeRatio;
				}
			}
		} else {
			Logger.debug(this.logTag, "It's landscape");
			if(viewSizeRatio < imageSizeRatio) {
				Logger.debug(this.logTag, "It's wider");
				if(rotation % 2 == 0) {
					max = 1/viewSizeRatio;
				} else {
					min = 1/viewSizeRatio;
				}
			} else {
				Logger.debug(this.logTag, "It's thinner");
				if(rotation % 2 == 0) {
					max = 1/imageSizeRatio;
				} else {
					min = 1/imageSizeRatio;
				}
			}
		}
		
		// Scaling pivots on the view's centre, so the image stays centred while it grows or
		// shrinks.
		ScaleAnimation scaleA = new ScaleAnimation(min, max, min, max,
				Animation.RELATIVE_TO_SELF, 0.5f, 
				Animation.RELATIVE_TO_SELF, 0.5f);
		
		s.addAnimation(scaleA);
		RotateAnimation a;
		// The angle runs from the current quarter turn to the next one, for example 90 to 180 on
		// the second call. The counter is incremented only after both angles are built.
		a = new RotateAnimation(rotation * 90,(rotation + 1) * 90,
				Animation.RELATIVE_TO_SELF, 0.5f, 
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotation += 1;
		s.addAnimation(a);
		s.setDuration(0);
		s.setFillAfter(true);
		this.startAnimation(s);
	}

	@Override 
	public void setImageBitmap(Bitmap bm) { 
		super.setImageBitmap(bm); 
		super.setScaleType(ImageView.ScaleType.FIT_CENTER);
	} 

	@Override 
	public void setImageDrawable(Drawable drawable) { 
		super.setImageDrawable(drawable); 
		super.setScaleType(ImageView.ScaleType.FIT_CENTER);
	} 

	/**
	 * Sets the drawable without forcing FIT_CENTER, so the current scale type is kept.
	 */
	protected void setParentImageDrawable(Drawable drawable) { 
		super.setImageDrawable(drawable); 
	} 
}
