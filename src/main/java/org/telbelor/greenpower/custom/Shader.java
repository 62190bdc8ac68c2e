/*
 * Paints decorative shading onto a host view's canvas: an optional radial glow in the top-left
 * corner, thin lines along the top and bottom edges, and a triangle icon near the bottom-right
 * corner. The bitmaps are static, so the first instance builds them and every later instance
 * shares them, whatever context it comes from. The host must pass its size through onSizeChanged
 * before drawShade is useful, because every placement is computed from the stored width and
 * height.
 */
package org.telbelor.greenpower.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader.TileMode;

import org.telbelor.greenpower2.R;

public class Shader {
	private String mTag = getClass().getSimpleName();
	private static Bitmap mShadedCornerTopBitmap;
	// Shaded corner range in pixels.
	private static int mShadedRange;
	private int mWidth;
	private int mHeight;
	private boolean mLineTop;
	private boolean mLineBottom;
	private boolean mShadedCornerTop;
	private static Bitmap mLineTopBitmap;
	private static Bitmap mLineBottomBitmap;
	private boolean mTriangle;
	private static Bitmap mTriangleBitmap;

	public Shader(Context context, boolean lineTop, boolean lineBottom, boolean shadedCornerTop, boolean shadedCornerBottom, boolean triangle) {
		// Load shaded range dimension in pixels.
		Resources res = context.getResources();
		float rangeInDip = res.getDimension(R.dimen.shaded_range);
		// This static range is reset by every constructor, but it only sizes the corner bitmap
		// when that bitmap is first created.
		mShadedRange = Math.round(rangeInDip);
		// Store settings.
		mLineTop = lineTop;
		mLineBottom = lineBottom;
		mShadedCornerTop = shadedCornerTop;
		mTriangle = triangle;
		// Initialise static bitmaps for shades.
		if(mLineTopBitmap == null) {
			mLineTopBitmap = initTopBitmap(context);
		}
		
		if(mLineBottomBitmap == null) {
			mLineBottomBitmap = initBottomBitmap(context);
		}
		
		if(mShadedCornerTopBitmap == null) {
			mShadedCornerTopBitmap = initShadedCornerTopBitmap(context);
		}
		
		if(mTriangleBitmap == null) {
			mTriangleBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icg_main_triangle);
		}
	}

	public void drawShade(Canvas canvas) {
		Matrix matrix = new Matrix();
		if(mShadedCornerTopBitmap != null && mShadedCornerTop) {
			canvas.drawBitmap(mShadedCornerTopBitmap, matrix, null);
		}
		// Top line.
		matrix.setScale(mWidth, 2);
		// The 1x1 line bitmaps are stretched to the full width and 2 pixels tall, so a
		// 300-pixel-wide view gets a 300x2 strip at the top.
		if(mLineTopBitmap != null && mLineTop) {
			canvas.drawBitmap(mLineTopBitmap, matrix, null);
		}
		// Bottom line.
		if(mLineBottomBitmap != null && mLineBottom) {
			// Translating after the scale reuses the stretched strip and moves it down to the last
			// two rows, e.g. y = 98 for a height of 100.
			matrix.postTranslate(0, mHeight - 2);
			canvas.drawBitmap(mLineBottomBitmap, matrix, null);
		}
		// Triangle.
		if(mTriangleBitmap != null && mTriangle) {
			// Resetting drops the line scaling so the icon keeps its own size; a 20x20 icon in a
			// 300x100 view lands at (270, 70), 10 pixels in from the right and bottom edges.
			matrix.reset();
			matrix.postTranslate(mWidth - mTriangleBitmap.getWidth() - 10, mHeight - mTriangleBitmap.getHeight() - 10);
			canvas.drawBitmap(mTriangleBitmap, matrix, null);
		}
	}

	public void onSizeChanged(int w, int h) {
		mWidth = w;
		mHeight = h;
	}
	
	/**
	 * The gradient is centred on the bitmap's top-left corner and fades from white to transparent
	 * over mShadedRange pixels, so only a quarter of the circle falls inside the square bitmap.
	 */
	private Bitmap initShadedCornerTopBitmap(Context context) {
		// TODO read theme and define shader colour accordingly.
		Bitmap bitmap = Bitmap.createBitmap(mShadedRange, mShadedRange, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(context.getResources().getColor(R.color.translucent_black));
		RadialGradient shader = new RadialGradient(0f, 0f, mShadedRange, Color.WHITE, Color.TRANSPARENT, TileMode.CLAMP);
		paint.setShader(shader);
		canvas.drawCircle(0f, 0f, mShadedRange, paint);
		return bitmap;
	}
	
	private Bitmap initBottomBitmap(Context context) {
		Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(context.getResources().getColor(R.color.translucent_black));
		canvas.drawLine(0, 0, 1, 0, paint);
		return bitmap;
	}
	
	private Bitmap initTopBitmap(Context context) {
		Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(context.getResources().getColor(R.color.translucent_white));
		canvas.drawLine(0, 0, 1, 0, paint);
		return bitmap;
	}
}
