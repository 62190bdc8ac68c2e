/*
 * Image view that paints a shade overlay on top of its normal image: the constructor reads up to
 * five boolean drawing flags from the layout attributes into a Shader, each size change is
 * forwarded to that Shader, and every draw lets the Shader paint after the image.
 */
package org.telbelor.greenpower.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ShadedImageView extends ImageView {
	private boolean mLineBottom;
	private boolean mShadedCornerTop;
	private boolean mLineTop;
	private Shader mShader;
	private boolean mShadedCornerBottom;
	private boolean mTriangle;
	
	public ShadedImageView(Context context) {
		this(context, null);
	}

	public ShadedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ShadedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Flags missing from the layout default to true; with no attribute set at all, as from the
		// one-argument constructor, every flag stays false.
		if(attrs != null) {
			mLineBottom = attrs.getAttributeBooleanValue("http://batterysaverapp.com/schemas", "lineBottom", true);
			mLineTop = attrs.getAttributeBooleanValue("http://batterysaverapp.com/schemas", "lineTop", true);
			mShadedCornerTop = attrs.getAttributeBooleanValue("http://batterysaverapp.com/schemas", "shadedCornerTop", true);
			mShadedCornerBottom = attrs.getAttributeBooleanValue("http://batterysaverapp.com/schemas", "shadedCornerBottom", true);
			mTriangle = attrs.getAttributeBooleanValue("http://batterysaverapp.com/schemas", "triangle", true);
		}
		mShader = new Shader(context, mLineTop, mLineBottom, mShadedCornerTop, mShadedCornerBottom, mTriangle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawing after the superclass keeps the shade above the image.
		super.onDraw(canvas);
		mShader.drawShade(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mShader.onSizeChanged(w, h);
	}
}
