/*
 * Holds a stack of decoration bitmaps drawn over a picture. The user picks one by touch, drags it,
 * or rotates and resizes it through a zoom handle placed at one of its corners. List order is draw
 * order, so later items appear on top and are hit-tested first. A down touch selects an item and
 * records start points, scale and angles, and each move event then either drags (handleMove) or
 * rotates and scales (handleZoom) from those recorded values. getDecoratedImage repeats the onDraw
 * transform at another resolution so the decorations can be rendered onto a full-size canvas.
 */
package com.privanix.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.camera.model.DecorationModel;
import com.privanix.contracts.IDecorSelectionListener;
import com.privanix.kittygardencamera.en.R;

import java.util.ArrayList;

public class DecorationView extends LinearLayout {
	private static final String TAG = "DecorationView";

	/**
	 * Source of decorId values, incremented for each added item, so ids do not repeat within this
	 * view's lifetime even after removals.
	 */
	private int startId = 0; // assigned to each decoration item

	// DecorationItem respective bitmaps are stored in arrayList and are drawn
	// at the time of onDraw() is called.
	private ArrayList<DecorationModel> mDecorations;

	private DecorationModel mSelected;

	private IDecorSelectionListener mDecorSelectionListener;

	/**
	 * Upper bound used by moveSelectedItemUp; addImage increments it and the removal methods reset
	 * it from the list size.
	 */
	private int totalItems = 0;

	Bitmap kitty;

	// temporary pointer to keep track of the points touched during
	// down/move/up gesture
	private Point mDownPoint;
	private Point mMoveStart;

	private float screenWidth;
	private float screenHeight;

	/**
	 * Ids for text decorations start here and rise with each addText call, apart from whatever ids
	 * image decorations carry.
	 */
	private int textId = 1000;

	// set scale multiplier for tablet, Rotate/Zoom image
	// same size on all devices irrespective of screen size
	private float mScaleMultiplier = 1;

	BitmapFactory.Options opts;

	Matrix mMatrix;
	Paint paint;

	// zoom icon;
	private Bitmap mZoom;
	private Matrix mZoomMatrix;
	private Point mZoomPoint;
	private Point mZoomStart;
	/**
	 * Icon edge before mScaleMultiplier is applied; mZoomSize holds the scaled edge used for
	 * drawing and hit-testing.
	 */
	private static int ZOOM_SIZE = 48;
	private int mZoomSize;
	private float mStartDis;// Start Distance
	private float mStartScale, mEndScale;// Start Scale, End Scale

	private float mInitialAngle; // Angle from center to ZoomPoint on the first
									// tap
	private float mSelectedAngle; // Selected Decoration item angle after first
									// tap

	// internal boolean values
	private boolean mShowZoom;
	/**
	 * Set by a down touch inside the zoom icon, as long as the item's centre is not at the icon's
	 * corner. Move events are then routed to handleZoom instead of handleMove.
	 */
	private boolean isZooming;

	public float testAngle;
	private float shiftDimen; // shift dimension when decoration are
								// repositioned

	public DecorationView(Context context) {
		super(context);
		// 30dp in pixels, the offset a duplicated decoration gets from its source.
		shiftDimen = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				30, context.getResources().getDisplayMetrics());
		setWillNotDraw(false);

		// setup scale multiplier for tablet
		DisplayMetrics metrics = new DisplayMetrics();
		// The context must be an Activity; the cast fails for any other Context.
		Activity act = (Activity) context;
		act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float maxdpi = 0;
		if (metrics.xdpi >= metrics.ydpi)
			maxdpi = metrics.xdpi;
		else
			maxdpi = metrics.ydpi;

