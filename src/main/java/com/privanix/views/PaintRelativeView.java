/*
 * A relative layout that draws, beneath its children, a bitmap decoded from a fixed file path
 * (when decoding succeeds) and a blue circle.
 */
package com.privanix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.RelativeLayout;

public class PaintRelativeView extends RelativeLayout
{
	Paint paint;
	Bitmap kitty;

	int kittyWidth;
	int kittyHeight;

	public PaintRelativeView(Context context)
	{
		super(context);
		setWillNotDraw(false);
		// decodeFile returns null if the file is missing or cannot be decoded; onDraw checks for
		// that.
		kitty = BitmapFactory
				.decodeFile("/mnt/sdcard/camera app/kittycamera2.png");
		int imgWidth = 75;
		int imgHeight = 75;
		float scale = 5.44f;

		// 75 × 5.44 = 408.0, so both sizes come out as 408.
		kittyWidth = (int) (imgWidth * scale);
		kittyHeight = (int) (imgHeight * scale);

		paint = new Paint();
		paint.setColor(Color.BLUE);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// A decoded bitmap is stretched into a fixed 175x175 square at 20,20, independent of
		// kittyWidth and kittyHeight.
		if (kitty != null)
			canvas.drawBitmap(kitty, null, new RectF(20, 20, 195, 195), null);
		// Radius 50 at 10,10, so part of the circle lies outside the view's top-left corner.
		canvas.drawCircle(10, 10, 50, paint);

	}
}
