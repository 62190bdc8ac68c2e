/*
 * Text view with the same shade overlay as the image variant: layout attributes pick which parts a
 * Shader draws, the view passes each new size to it, and the Shader paints over the text once the
 * normal drawing is done.
 */
package org.telbelor.greenpower.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class ShadedTextView extends TextView {
	private String mTag = getClass().getSimpleName();
	private boolean mLineBottom;
	private boolean mShadedCornerTop;
	private boolean mLineTop;
	private Shader mShader;
	private boolean mShadedCornerBottom;
	private boolean mTriangle;
	
	public ShadedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// An absent attribute reads as true, while a null attribute set, from the single-argument
		// constructor, leaves every flag false.
		if(attrs != null) {
			mLineBottom = attrs.getAttributeBooleanValue("http://batterysaverapp.com/schemas", "lineBottom", true);
			mLineTop = attrs.getAttributeBooleanValue("http://batterysaverapp.com/schemas", "lineTop", true);
			mShadedCornerTop = attrs.getAttributeBooleanValue("http://batterysaverapp.com/schemas", "shadedCornerTop", true);
			mShadedCornerBottom = attrs.getAttributeBooleanValue("http://batterysaverapp.com/schemas", "shadedCornerBottom", true);
			mTriangle = attrs.getAttributeBooleanValue("http://batterysaverapp.com/schemas", "triangle", true);
		}
		mShader = new Shader(context, mLineTop, mLineBottom, mShadedCornerTop, mShadedCornerBottom, mTriangle);
	}

	public ShadedTextView(Context context) {
		this(context, null);
	}

	public ShadedTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The Shader keeps this size for the width of its lines and for placing the bottom line
		// and the triangle.
		mShader.onSizeChanged(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mShader.drawShade(canvas);
	}
}