		// Screens above 200 dpi scale decorations and the zoom icon by dpi / 200. For example, 320
		// dpi on the larger axis gives 1.6, so the 48px icon becomes (int) 76.8 = 76px.
		if (maxdpi > 200)
			mScaleMultiplier = maxdpi / 200;

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Decodes at half resolution; the result is rescaled to mZoomSize right after.
		opts.inSampleSize = 2;
		Bitmap zoom = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.zoom_icon2, opts);
		mZoomSize = (int) (ZOOM_SIZE * mScaleMultiplier);
		mZoom = Bitmap.createScaledBitmap(zoom, mZoomSize, mZoomSize, false);

		mZoomPoint = new Point(-50, -50); // initialize to invisible point
		mZoomStart = new Point(-50, -50); // initialize to invisible point
		mZoomMatrix = new Matrix();
		mZoomMatrix.reset();

		mDownPoint = new Point();
		mMoveStart = new Point();
		mDecorations = new ArrayList<DecorationModel>();
		opts = new BitmapFactory.Options();
		mMatrix = new Matrix();
		mMatrix.reset();
		mEndScale = 1;
		paint = new Paint();
		paint.setColor(getResources().getColor(R.color.dark_gray));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);

		saveScreenDimensions(context);

	}

	private void saveScreenDimensions(Context context) {
		Activity activity = (Activity) context;
		Display display = activity.getWindowManager().getDefaultDisplay();

		// getSize needs API 13; older devices use the older width and height getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);

			screenWidth = size.x;
			screenHeight = size.y;
		} else {
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}

	}

	/**
	 * Renders the text at 300px into a bitmap cropped to its bounds and adds it at 200,200 as the
	 * selected item. addImage is called with updateScale true, so the multiplier is applied there
	 * as well: at 1.6, the stored scale becomes 0.15 × 1.6 × 1.6 = 0.384.
	 */
	public void addText(String text, int r, int g, int b, int alpha,
			Typeface tf) {
		Paint tp = new Paint();
		tp.setTypeface(tf);
		tp.setTextAlign(Paint.Align.LEFT);
		tp.setColor(Color.argb(alpha, r, g, b));
		tp.setAntiAlias(true);
		tp.setTextSize(300);

		Rect bounds = new Rect();
		// The bounds' left and top can be nonzero, so the text is drawn at -left,-top to put the
		// glyphs at the bitmap origin. Empty or all-blank text gives zero-size bounds, which
		// createBitmap rejects, so such text adds nothing.
		tp.getTextBounds(text, 0, text.length(), bounds);
		if (bounds.isEmpty())
			return;

		Bitmap tBmp = Bitmap.createBitmap(bounds.width(), bounds.height(),
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(tBmp);
		canvas.drawText(text, -bounds.left, -bounds.top, tp);

		DecorationModel tm = new DecorationModel();
		tm.bmp = tBmp;
		tm.height = tBmp.getHeight();
		tm.width = tBmp.getWidth();
		tm.scale = 0.15f * mScaleMultiplier;
		tm.rotationDegree = 0;
		tm.xPos = 200;
		tm.yPos = 200;
		tm.matrix = new Matrix();
		tm.id = textId++;

		addImage(tm, true);
	}

	/**
	 * Assigns a fresh decorId and optionally multiplies the scale by mScaleMultiplier. It halves
	 * the scale once if the scaled height reaches 75% of the screen height, then appends the item
	 * on top and selects it. Example: height 1000, scale 1, screen 1200 gives 1000 ≥ 900, so the
	 * scale becomes 0.5. Only one halving happens, even if the item is still taller than that.
	 */
	public void addImage(DecorationModel newDecoration, boolean updateScale) {
		newDecoration.decorId = getDecorId(); // temporary decor_id is assigned
		if (updateScale)
			newDecoration.scale = newDecoration.scale * mScaleMultiplier;

		if (newDecoration.height * newDecoration.scale >= 0.75f * screenHeight)
			newDecoration.scale = newDecoration.scale * 0.5f;

		mDecorations.add(newDecoration);
		// Selecting notifies the listener and invalidates, so the new item gets drawn.
		setSelectedItem(newDecoration);
		totalItems++;
	}

	public void setDecorSelectionListener(IDecorSelectionListener l) {
		mDecorSelectionListener = l;
	}

	/**
	 * removes currently selected image decoration;
	 */
	public void removeSelectedImage() {
		// With nothing selected, remove(null) finds no element and the list stays unchanged.
		mDecorations.remove(mSelected);
		mShowZoom = false;
		isZooming = false;
		setSelectedItem(null);
		totalItems = mDecorations.size();
	}

	/**
	 * Moves the selected item one place toward the start of the list, which draws it under its
	 * neighbour. At index 0, or when the item is not found (-1), the order stays as it is.
	 */
	public void moveSelectedItemDown() {
		int index = mDecorations.indexOf(mSelected);
		if (index > 0) {
			mDecorations.remove(index);
			mDecorations.add(index - 1, mSelected);
		}
		invalidate();
	}

	public void moveSelectedItemUp() {
		int index = mDecorations.indexOf(mSelected);
		// Treats totalItems as the list length, so the last item, and the unselected case (index
		// -1), stay in place.
		if (index >= 0 && index < (totalItems - 1)) {
			mDecorations.remove(index);
			mDecorations.add(index + 1, mSelected);
		}
		invalidate();
	}

	/**
	 * Draws every decoration onto canvas scaled by actualWidth / displayedWidth, so positions and
	 * sizes measured on screen map onto the full-size image. Example: a 2000px image shown 500px
	 * wide gives a ratio of 4, so an item at 100,50 with scale 0.5 is drawn at 400,200 with scale
	 * 2. Each item's matrix is overwritten here, and onDraw rebuilds it on the next draw.
	 */
	public void getDecoratedImage(Canvas canvas, float actualWidth,
			float displayedWidth) {
		float widthRatio = actualWidth / displayedWidth;

		for (DecorationModel d : mDecorations) {
			// Half of the drawn size, rounded, so the scaled bitmap can be centred on its position
			// before it is rotated.
			int centerPointX = (int) (d.width * d.scale * widthRatio / 2 + 0.5f);
			int centerPointY = (int) (d.height * d.scale * widthRatio / 2 + 0.5f);

			d.matrix.reset();
			// Order matters: scale, move the centre to the origin, rotate about it, then move to
			// the stored position, so rotation happens about the item's centre.
			d.matrix.postScale(d.scale * widthRatio, d.scale * widthRatio);
			d.matrix.postTranslate(centerPointX * -1, centerPointY * -1);
			d.matrix.postRotate(d.rotationDegree);
			d.matrix.postTranslate((d.xPos * widthRatio),
					(d.yPos * widthRatio));

			canvas.drawBitmap(d.bmp, d.matrix, null);
		}
	}

	/**
	 * Recycles each bitmap before the list is cleared, so these bitmaps cannot be drawn
	 * afterwards.
	 */
	public void removeAllDecorations() {
		for (DecorationModel d : mDecorations) {
			d.bmp.recycle();
		}

		mDecorations.clear();
		totalItems = 0;
		setSelectedItem(null);
		mShowZoom = false;
		isZooming = false;

		invalidate();
	}

	/**
	 * Copies the selected item's bitmap (as a mutable copy), size, id, rotation and scale into a
	 * new item. The copy is shifted by shiftDimen on each axis toward the view's centre, then
	 * added without rescaling, which also selects it. Example: with shiftDimen 60px in a
	 * 1000px-wide view, an item at x 700 gives a copy at x 640.
	 */
	public void duplicateSelectedImage() {

		if (mSelected != null) {
			DecorationModel dm = new DecorationModel();

			dm.bmp = mSelected.bmp.copy(mSelected.bmp.getConfig(), true);
			dm.height = mSelected.height;
			dm.width = mSelected.width;
			// The copy keeps the same id; only the decorId assigned in addImage differs.
			dm.id = mSelected.id;
			dm.imageBlob = null;

			dm.matrix = new Matrix(mSelected.matrix);

			dm.rotationDegree = mSelected.rotationDegree;
			dm.scale = mSelected.scale;

			int deltaX = 1; // delta to be added in x axis
			int deltaY = 1; // delta to be added in y axis

			// Items right of centre shift left and items below centre shift up, so copies move
			// inward.
			if (mSelected.xPos > (getWidth() / 2))
				deltaX = -1;

			if (mSelected.yPos > (getHeight() / 2))
				deltaY = -1;

			dm.xPos = mSelected.xPos + (deltaX * shiftDimen);
			dm.yPos = mSelected.yPos + (deltaY * shiftDimen);
			addImage(dm, false);
		}
	}

	/**
	 * This function displays all decorations added over kitty image
	 */

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		for (DecorationModel d : mDecorations) {
			// Same transform as getDecoratedImage with a ratio of 1: the bitmap is centred on
			// xPos,yPos and rotated about that point.
			int centerPointX = (int) (d.width * d.scale / 2 + 0.5f);
			int centerPointY = (int) (d.height * d.scale / 2 + 0.5f);

			d.matrix.reset();
			d.matrix.postScale(d.scale, d.scale);
			d.matrix.postTranslate(centerPointX * -1, centerPointY * -1);
			d.matrix.postRotate(d.rotationDegree);
			d.matrix.postTranslate(d.xPos, d.yPos);

			canvas.drawBitmap(d.bmp, d.matrix, null);
		}

		// Selection outline: the four corners of the unrotated box around the centre, each rotated
		// by the item's angle, then joined as four segments.
		if (mSelected != null) {

			int sw = (int) (mSelected.width * mSelected.scale / 2); // scaled
																	// width
			int sh = (int) (mSelected.height * mSelected.scale / 2); // scaled
																		// height

			int centerPointX = (int) (mSelected.xPos);
			int centerPointY = (int) (mSelected.yPos);

			Point p1 = getRotatedPoint((centerPointX - sw), (centerPointY - sh),
					centerPointX, centerPointY, mSelected.rotationDegree);
			Point p2 = getRotatedPoint((centerPointX + sw), (centerPointY - sh),
					centerPointX, centerPointY, mSelected.rotationDegree);
			Point p3 = getRotatedPoint((centerPointX + sw), (centerPointY + sh),
					centerPointX, centerPointY, mSelected.rotationDegree);
			Point p4 = getRotatedPoint((centerPointX - sw), (centerPointY + sh),
					centerPointX, centerPointY, mSelected.rotationDegree);

			// drawLines takes point pairs, so each segment lists both of its ends: p1-p2, p2-p3,
			// p3-p4, p4-p1.
			float lines[] = { p1.x, p1.y, p2.x, p2.y,
					p2.x, p2.y, p3.x, p3.y,
					p3.x, p3.y, p4.x, p4.y,
					p4.x, p4.y, p1.x, p1.y };

			canvas.drawLines(lines, paint);
		}

		// The icon's top-left corner sits at mZoomPoint.
		if (mShowZoom) {
			mZoomMatrix.reset();
			mZoomMatrix.postTranslate(mZoomPoint.x, mZoomPoint.y);
			mZoomMatrix.postScale(1, 1);
			canvas.drawBitmap(mZoom, mZoomMatrix, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Consumes every event by returning true. Down selects an item or starts zooming, move
		// drags or zooms, and up changes nothing, so state from the last down lasts until the next
		// one.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:

			// Rounded to the nearest pixel; handleMove measures drag offsets from this point.
			mDownPoint.x = (int) (event.getX() + 0.5f);
			mDownPoint.y = (int) (event.getY() + 0.5f);

			if (mShowZoom) {
				if (mDownPoint.x > mZoomPoint.x
						&& mDownPoint.x < (mZoomPoint.x + mZoomSize)
						&& mDownPoint.y > mZoomPoint.y
						&& mDownPoint.y < (mZoomPoint.y + mZoomSize)) {
					// set zooming flag to handle move
					mStartDis = (float) Math.sqrt((mZoomPoint.y - mSelected.yPos)
							* (mZoomPoint.y - mSelected.yPos) + (mZoomPoint.x - mSelected.xPos)
							* (mZoomPoint.x - mSelected.xPos));
					// A zero start distance would make handleZoom divide by zero, so zooming is
					// not started in that case.
					if (mStartDis != 0) {
						isZooming = true;
						mStartScale = mSelected.scale;
					}

				} else // clear zoom
				{
					isZooming = false;
				}
			}

			if (!isZooming) {
				// iterate for all decorations,
				// check if pointer touched any one of those
				// 1. select the pointed item and
				// 2. show zoom button if item is scalable/rotatable
				// 3. initiate drag using mMoveStart = decoration.xPos and
				// yPos

				DecorationModel selectedItem = null;

				// Walks from the end, so the topmost drawn item wins when items overlap.
				for (int i = mDecorations.size() - 1; i >= 0; --i) {
					DecorationModel dm = mDecorations.get(i);

					int sw = (int) (dm.width * dm.scale / 2); // scaled width
					int sh = (int) (dm.height * dm.scale / 2); // scaled height

					// Adding half the scaled size and subtracting sw leaves about xPos, the item's
					// centre, since sw is that half size truncated.
					int centerPointX = (int) (dm.width * dm.scale / 2
							+ dm.xPos - sw + 0.5f);
					int centerPointY = (int) (dm.height * dm.scale / 2
							+ dm.yPos - sh + 0.5f);

					Point p1 = getRotatedPoint((centerPointX - sw),
							(centerPointY - sh), centerPointX, centerPointY,
							dm.rotationDegree);
					Point p2 = getRotatedPoint((centerPointX + sw),
							(centerPointY - sh), centerPointX, centerPointY,
							dm.rotationDegree);
					Point p3 = getRotatedPoint((centerPointX + sw),
							(centerPointY + sh), centerPointX, centerPointY,
							dm.rotationDegree);

					// p1-p2 and p2-p3 are adjacent edges of the rotated box; isPointInRect needs
					// only these three corners.
					boolean inRect = isPointInRect(p1, p2, p3, new Point(
							(int) event.getX(), (int) event.getY()));

					if (inRect) {
						selectedItem = dm;
						// Drag origin: handleMove adds the pointer's offset from the down point to
						// this position.
						mMoveStart.x = (int) selectedItem.xPos;
						mMoveStart.y = (int) selectedItem.yPos;
						break;
					}
				}

				if (selectedItem != null) {
					setSelectedItem(selectedItem);

					if (mSelected != null)
					{
						// Rotation at the start of the gesture; handleZoom adds the angle swept by
						// the pointer to it.
						mSelectedAngle = mSelected.rotationDegree;

						mShowZoom = true;
						int sw = (int) (mSelected.width * mSelected.scale / 2); // scaled
																				// width
						int sh = (int) (mSelected.height * mSelected.scale / 2); // scaled
																					// height

						int centerPointX = (int) (mSelected.xPos);
						int centerPointY = (int) (mSelected.yPos);

						Point p1 = getRotatedPoint((centerPointX - sw),
								(centerPointY - sh), centerPointX,
								centerPointY, mSelected.rotationDegree);
						Point p2 = getRotatedPoint((centerPointX + sw),
								(centerPointY - sh), centerPointX,
								centerPointY, mSelected.rotationDegree);
						Point p3 = getRotatedPoint((centerPointX + sw),
								(centerPointY + sh), centerPointX,
								centerPointY, mSelected.rotationDegree);
						Point p4 = getRotatedPoint((centerPointX - sw),
								(centerPointY + sh), centerPointX,
								centerPointY, mSelected.rotationDegree);

						Point[] p = { p1, p2, p3, p4 };// points to choose from
						Point chosen = null;
						// we will try to fit zoom on one of the points that is
						// inside the screen boundaries
						for (int i = 0; i < 4; ++i) {
							if (chosen == null) {
								if (p[i].x > 0
										&& (p[i].x + mZoomSize) < getWidth()
										&& p[i].y > 0
										&& (p[i].y + mZoomSize) < getHeight()) {
									chosen = p[i];
								}
							} else {
								if (p[i].x > 0
										&& (p[i].x + mZoomSize) < getWidth()
										&& p[i].y > 0
										&& (p[i].y + mZoomSize) < getHeight()) {
									if (p[i].x > chosen.x) {
										// if we have a candidate then we will
										// choose the
										// one that is more rightwards
										// (width-wise)
										chosen = p[i];
									}
								}
							}
						}

						if (chosen != null) {
							// set ZoomPoint here;
							float degree = 0;

							// Each branch takes atan of a non-negative ratio and adds its
							// quadrant's offset, giving a clockwise angle on screen. Example:
							// centre 100,100 and corner 50,150 lie left and below, so the angle is
							// 180 - atan(50/50) = 135 degrees.
							if (chosen.x < mSelected.xPos
									&& chosen.y >= mSelected.yPos) {
								degree = 180 - getTanDegree((chosen.y - mSelected.yPos)
										/ (mSelected.xPos - chosen.x));
							} else if (chosen.x < mSelected.xPos
									&& chosen.y <= mSelected.yPos) {
								degree = 180 + getTanDegree((mSelected.yPos - chosen.y)
										/ (mSelected.xPos - chosen.x));
							} else if (chosen.x > mSelected.xPos
									&& chosen.y <= mSelected.yPos) {
								degree = 360 - getTanDegree((mSelected.yPos - chosen.y)
										/ (chosen.x - mSelected.xPos));
							} else {
								degree = getTanDegree((chosen.y - mSelected.yPos)
										/ (chosen.x - mSelected.xPos));
							}

							// A corner straight above or below has no x offset, so the angle is
							// set directly to 90 (below) or 270 (otherwise).
							if (chosen.x == mSelected.xPos) {
								if (chosen.y > mSelected.yPos)
									degree = 90;
								else
									degree = 270;
							}
							// Reference angle; handleZoom turns the item by how far the pointer's
							// angle moves away from it.
							mInitialAngle = degree;

							// mZoomStart keeps this position so handleMove can carry the icon
							// along during a drag.
							mZoomPoint.x = chosen.x;
							mZoomPoint.y = chosen.y;
							mZoomStart.x = chosen.x;
							mZoomStart.y = chosen.y;
							invalidate();
						}
					} else {
						setSelectedItem(selectedItem);
						hideZoomBtn();
					}

				} else {
					// Touching empty space hides the icon and clears the selection.
					hideZoomBtn();
					setSelectedItem(null);
				}
			}

			break;
		case MotionEvent.ACTION_MOVE:
			// isZooming stays as the last down event set it for every move until the next down.
			if (isZooming)
				handleZoom(event);
			else
				handleMove(event);

			break;
			
		case MotionEvent.ACTION_UP:
			break;
		}

		return true;
	}

	/**
	 * Post-increment, so the first id is 0.
	 */
	private int getDecorId() {
		return startId++;
	}

	/**
	 * The listener is notified before mSelected changes; null reports a deselection even if
	 * nothing was selected.
	 */
	private void setSelectedItem(DecorationModel dm) {
		if (mDecorSelectionListener != null) {
			if (dm == null)
				mDecorSelectionListener.decorItemDeselected();
			else
				mDecorSelectionListener.decorItemSelected();
		}

		mSelected = dm;

		invalidate();
	}

	/**
	 * Parks the icon at the same off-view point the constructor uses.
	 */
	private void hideZoomBtn() {
		mShowZoom = false;
		mZoomPoint.x = -50;
		mZoomPoint.y = -50;
	}

	/**
	 * Centres the icon under the pointer, then sets rotation and scale from the pointer's angle
	 * and distance to the item's centre. Rotation is the start angle plus the change from
	 * mInitialAngle. Scale is mStartScale times the current distance over mStartDis: for example,
	 * 100 to 150 with a start scale of 0.4 gives 0.6. Relies on the values set by the down event
	 * and on mSelected being non-null.
	 */
	private void handleZoom(MotionEvent event) {
		mZoomPoint.x = (int) (event.getX() - (mZoomSize / 2f));
		mZoomPoint.y = (int) (event.getY() - (mZoomSize / 2f));

		int centerPointX = (int) mSelected.xPos;
		int centerPointY = (int) (mSelected.yPos);
		float degree = 0;
		// Same quadrant logic as the down handler; the integer differences are cast to float
		// before dividing.
		if (mZoomPoint.x < centerPointX
				&& mZoomPoint.y >= centerPointY) {
			degree = 180 - getTanDegree((float) (mZoomPoint.y - centerPointY)
					/ (centerPointX - mZoomPoint.x));
		} else if (mZoomPoint.x < centerPointX
				&& mZoomPoint.y <= centerPointY) {
			degree = 180 + getTanDegree((float) (centerPointY - mZoomPoint.y)
					/ (centerPointX - mZoomPoint.x));
		} else if (mZoomPoint.x > centerPointX
				&& mZoomPoint.y <= centerPointY) {
			degree = 360 - getTanDegree((float) (centerPointY - mZoomPoint.y)
					/ (mZoomPoint.x - centerPointX));
		} else {
			degree = getTanDegree((float) (mZoomPoint.y - centerPointY)
					/ (mZoomPoint.x - centerPointX));
		}

		if (mZoomPoint.x == centerPointX) {
			if (mZoomPoint.y > centerPointY)
				degree = 90;
			else
				degree = 270;
		}

		// Not normalised: start 10, initial 350 and current 5 give 10 + (5 - 350) = -335, the same
		// on-screen turn as 25.
		mSelected.rotationDegree = mSelectedAngle
				+ (degree - mInitialAngle);

		float endDis = (float) Math.sqrt((mZoomPoint.y - centerPointY)
				* (mZoomPoint.y - centerPointY) + (mZoomPoint.x - centerPointX)
				* (mZoomPoint.x - centerPointX));
		float scale = (endDis / mStartDis);
		mEndScale = mStartScale * scale;
		mSelected.scale = mEndScale;

		invalidate();
	}

	/**
	 * Moves the item and its icon by the pointer's offset from the down point, added to the
	 * positions saved at that time, so rounding from earlier moves never accumulates. Does nothing
	 * without a selection.
	 */
	private void handleMove(MotionEvent event) {
		if (mSelected != null) {
			// for selectedItem current xPos and yPos
			mSelected.xPos = mMoveStart.x
					+ (event.getX() - mDownPoint.x);
			mSelected.yPos = mMoveStart.y
					+ (event.getY() - mDownPoint.y);

			// The icon moves by the same offset, starting from mZoomStart.
			mZoomPoint.x = mZoomStart.x + ((int) event.getX() - mDownPoint.x);
			mZoomPoint.y = mZoomStart.y + ((int) event.getY() - mDownPoint.y);

			invalidate();
		}
	}

	/**
	 * Rotates px,py about the centre in the same sense as Matrix.postRotate, so outlines and hit
	 * boxes line up with the drawn bitmaps. Example: 10,0 relative to the centre at 90 degrees
	 * becomes 0,10, below the centre. Results are truncated toward zero.
	 */
	private Point getRotatedPoint(int px, int py, int centerPointX,
			int centerPointY, float degrees) {

		Point p = new Point(px, py);
		double rad = Math.toRadians(-degrees);

		double sin = Math.sin(rad);
		double cos = Math.cos(rad);

		p.x -= centerPointX;
		p.y -= centerPointY;

		double xNew = p.x * cos + p.y * sin;
		double yNew = -p.x * sin + p.y * cos;

		p.x = ((int) xNew) + centerPointX;
		p.y = ((int) yNew) + centerPointY;

		return p;
	}

	/**
	 * Tests m against the rectangle with corner a and adjacent edges a-b and b-c. The projection
	 * of a→m on a→b must lie between 0 and |ab|², and the same holds for b→m on b→c. Points on an
	 * edge count as inside, and any rotation works because only dot products are used.
	 */
	private boolean isPointInRect(Point a, Point b, Point c, Point m) {

		int dotABAM = dotProduct(getVector(a, b), getVector(a, m));
		int dotABAB = dotProduct(getVector(a, b), getVector(a, b));

		int dotBCBM = dotProduct(getVector(b, c), getVector(b, m));
		int dotBCBC = dotProduct(getVector(b, c), getVector(b, c));

		return dotABAM >= 0 && dotABAM <= dotABAB && dotBCBM >= 0
				&& dotBCBM <= dotBCBC;
	}

	private Point getVector(Point a, Point b) {
		return new Point(b.x - a.x, b.y - a.y);
	}

	private int dotProduct(Point a, Point b) {
		return a.x * b.x + a.y * b.y;
	}

	/**
	 * Returns an angle between -90 and 90 degrees; the quadrant branches in the callers extend it
	 * to the 0–360 range.
	 */
	private float getTanDegree(float ratio) {
		float angle = (float) Math.atan(ratio);
		return (float) Math.toDegrees(angle);
	}

}
