/*
 * Provides an abstract Android View that lays out a grid of squares scaled to fit the view, caches
 * bitmaps per drawable, and repaints only dirty regions into an off-screen buffer. defineGrid must
 * run before layout, lookup, drawing or touch handling, since those read gridDefinition and
 * importantSquares. A resize flows through onSizeChanged into refreshGridPositions and the
 * subclass's refreshBoardState, which loads images via loadSquareImage and the getBitmapIndex
 * cache. Changes queue AreaToDraw regions in FrameDrawData; onDraw merges them, repaints each
 * clipped region in layer order into mMainBuffer and copies the buffer to the screen. Animations
 * run as a loop of single queued refresh messages, each calling animationUpdate, which on
 * completion hands control to the subclass's move and next-animation hooks before notifying the
 * activity handler.
 */
package uk.co.zalnovik.fireballUI;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class GridBaseView_Timer extends View {
	/*
		This is intended to be a base class for any game that uses squares arranged
		in a grid.
	*/
	protected short mBitmapCount = 0;
	/**
	 * getMaxBitmaps() is called from these field initializers, which run before any subclass field
	 * is initialised, so an override must return a value that does not depend on subclass instance
	 * fields. The arrays are parallel: slot i holds a cached bitmap and the drawable id it was
	 * rendered from.
	 */
	protected Bitmap[] mBitmapArray = new Bitmap[getMaxBitmaps()];
	protected int[] mDrawableRefArray = new int[getMaxBitmaps()];
	protected short[] mSquareTypeRefArray = new short[getMaxBitmaps()];
	protected Bitmap mBitmapBackground = null;
	protected Bitmap mBitmapBackground2 = null;
	protected Bitmap mBitmapForeground = null;
	// The mPaint object is used to draw all images
	protected final Paint mPaint = new Paint();
	protected final Paint mClearPaint = new Paint();
	protected Bitmap mMainBuffer;
	protected Canvas mMainBufferCanvas;

	/**
	 * Holds a square id, or a floater type when mFloaterTypeBasedMovement is set, as stored by
	 * selectPieceFromPointer; -1 means nothing is highlighted. Squares whose floaterTypeID equals
	 * it get their highlight image drawn in onDraw.
	 */
	public short mHighlightedID = -1;
	protected boolean mPieceSelected = false;

	// Position of the last pointer selection within its square, in percent
	protected short m_selectionPctX;
	protected short m_selectionPctY;

	/**
	 * The handler binds to the looper of the thread that constructs the view, so refresh messages
	 * and animationUpdate run on that thread. handlerCleanUp sets it to null, after which
	 * animation setups queue no further steps.
	 */
	protected RefreshHandler mRedrawHandler = new RefreshHandler();

	protected boolean mHasFocus;

	protected short mDragStartX;
	protected short mDragStartY;
	// State values for dragging actions
	protected int mActivePointerId = INVALID_POINTER_ID;
	/**
	 * Reset to 0 on each new selection and by clearAllDraggingAndAnimation.
	 */
	protected int m_movesMadeThisDrag = 0;
	public static final int INVALID_POINTER_ID = -1;

	/**
	 * CLEAR transfer mode erases pixels to fully transparent; onDraw uses it to wipe each dirty
	 * region of the buffer before repainting it.
	 */
	protected PorterDuffXfermode mPdxferMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

	/**
	 * Holds one of the ANIMATION_ constants. The completion message sent to the activity uses it
	 * as msg.what, so ANIMATION_MOVE to ANIMATION_MOVE_DROP line up with
	 * MESSAGE_ANIMATION_COMPLETE_MOVE to MESSAGE_ANIMATION_COMPLETE_MOVE_DROP, values 0 to 4.
	 */
	protected int m_animationType;
	/**
	 * The length drives the progress fraction and the per-square frame and drop windows, while
	 * m_animateTimeMax decides when a pass ends; they differ for frame animations (length plus a
	 * hold time) and drops (a 10000 ms cap).
	 */
	protected long m_animationLengthMillisecs = 1000;
	protected int m_animateTimePassed;
	protected int m_animateTimeMax;
	/**
	 * A value of -1 restarts forever, a positive count restarts that many more times, and 0 ends
	 * at the next expiry; ANIMATION_MOVE never repeats whatever this holds.
	 */
	protected int m_animateRepeats;
	protected int m_animateFrameType; /* 1=base image, 2=highlight image, 3=extra image (alpha only), other=floater image */
	public static final int ANIMATION_MOVE = 0;
	public static final int ANIMATION_FRAME = 1;
	public static final int ANIMATION_ALPHA = 2;
	public static final int ANIMATION_CUSTOM = 3;
	public static final int ANIMATION_MOVE_DROP = 4;
	// Multi piece type animations
	public static final int ANIMATION_MOVE_MULTI = 5;
	public static final int ANIMATION_MOVE_MULTI_OFFSET = 8;
	public static final int ANIMATION_MOVE_MULTI_SHIFT = 6;
	public static final int ANIMATION_SCALE = 7;
	public static final int ANIMATION_FRAME_BASE = 1;
	public static final int ANIMATION_FRAME_FLOATER = 0;
	public static final int ANIMATION_FRAME_HIGHLIGHT = 2;
	public static final int ANIMATION_FRAME_EXTRA = 3;

	// Full view bitmaps
	public static final int BITMAP_BACKGROUND = 0;
	public static final int BITMAP_BACKGROUND_LOWQUAL = 1;
	public static final int BITMAP_BACKGROUND_NOALPHA = 2;
	public static final int BITMAP_BACKGROUND_2 = 3;
	public static final int BITMAP_FOREGROUND = 4;
	public static final int BITMAP_FOREGROUND_LOWQUAL = 5;

	// Per square image types
	public static final int BITMAP_IMAGE_BASE = 0;
	public static final int BITMAP_IMAGE_OVERLAY = 1;
	public static final int BITMAP_IMAGE_OVERLAY2 = 2;
	public static final int BITMAP_IMAGE_FLOATER = 3;
	public static final int BITMAP_IMAGE_HIGHLIGHT = 4;
	public static final int BITMAP_IMAGE_EXTRA = 5;
	public static final int BITMAP_IMAGE_CUSTOM = 6;

	protected int m_animateAlphaStart;
	protected int m_animateAlphaEnd;

	// Message codes
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE = 0;
	public static final int MESSAGE_ANIMATION_COMPLETE_FRAME = 1;
	public static final int MESSAGE_ANIMATION_COMPLETE_ALPHA = 2;
	public static final int MESSAGE_ANIMATION_COMPLETE_CUSTOM = 3;
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_DROP = 4;
	public static final int MESSAGE_REFRESH = 5;

	protected int m_animateMoveStartShiftX;
	protected int m_animateMoveStartShiftY;
	protected int m_animateMoveEndShiftX;
	protected int m_animateMoveEndShiftY;
	protected float m_animateRotateStart;
	protected float m_animateRotateEnd;
	protected float m_animateScaleStartX;
	protected float m_animateScaleEndX;
	protected float m_animateScaleStartY;
	protected float m_animateScaleEndY;

	protected float m_animateMoveDropSpeedScaler;

	/**
	 * Starts at 1 for alpha animations and is negated on every restart, so successive alpha passes
	 * fade in opposite directions; only the alpha branch of animationUpdate reads it.
	 */
	protected int m_animationDirection;

	/**
	 * Drawable ids for a frame animation; with n ids, frame i covers the i-th of n equal slices of
	 * m_animationLengthMillisecs.
	 */
	protected int[] m_animateFrameDrawableIDs;

	/**
	 * Baseline from SystemClock.elapsedRealtime; each update recomputes m_animateTimePassed from
	 * it, so timing follows elapsed time rather than the number of refresh messages handled.
	 */
	protected long m_animateTimeStart;

	/**
	 * Only MODE_GAMEPLAY lets onTouchEvent act on touches; MODE_ANIMATING and MODE_LOCKED make it
	 * return mTouchBooleanOnConsume. animationUpdate advances only in MODE_ANIMATING, or in
	 * MODE_GAMEPLAY when the animation is passive.
	 */
	public int viewAccessMode = 0;
	public static final int MODE_GAMEPLAY = 0;
	public static final int MODE_ANIMATING = 1;
	public static final int MODE_LOCKED = 2;

	/* Grid of squares, indexed [row][column]. */
	protected GridSquareBase_Timer[][] gridDefinition;
	// Squares with a valid id, gathered from gridDefinition.
	protected GridSquareBase_Timer[] importantSquares;

	/**
	 * While false, onSizeChanged ignores resizes and onDraw paints nothing.
	 */
	protected boolean mViewInitialised = false;

	/**
	 * onSizeChanged resets this to false before calling onSizeChangedSpecific, so a subclass
	 * wanting the rotated layout must set it there; refreshGridPositions, loadFullViewImage and
	 * onDraw all read it.
	 */
	protected boolean mRotate90Degrees;
	/**
	 * When true, selecting a piece marks every square holding the same floater type as animated,
	 * so they move together; otherwise only the touched square is marked.
	 */
	protected boolean mFloaterTypeBasedMovement = false;

	/**
	 * mControlWidth stays 0 until the first accepted onSizeChanged, which is what getSizeSet
	 * tests.
	 */
	protected int mControlWidth = 0;
	protected int mControlHeight = 0;

	/**
	 * Pixel size of the laid-out grid, summed from row 0 widths and column 0 heights; full-view
	 * bitmaps are created at this size.
	 */
	protected int mGridWidth = 0;
	protected int mGridHeight = 0;

	protected short mCurrentPointerX = 0;
	protected short mCurrentPointerY = 0;
	protected long mCurrentPointerTime = 0;
	protected float mCurrentPointerPressure = 0;

	// Whether a selected piece may be dragged
	protected boolean mDraggingAllowed = true;
	/**
	 * When true, a press on a piece that gameSpecificIsLegalDragTarget rejects still leaves it
	 * selected.
	 */
	protected boolean mKeepSelectionAfterPointerPress = false;

	// Value returned from onTouchEvent when the input is ignored
	protected boolean mTouchBooleanOnConsume = true;

	/**
	 * Passive animations keep the view in MODE_GAMEPLAY so touches still work, and on expiry they
	 * skip the subclass move hooks and the activity message and simply stop the refresh loop.
	 */
	protected boolean m_animationPassive = false;

	/**
	 * Read only when a passive animation expires, in which case refreshBoardState(false) runs
	 * once.
	 */
	protected boolean mAutoRefreshAfterPassiveAnim = false;

	// Keep a handler that can pass messages back to the originating activity
	protected Handler mActivityHandler;

	/**
	 * Drops every queued refresh message and nulls the handler; later setups check for null, so a
	 * move or drop animation started afterwards never steps, and frame or alpha ones run only
	 * their synchronous first step.
	 */
	public void handlerCleanUp() {
		// Destroy event queue
		if (mRedrawHandler != null) {
			mRedrawHandler.removeCallbacksAndMessages(null);
			mRedrawHandler = null;
		}
	}

	/**
	 * Scratch rectangle reused by addMovingRectToFrameDrawData to test each square's bounds
	 * without allocating per square.
	 */
	public Rect mRectTemp = new Rect();
	/**
	 * Pending repaint work, filled through updateFrameDrawData and consumed and reset by onDraw.
	 */
	public FrameDrawData mFrameDrawData = new FrameDrawData();
	/**
	 * Reused for every full-view repaint so onDraw does not allocate an area each frame.
	 */
	public AreaToDraw mAreaToDraw_RenderAll = new AreaToDraw();
	public Rect mRect_WholeView = new Rect();

	/**
	 * Drives the animation loop: each MESSAGE_REFRESH calls animationUpdate, which queues the next
	 * message while the animation is still running.
	 */
	class RefreshHandler extends Handler 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if (msg.what == MESSAGE_REFRESH) {
				animationUpdate();
			}
		}	

		/**
		 * Removing pending refreshes first keeps at most one queued, so several setup calls in a
		 * row do not stack up extra animation steps.
		 */
		public void sendRedrawMessage() {
			removeMessages(MESSAGE_REFRESH);
			sendMessage(obtainMessage(MESSAGE_REFRESH));
		}	

	};

	/**
	 * The activity handler receives the animation-complete message; it must be set before any
	 * non-passive animation completes, because animationUpdate sends to it directly.
	 */
	public void InitGridBaseView(Handler activityHandler) {
		mActivityHandler = activityHandler;
	}
	
	public GridBaseView_Timer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GridBaseView_Timer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setViewAccessMode(int mode) {
		viewAccessMode = mode;
	}

	/**
	 * Clears drag and animation state first, which reads importantSquares, so defineGrid must have
	 * run; then drops the refresh queue, recycles every bitmap and forgets the activity handler.
	 */
	public void cleanUpGridBaseView() {
		clearAllDraggingAndAnimation();
		handlerCleanUp();
		clearAllBitmaps();
		mActivityHandler = null;
	}

	/**
	 * Squares keep their cache indexes after this, so every image must be loaded again before the
	 * next draw; onSizeChanged does so through refreshBoardState right after refreshGridPositions
	 * calls this.
	 */
	public void clearAllBitmaps() {
		short count;
		// Cleanup bitmaps
		if (mBitmapBackground != null) {
			mBitmapBackground.recycle();
			mBitmapBackground = null;
		}
		if (mBitmapBackground2 != null) {
			mBitmapBackground2.recycle();
			mBitmapBackground2 = null;
		}
		if (mBitmapForeground != null) {
			mBitmapForeground.recycle();
			mBitmapForeground = null;
		}
		// Resetting the count makes the lookup loops in getBitmapIndex ignore every old slot, so
		// new loads start again at slot 0.
		mBitmapCount = 0;
		for (count = 0; count < getMaxBitmaps(); count++) {
			if (mBitmapArray[count] != null) {
				mBitmapArray[count].recycle();
				mBitmapArray[count] = null;
				mDrawableRefArray[count] = -1;
				mSquareTypeRefArray[count] = -1;
			}
		}
	}

	/**
	 * Capacity of the bitmap cache; the getBitmapIndex methods return -1 once this many drawables
	 * are cached.
	 */
	public abstract int getMaxBitmaps();

	public abstract void postAnimationRefreshBoardState(boolean onlyCheckAnimatedSquares);
	
	/**
	 * True once an accepted onSizeChanged has stored a non-zero width.
	 */
	public boolean getSizeSet() {
		return (mControlWidth != 0);
	}
	
	public abstract int gameSpecificDragFunction(short x, short y);
	public abstract int gameSpecificFinishDrag(short x, short y);
	
	public abstract boolean gameSpecificMakeMove(boolean onlyParseAnimationState);
	
	public abstract boolean gameSpecificGetNextAnimation();
	
	public abstract boolean gameSpecificIsLegalDragTarget(int dragTarget);

	/**
	 * Flips selection only while a piece is highlighted; with mHighlightedID at -1 it just reports
	 * the current state.
	 */
	public boolean toggleSelectPiece() {
		if (mHighlightedID >= 0) {
			mPieceSelected = !mPieceSelected;
		}
		return mPieceSelected;
	}
	
	public abstract boolean isGameOver();
	public boolean inputNotAllowInEndGame() {
		return true;
	}

	public abstract void refreshBoardState(boolean onlyCheckAnimatedSquares);

	/**
	 * Cached by drawable id alone: a hit returns the existing bitmap whatever its size, so the
	 * first request for a drawable fixes its dimensions. On a miss the drawable is rasterised at x
	 * by y pixels in ARGB_8888 and appended; -1 means the cache is full.
	 */
	public int getBitmapIndex(int x, int y, int drawableID) {
		int count;
		int returned = -1;

		for (count = 0; count < mBitmapCount; count++) {
			if (mDrawableRefArray[count] == drawableID) {
				return count;
			}
		}

		if (mBitmapCount < getMaxBitmaps()) {

			Bitmap tempBitmap;
			Canvas tempCanvas;

			Resources resources = getContext().getResources();
			Drawable ourDrawable = resources.getDrawable(drawableID);

			tempBitmap = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
			tempCanvas = new Canvas(tempBitmap);

			ourDrawable.setBounds(0, 0, x, y);
			ourDrawable.draw(tempCanvas);

			mBitmapArray[mBitmapCount] = tempBitmap;
			mDrawableRefArray[mBitmapCount] = drawableID;

			mBitmapCount++;

			returned = mBitmapCount - 1;
		}

		return returned;
	}

	/*
		Renders a drawable resource into a bitmap sized to the given square
		(or its extra or custom size) and caches it in mBitmapArray.
		Returns the cached index, or -1 if it cannot be created.
	*/
	public int getBitmapIndex(int squareID, int drawableID, Bitmap.Config format, boolean extraBitmap, boolean customBitmap)
	{
		int count;
		int returned = -1;

		// As in the other overload, a cached drawable is returned before the square is looked up,
		// so format, extraBitmap and customBitmap matter only for the first load of a drawable.
		for (count = 0; count < mBitmapCount; count++) {
			if (mDrawableRefArray[count] == drawableID) {
				return count;
			}
		}

		if (mBitmapCount < getMaxBitmaps()) {

			Bitmap tempBitmap;
			Canvas tempCanvas;

			// The square is looked up only on a miss; an unknown id returns -1 without caching
			// anything.
			GridSquareBase_Timer square = getSquare(squareID);
			if (square == null) {
				return -1;
			}

			Resources resources = getContext().getResources();
			Drawable ourDrawable = resources.getDrawable(drawableID);
			int bitmapWidth = square.sizeX;
			int bitmapHeight = square.sizeY;
			// extraBitmap takes precedence: when both flags are set the extra size is used.
			if (extraBitmap) {
				bitmapWidth = square.extraSizeX;
				bitmapHeight = square.extraSizeY;
			} else if (customBitmap) {
				bitmapWidth = square.customSizeX;
				bitmapHeight = square.customSizeY;
			}

			tempBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, format);

			tempCanvas = new Canvas(tempBitmap);

			ourDrawable.setBounds(0, 0, bitmapWidth, bitmapHeight);
			ourDrawable.draw(tempCanvas);

			mBitmapArray[mBitmapCount] = tempBitmap;
			mDrawableRefArray[mBitmapCount] = drawableID;

			mBitmapCount++;

			returned = mBitmapCount - 1;
		}

		return returned;
	}

	// Scales and crops the bitmap to fill the square, like ScaleType.CENTER_CROP
	public int getBitmapIndex_Custom(int squareID, int drawableID, boolean extraBitmap, Bitmap src) {
		int count;
		int returned = -1;

		// drawableID serves only as the cache key here; the pixels come from src, so each distinct
		// source bitmap needs its own id or an earlier image is returned instead.
		for (count = 0; count < mBitmapCount; count++) {
			if (mDrawableRefArray[count] == drawableID) {
				return count;
			}
		}

		if (mBitmapCount < getMaxBitmaps()) {

			Bitmap tempBitmap;

			GridSquareBase_Timer square = getSquare(squareID);
			if (square == null) {
				return -1;
			}

			int bitmapWidth = square.sizeX;
			int bitmapHeight = square.sizeY;
			if (extraBitmap) {
				bitmapWidth = square.extraSizeX;
				bitmapHeight = square.extraSizeY;
			}

			// Scale so the image covers the target area, then crop the centre.
			float srcRatio = (float) src.getWidth() / src.getHeight();
			// A source wider in proportion than the target is scaled to the target height and
			// cropped left and right; otherwise it is scaled to the target width and cropped top
			// and bottom. Example: a 200x100 source (ratio 2) for a 50x50 square scales to 100x50,
			// finalX is 25, and columns 25 to 75 are kept.
			float dstRatio = (float) bitmapWidth / bitmapHeight;
			int finalWidth;
			int finalHeight;
			int finalX;
			int finalY;
			if (srcRatio > dstRatio) {
				int scaledSourceWidth = (int) (srcRatio * bitmapHeight);
				tempBitmap = Bitmap.createScaledBitmap(src, scaledSourceWidth, bitmapHeight, false);
				finalWidth = bitmapWidth;
				finalHeight = bitmapHeight;
				finalX = (scaledSourceWidth - finalWidth) / 2;
				if (finalX <= 0) {
					finalX = 0;
				}
				finalY = 0;
			} else {
				// Example: a 100x200 source (ratio 0.5) for a 50x50 square scales to 50x100,
				// finalY is 25, and rows 25 to 75 are kept.
				int scaledSourceHeight = (int) (bitmapWidth / srcRatio);
				tempBitmap = Bitmap.createScaledBitmap(src, bitmapWidth, scaledSourceHeight, false);
				finalWidth = bitmapWidth;
				finalHeight = bitmapHeight;
				finalY = (scaledSourceHeight - finalHeight) / 2;
				if (finalY > 0) {
					finalX = 0;
				} else {
					finalY = 0;
					finalX = 0;
				}
			}
			// Crops the centred window out of the scaled copy; this cropped bitmap is what the
			// cache stores.
			tempBitmap = Bitmap.createBitmap(tempBitmap, finalX, finalY, finalWidth, finalHeight, null, false);

			mBitmapArray[mBitmapCount] = tempBitmap;
			mDrawableRefArray[mBitmapCount] = drawableID;

			mBitmapCount++;

			returned = mBitmapCount - 1;
		}

		return returned;
	}

	/**
	 * Highlights are drawn only when the view has focus and is not in touch mode, as when
	 * navigating with keys or a trackball; onFocusChanged repaints the whole view whenever focus
	 * changes.
	 */
	public boolean getRenderHighlights() {
		boolean allowHighlights = !this.isInTouchMode() && mHasFocus;
		return allowHighlights;
	}
	
	public boolean getRenderHighlightsLast() {
		return false;
	}
	/**
	 * onDraw draws highlights under animated or render-last floaters only when both this and
	 * getRenderHighlights return true.
	 */
	public boolean getRenderHighlightsOnAnim() {
		return false;
	}
	public boolean getRenderHighlightsAlways() {
		return false;
	}
	public boolean getIgnoreSelectedPieceForHighlights() {
		return false;
	}
	
	/**
	 * Scans every square row by row and returns the first with a matching id, including squares
	 * whose id is -1; null when none match.
	 */
	public GridSquareBase_Timer getSquare(int squareID) {
		int count;
		int count2;

		for (count = 0; count < gridDefinition.length; count++) {
			for (count2 = 0; count2 < gridDefinition[count].length; count2++) {
				if (gridDefinition[count][count2].id == squareID) {
					return gridDefinition[count][count2];
				}
			}
		}

		return null;
	}

	/**
	 * Bounds are half-open, so a point on the shared edge of two squares belongs to the right or
	 * lower one. On a hit the point's position inside the square is stored as a percentage: posX
	 * 100, sizeX 50 and x 120 give m_selectionPctX 40; a miss leaves both at 0.
	 */
	public GridSquareBase_Timer getSquareFromPointer(short x, short y) {
		GridSquareBase_Timer workingSquare;
		int count;
		int count2;

		m_selectionPctX = 0;
		m_selectionPctY = 0;

		for (count = 0; count < gridDefinition.length; count++) {
			for (count2 = 0; count2 < gridDefinition[count].length; count2++) {
				workingSquare = gridDefinition[count][count2];
				if (x >= workingSquare.posX && x < (workingSquare.posX + workingSquare.sizeX)) {
					if (y >= workingSquare.posY && y < (workingSquare.posY + workingSquare.sizeY)) {
						m_selectionPctX = (short) (((x - workingSquare.posX) * 100) / workingSquare.sizeX);
						m_selectionPctY = (short) (((y - workingSquare.posY) * 100) / workingSquare.sizeY);
						return workingSquare;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Searches only importantSquares, so squares with id -1 are never returned.
	 */
	public GridSquareBase_Timer getSquareOfSquareID(short squareID) {
		int count;

		for (count = 0; count < importantSquares.length; count++) {
			if (importantSquares[count].id == squareID) {
				return importantSquares[count];
			}
		}

		return null;
	}

	/**
	 * Returns the first square in row-major order holding the floater type, or null.
	 */
	public GridSquareBase_Timer getSquareOfFloaterID(short floaterID) {
		int count;

		for (count = 0; count < importantSquares.length; count++) {
			if (importantSquares[count].floaterTypeID == floaterID) {
				return importantSquares[count];
			}
		}

		return null;
	}

	/* Returns the square at the given column and row, or null if out of range */
	public GridSquareBase_Timer getSquareFromGridPos(int x, int y) {
		// Row is checked first so an out-of-range row never reaches gridDefinition[y].length.
		if (y < gridDefinition.length && y >= 0) {
			if (x < gridDefinition[y].length && x >= 0) {
				return gridDefinition[y][x];
			}
		}	
		return null;
	}
	
	/**
	 * Copies each value into the square at the same [row][column]; the array must cover every row
	 * and column of the grid.
	 */
	public void setGridIDs(short[][] IDs) {
		int countX;
		int countY;
		for (countX = 0; countX < gridDefinition.length; countX++) {
			for (countY = 0; countY < gridDefinition[countX].length; countY++) {
				gridDefinition[countX][countY].id = IDs[countX][countY];
			}
		}
	}

	/**
	 * Stores raw values that onDraw uses directly as indexes into mBitmapArray, not drawable ids.
	 */
	public void setGridBackImages(short[][] IDs) {
		int countX;
		int countY;
		for (countX = 0; countX < gridDefinition.length; countX++) {
			for (countY = 0; countY < gridDefinition[countX].length; countY++) {
				gridDefinition[countX][countY].baseImageID = IDs[countX][countY];
			}
		}
	}

	/**
	 * Sets floater indexes only; floaterTypeID and floaterAlpha are left as they are, unlike a
	 * load through loadFloaterImage.
	 */
	public void setGridFloatImages(short[][] IDs) {
		int countX;
		int countY;
		for (countX = 0; countX < gridDefinition.length; countX++) {
			for (countY = 0; countY < gridDefinition[countX].length; countY++) {
				gridDefinition[countX][countY].floaterImageID = IDs[countX][countY];
			}
		}
	}

	/**
	 * Estates are relative units and take effect only at the next refreshGridPositions, which
	 * turns them into pixel sizes.
	 */
	public void setGridEstateX(short[][] estates) {
		int countX;
		int countY;
		for (countX = 0; countX < gridDefinition.length; countX++) {
			for (countY = 0; countY < gridDefinition[countX].length; countY++) {
				gridDefinition[countX][countY].estateX = estates[countX][countY];
			}
		}
	}

	public void setGridEstateY(short[][] estates) {
		int countX;
		int countY;
		for (countX = 0; countX < gridDefinition.length; countX++) {
			for (countY = 0; countY < gridDefinition[countX].length; countY++) {
				gridDefinition[countX][countY].estateY = estates[countX][countY];
			}
		}
	}

	/**
	 * Called at the end of refreshGridPositions with the possibly swapped width and height, after
	 * every square has its pixel size and position.
	 */
	public void postRefreshGridPositionsSpecific(int width, int height) {
	}

	public void refreshGridPositions(int width, int height) {
		/*
		Find total width and height of the grid estate and
		scale all squares to fit the view
		*/
		if (width <= 0 || height <= 0) {
			return;
		}

		// In rotated layout the grid is fitted as if the view were turned, so width and height
		// swap before scaling.
		if (mRotate90Degrees) {
			int oldWidth = width;
			width = height;
			height = oldWidth;
		}
	
		int countX;
		int countY;
		int scaleWidth;
		int scaleHeight = 0;
		float scale;
		
		// Cached square bitmaps were rendered at the old square sizes, so the cache is emptied
		// here; images must be reloaded afterwards.
		clearAllBitmaps();
	
		/* Find the size to scale the basic grid to in order to fit the view */
		for (countY = 0; countY < gridDefinition.length; countY++) {
			// Row 0 supplies the total width and column 0 the total height, so every row is
			// assumed to sum to the same estate width and every column to the same estate height.
			scaleHeight += gridDefinition[countY][0].estateY;
		}
		scaleWidth = 0;
		for (countX = 0; countX < gridDefinition[0].length; countX++) {
			scaleWidth += gridDefinition[0][countX].estateX;
		}

		// The smaller of the two fits is used so the whole grid fits. Example: estate 8 wide and
		// 10 high in a 400x600 view gives 50 and 60 px per unit; scale 50 makes a 400x500 grid,
		// centred with a 50 px top margin.
		scale = (float) width / scaleWidth;
		if ((float) height / scaleHeight < scale) {
			scale = (float) height / scaleHeight;
		}
	
		/* set the new square sizes */
		for (countY = 0; countY < gridDefinition.length; countY++) {
			for (countX = 0; countX < gridDefinition[countY].length; countX++) {
				GridSquareBase_Timer workingSquare;
				workingSquare = gridDefinition[countY][countX];
				// Sizes are truncated to short, so the summed grid can be a few pixels smaller
				// than the space available; the centring below absorbs the difference.
				workingSquare.sizeX = (short) (scale * workingSquare.estateX);
				workingSquare.sizeY = (short) (scale * workingSquare.estateY);
			}
		}
	
		mGridWidth = 0;
		mGridHeight = 0;
		for (countX = 0; countX < gridDefinition.length; countX++) {
			mGridHeight += gridDefinition[countX][0].sizeY;
		}
		for (countX = 0; countX < gridDefinition[0].length; countX++) {
			mGridWidth += gridDefinition[0][countX].sizeX;
		}
	
		// Center the board within the space available
		int centerStartX = (width / 2) - (mGridWidth / 2);
		int centerStartY = (height / 2) - (mGridHeight / 2);

		int currentStartX = 0;
		int currentStartY;
	
		// Rotated layout puts rows from the right edge leftwards and columns from the bottom
		// upwards, using the swapped width and height.
		if (mRotate90Degrees) {
			currentStartY = centerStartY;
			/* Position the squares rotated by 90 degrees, remembering the square widths */
			for (countY = 0; countY < gridDefinition.length; countY++) {
				currentStartX = 0;
				for (countX = 0; countX < gridDefinition[countY].length; countX++) {
					gridDefinition[countY][countX].posX = (short) (height - currentStartY - gridDefinition[countY][countX].sizeY);
					gridDefinition[countY][countX].posY = (short) (width - currentStartX - centerStartX - gridDefinition[countY][countX].sizeX);
					currentStartX += gridDefinition[countY][countX].sizeX;
				}
				currentStartY += gridDefinition[countY][0].sizeY;
			}
		} else {
			currentStartY = centerStartY;
			for (countY = 0; countY < gridDefinition.length; countY++) {
				currentStartX = centerStartX;
				for (countX = 0; countX < gridDefinition[countY].length; countX++) {
					gridDefinition[countY][countX].posX = (short) currentStartX;
					gridDefinition[countY][countX].posY = (short) currentStartY;
					currentStartX += gridDefinition[countY][countX].sizeX;
				}
				currentStartY += gridDefinition[countY][0].sizeY;
			}
		}

		postRefreshGridPositionsSpecific(width, height);
	}

	/**
	 * Moves every square already marked beingAnimated from the start shift towards start plus end
	 * shift, easing over animMills; the first step runs from the handler queue, not before this
	 * returns.
	 */
	public void setupAnimation(int moveStartShiftX, int moveStartShiftY, int moveEndShiftX, int moveEndShiftY, float rotateStart, float rotateEnd, int animMills) {
		viewAccessMode = MODE_ANIMATING;
		m_animationPassive = false;
		m_animationType = ANIMATION_MOVE;
		m_animationLengthMillisecs = animMills;
		m_animateTimePassed = 0;
		m_animateTimeStart = SystemClock.elapsedRealtime();
		m_animateRepeats = 0;
		m_animateMoveStartShiftX = moveStartShiftX;
		m_animateMoveStartShiftY = moveStartShiftY;
		m_animateMoveEndShiftX = moveEndShiftX;
		m_animateMoveEndShiftY = moveEndShiftY;
		m_animateRotateStart = rotateStart;
		m_animateRotateEnd = rotateEnd;
		m_animateTimeMax = animMills;

		if (mRedrawHandler != null) {
			mRedrawHandler.sendRedrawMessage();
		}
	}

	/**
	 * The offset is added to elapsed time in frame animations, so a negative value delays this
	 * square's frames, and subtracted in drops, so a positive value delays its fall.
	 */
	public void setFrameAnimOffset_SquareID(int squareID, int offsetTime) {
		GridSquareBase_Timer square = getSquare(squareID);
		if (square != null) {
			square.frameAnimOffsetTime = (short) offsetTime;
		}
	}

	/**
	 * Frames play once across animMills, then the last loaded frame stays until secondMills more
	 * have passed; for example animMills 400 and secondMills 600 end the pass at 1000 ms. The
	 * first step runs before this returns.
	 */
	public void setupAnimation_Frame(int[] frames, int secondMills, int frameType, int repeats, int animMills, boolean passive) {
		m_animationPassive = passive;
		if (passive) {
			viewAccessMode = MODE_GAMEPLAY;
		} else {
			viewAccessMode = MODE_ANIMATING;
		}
		m_animationType = ANIMATION_FRAME;
		m_animateFrameType = frameType;
		m_animationLengthMillisecs = animMills;
		m_animateRepeats = repeats;
		m_animateTimePassed = 0;
		m_animateTimeStart = SystemClock.elapsedRealtime();
		m_animateTimeMax = animMills + secondMills;

		m_animateFrameDrawableIDs = frames;

		animationUpdate();
	}

	/**
	 * End shift is the target square's position minus the source's, e.g. source at (100,50) and
	 * target at (150,50) gives (50,0), with a start shift of 0; if either id is unknown no
	 * animation is set up.
	 */
	public void setupAnimation_Auto(int fromSquareID, int targSquareID, int animMills) {
		setBeingAnimated_SquareID(fromSquareID);
		GridSquareBase_Timer square = getSquare(fromSquareID);
		GridSquareBase_Timer targetSquare = getSquare(targSquareID);

		if (square == null || targetSquare == null) {
			return;
		}

		viewAccessMode = MODE_ANIMATING;
		m_animationPassive = false;
		m_animationType = ANIMATION_MOVE;
		m_animationLengthMillisecs = animMills;
		m_animateTimePassed = 0;
		m_animateTimeStart = SystemClock.elapsedRealtime();
		m_animateRepeats = 0;
		m_animateMoveStartShiftX = 0;
		m_animateMoveStartShiftY = 0;
		m_animateMoveEndShiftX = targetSquare.posX - square.posX;
		m_animateMoveEndShiftY = targetSquare.posY - square.posY;
		m_animateTimeMax = animMills;

		if (mRedrawHandler != null) {
			mRedrawHandler.sendRedrawMessage();
		}
	}

	/**
	 * Same as the other overload plus a rotation range; the square's floaterRotation is set to
	 * rotateStart straight away, before the first queued step.
	 */
	public void setupAnimation_Auto(int fromSquareID, int targSquareID, float rotateStart, float rotateEnd, int animMills) {
		setBeingAnimated_SquareID(fromSquareID);
		GridSquareBase_Timer square = getSquare(fromSquareID);
		GridSquareBase_Timer targetSquare = getSquare(targSquareID);

		if (square == null || targetSquare == null) {
			return;
		}

		viewAccessMode = MODE_ANIMATING;
		m_animationPassive = false;
		m_animationType = ANIMATION_MOVE;
		m_animationLengthMillisecs = animMills;
		m_animateTimePassed = 0;
		m_animateTimeStart = SystemClock.elapsedRealtime();
		m_animateRepeats = 0;
		m_animateMoveStartShiftX = 0;
		m_animateMoveStartShiftY = 0;
		m_animateMoveEndShiftX = targetSquare.posX - square.posX;
		m_animateMoveEndShiftY = targetSquare.posY - square.posY;
		m_animateRotateStart = rotateStart;
		m_animateRotateEnd = rotateEnd;

		square.floaterRotation = m_animateRotateStart;

		m_animateTimeStart = SystemClock.elapsedRealtime();
		m_animateTimeMax = animMills;

		if (mRedrawHandler != null) {
			mRedrawHandler.sendRedrawMessage();
		}

	}

	/**
	 * frameType is stored in m_animateFrameType, which animationUpdate reads as 1 for base alpha,
	 * 3 for extra alpha and anything else for floater alpha. Each repeat flips
	 * m_animationDirection, so the fade alternates start to end, then end to start.
	 */
	public void setupAnimation_Alpha(int startAlpha, int endAlpha, int frameType, int repeats, int animMills, boolean passive) {
		m_animationPassive = passive;
		if (passive) {
			viewAccessMode = MODE_GAMEPLAY;
		} else {
			viewAccessMode = MODE_ANIMATING;
		}
		m_animationType = ANIMATION_ALPHA;
		m_animateFrameType = frameType;
		m_animationLengthMillisecs = animMills;
		m_animateTimeMax = animMills;
		m_animateRepeats = repeats;
		m_animationDirection = 1;

		m_animateTimePassed = 0;
		m_animateTimeStart = SystemClock.elapsedRealtime();

		m_animateAlphaStart = startAlpha;
		m_animateAlphaEnd = endAlpha;

		// Running the first step here gives animated squares the starting alpha before this
		// returns.
		animationUpdate();

	}

	/**
	 * Drops beingAnimated squares with a quadratic fall from the start shift until each reaches
	 * moveEndShiftY; animMills bounds how long each square may fall, and 10000 ms caps the whole
	 * pass, which normally ends once every square has landed.
	 */
	public void setupAnimation_Drop(int moveStartShiftX, int moveStartShiftY, int moveEndShiftX, int moveEndShiftY, float speedScaler, int animMills) {
		viewAccessMode = MODE_ANIMATING;
		m_animationPassive = false;
		m_animationType = ANIMATION_MOVE_DROP;
		m_animationLengthMillisecs = animMills;
		m_animateTimePassed = 0;
		m_animateTimeStart = SystemClock.elapsedRealtime();
		m_animateRepeats = 0;
		m_animateMoveStartShiftX = moveStartShiftX;
		m_animateMoveStartShiftY = moveStartShiftY;
		m_animateMoveEndShiftX = moveEndShiftX;
		m_animateMoveEndShiftY = moveEndShiftY;
		m_animateTimeMax = 10000;
		m_animateMoveDropSpeedScaler = speedScaler;

		if (mRedrawHandler != null) {
			mRedrawHandler.sendRedrawMessage();
		}
	}

	/**
	 * Like setupAnimation_Drop, with the fall target taken from the target square's position
	 * relative to the source square.
	 */
	public void setupAnimation_Drop_Auto(int fromSquareID, int targSquareID, float scaler, int animMills) {
		setBeingAnimated_SquareID(fromSquareID);
		GridSquareBase_Timer square = getSquare(fromSquareID);
		GridSquareBase_Timer targetSquare = getSquare(targSquareID);

		if (square == null || targetSquare == null) {
			return;
		}

		viewAccessMode = MODE_ANIMATING;
		m_animationPassive = false;
		m_animationType = ANIMATION_MOVE_DROP;
		m_animationLengthMillisecs = animMills;
		m_animateTimePassed = 0;
		m_animateTimeStart = SystemClock.elapsedRealtime();
		m_animateRepeats = 0;
		m_animateMoveStartShiftX = 0;
		m_animateMoveStartShiftY = 0;
		m_animateMoveEndShiftX = targetSquare.posX - square.posX;
		m_animateMoveEndShiftY = targetSquare.posY - square.posY;
		m_animateTimeMax = 10000;
		m_animateMoveDropSpeedScaler = scaler;

		if (mRedrawHandler != null) {
			mRedrawHandler.sendRedrawMessage();
		}
	}

	/**
	 * Order matters: the buffer is sized first, the subclass hook may set rotation or other layout
	 * flags, squares are then scaled and positioned, and only then does refreshBoardState reload
	 * the images that refreshGridPositions discarded.
	 */
	@Override
	protected void onSizeChanged(int currentWidth, int currentHeight, int oldWidth, int oldHeight) {
		if (!mViewInitialised) {
			return;
		}

		mControlWidth = currentWidth;
		mControlHeight = currentHeight;

		mRotate90Degrees = false;

		// Recreate the main buffer at the new size
		if (mMainBuffer != null) {
			mMainBuffer.recycle();
			mMainBuffer = Bitmap.createBitmap(mControlWidth, mControlHeight, Bitmap.Config.ARGB_8888);
			mMainBufferCanvas = new Canvas(mMainBuffer);
		} else {
			mMainBuffer = Bitmap.createBitmap(currentWidth, currentHeight, Bitmap.Config.ARGB_8888);
			mMainBufferCanvas = new Canvas(mMainBuffer);
		}

		setFocusable(true);

		onSizeChangedSpecific(currentWidth, currentHeight);

		refreshGridPositions(currentWidth, currentHeight);
		refreshBoardState(false);
		
		// A zero old size means the first layout; any later resize also calls wakeupUISpecific.
		if (!(oldWidth == 0 || oldHeight == 0)) {
			wakeupUISpecific();
		}
	}

	// Called when the view is resized from a non-zero size.
	public void wakeupUISpecific() {
	}
	
	public boolean hasViewBeenInitialised() {
		return mViewInitialised;
	}

	public abstract void onSizeChangedSpecific(int currentWidth, int currentHeight);

	/**
	 * The repaint rectangle covers both where the square was drawn, with the old shift, and where
	 * it will be drawn, so the vacated pixels are cleared too. Nothing happens unless the square
	 * is animated and its shift changed or a redraw is forced.
	 */
	public void setDragShift_Single(GridSquareBase_Timer movingItem, int shiftX, int shiftY, boolean forceRedraw) {
		int rectMinX;
		int rectMinY;
		int rectMaxX;
		int rectMaxY;

		if (movingItem.beingAnimated && (shiftX != 0 || shiftY != 0 || forceRedraw)) {
			rectMinX = movingItem.posX + movingItem.floaterShiftX;
			rectMinY = movingItem.posY + movingItem.floaterShiftY;
			rectMaxX = rectMinX + movingItem.sizeX;
			rectMaxY = rectMinY + movingItem.sizeY;

			if (rectMinX >= 9999) {
				rectMinX = 9999;
			}
			if (rectMinY >= 9999) {
				rectMinY = 9999;
			}
			if (rectMaxX <= 0) {
				rectMaxX = 0;
			}
			if (rectMaxY <= 0) {
				rectMaxY = 0;
			}

			movingItem.floaterShiftX = shiftX;
			movingItem.floaterShiftY = shiftY;

			int newRectMinX = movingItem.posX + shiftX;
			int newRectMinY = movingItem.posY + shiftY;
			int newRectMaxX = newRectMinX + movingItem.sizeX;
			int newRectMaxY = newRectMinY + movingItem.sizeY;

			if (newRectMinX < rectMinX) {
				rectMinX = newRectMinX;
			}
			if (newRectMinY < rectMinY) {
				rectMinY = newRectMinY;
			}
			if (newRectMaxX > rectMaxX) {
				rectMaxX = newRectMaxX;
			}
			if (newRectMaxY > rectMaxY) {
				rectMaxY = newRectMaxY;
			}

			addMovingRectToFrameDrawData(rectMinX, rectMinY, rectMaxX, rectMaxY, movingItem);
		}
	}

	/**
	 * Applies one shift and rotation to every animated square, queuing for each a repaint that
	 * covers its old and new positions.
	 */
	public void setDragShift(int shiftX, int shiftY, float rotation, boolean biggerPiece) {
		int count;

		int rectMinX;
		int rectMinY;
		int rectMaxX;
		int rectMaxY;

		for (count = 0; count < importantSquares.length; count++) {
			if (importantSquares[count].beingAnimated) {
				int posX = importantSquares[count].posX;
				int posY = importantSquares[count].posY;
				int rectSizeX = importantSquares[count].sizeX;
				int rectSizeY = importantSquares[count].sizeY;

				// A rotating piece can reach outside its square, so the repaint box becomes a
				// square 10/7 times the longer side, centred on the piece; 10/7 exceeds the square
				// root of 2, so it covers a square turned to any angle. Example: 70x50 becomes
				// 100x100, moved left 15 and up 25.
				if (biggerPiece) {
					if (rectSizeX > rectSizeY) {
						rectSizeY = rectSizeX;
					} else {
						rectSizeX = rectSizeY;
					}

					rectSizeX = (rectSizeX * 10) / 7;
					rectSizeY = (rectSizeY * 10) / 7;

					posX -= ((rectSizeX - importantSquares[count].sizeX) / 2);
					posY -= ((rectSizeY - importantSquares[count].sizeY) / 2);
				}

				rectMinX = posX + importantSquares[count].floaterShiftX;
				rectMinY = posY + importantSquares[count].floaterShiftY;
				rectMaxX = rectMinX + rectSizeX;
				rectMaxY = rectMinY + rectSizeY;

				if (rectMinX >= 9999) {
					rectMinX = 9999;
				}
				if (rectMinY >= 9999) {
					rectMinY = 9999;
				}
				if (rectMaxX <= 0) {
					rectMaxX = 0;
				}
				if (rectMaxY <= 0) {
					rectMaxY = 0;
				}

				importantSquares[count].floaterShiftX = shiftX;
				importantSquares[count].floaterShiftY = shiftY;
				importantSquares[count].floaterRotation = rotation;

				int newRectMinX = posX + shiftX;
				int newRectMinY = posY + shiftY;
				int newRectMaxX = newRectMinX + rectSizeX;
				int newRectMaxY = newRectMinY + rectSizeY;

				if (newRectMinX < rectMinX) {
					rectMinX = newRectMinX;
				}
				if (newRectMinY < rectMinY) {
					rectMinY = newRectMinY;
				}
				if (newRectMaxX > rectMaxX) {
					rectMaxX = newRectMaxX;
				}
				if (newRectMaxY > rectMaxY) {
					rectMaxY = newRectMaxY;
				}

				addMovingRectToFrameDrawData(rectMinX, rectMinY, rectMaxX, rectMaxY, importantSquares[count]);
			}
		}
	}

	/**
	 * Builds one dirty area from the rectangle, the moving square and every grid square whose
	 * bounds overlap it, so the squares under the piece are repainted with it; squares with id -1
	 * count too, as this scans gridDefinition.
	 */
	public void addMovingRectToFrameDrawData(int rectMinX, int rectMinY, int rectMaxX, int rectMaxY, GridSquareBase_Timer rectSquare) {
		int x;
		int y;

		AreaToDraw areaDraw = new AreaToDraw();
		Rect rect = new Rect(rectMinX, rectMinY, rectMaxX, rectMaxY);
		areaDraw.setRect(rect);
		areaDraw.addGridSquare(rectSquare);

		for (y = 0; y < gridDefinition.length; y++) {
			for (x = 0; x < gridDefinition[y].length; x++) {
				mRectTemp.set(gridDefinition[y][x].posX, gridDefinition[y][x].posY, gridDefinition[y][x].posX + gridDefinition[y][x].sizeX, gridDefinition[y][x].posY + gridDefinition[y][x].sizeY);

				if (Rect.intersects(rect, mRectTemp)) {
					areaDraw.addGridSquare(gridDefinition[y][x]);
				}
			}
		}

		updateFrameDrawData(areaDraw);
	}

	/**
	 * One animation step, run from the refresh handler or directly by the frame and alpha setups.
	 * It recomputes elapsed time, handles restarts and completion, and otherwise applies the
	 * current state and queues the next refresh.
	 */
	public void animationUpdate() {
		int count;
		float progressPercentage;

		long tempCurrentTime = SystemClock.elapsedRealtime();
		int tempRepeatCount;

		// m_animateTimePassed is updated here as a side effect. Example: 250 ms into a 1000 ms
		// animation gives 0.25; the fraction is capped at 1 once time runs past the length.
		progressPercentage = (float) (m_animateTimePassed = (int) (tempCurrentTime - m_animateTimeStart)) / m_animationLengthMillisecs;
		if (progressPercentage > 1) {
			progressPercentage = 1;
		}

		// Locked mode, or a non-passive animation once the mode is back to gameplay, does nothing
		// and queues nothing, which ends the loop.
		if (viewAccessMode == MODE_ANIMATING || (viewAccessMode == MODE_GAMEPLAY && m_animationPassive)) {
			/* Restart repeating animations once their time has run out, reversing direction each time */
			if (m_animateTimePassed >= m_animateTimeMax) {
				// Other types restart from now while repeats remain, flipping direction each time.
				if (m_animationType != ANIMATION_MOVE) {
					if (m_animateRepeats == -1) {
						tempRepeatCount = 1; // Repeat indefinitely
					} else {
						tempRepeatCount = 0;
					}
					if (m_animateRepeats > 0) {
						m_animateRepeats--;
						tempRepeatCount = 1;
					}
					if (tempRepeatCount != 0) {
						m_animateTimePassed = 0;
						m_animateTimeStart = tempCurrentTime;
						m_animationDirection = -m_animationDirection;
					}
				}
			}
			// Still expired means no restart happened, so the pass finishes here and no further
			// refresh is queued.
			if (m_animateTimePassed >= m_animateTimeMax) {
				if (!m_animationPassive) {
					// The subclass applies the finished move first; a true return from
					// gameSpecificGetNextAnimation leaves the mode and handler as they are, so any
					// animation chained there carries the loop on.
					gameSpecificMakeMove(false);
					if (!gameSpecificGetNextAnimation()) {
						// No further animation queued, so return control to gameplay
						mActivityHandler.sendMessage(mActivityHandler.obtainMessage(m_animationType));
						viewAccessMode = MODE_GAMEPLAY;
						postAnimationRefreshBoardState(false);
					}
				} else {
					if (mAutoRefreshAfterPassiveAnim) {
						refreshBoardState(false);
					}
				}
			} else {
				if (m_animationType == ANIMATION_MOVE) {
					// Eases in and out along half a sine wave. Example: progress 0.25 gives
					// (sin(-π/4)+1)/2 ≈ 0.146, so an end shift of 100 px yields 14 px; progress
					// 0.5 gives exactly 0.5.
					double polishedPercentage = (((Math.sin(progressPercentage * Math.PI - Math.PI / 2)) + 1) / 2);
					// This comes out 0 to 1

					int shiftX = (int) (polishedPercentage * m_animateMoveEndShiftX);
					int shiftY = (int) (polishedPercentage * m_animateMoveEndShiftY);
					int rotation = (int) (polishedPercentage * (m_animateRotateEnd - m_animateRotateStart));
					// The shifts and the rotation change are truncated to ints. A non-zero
					// rotation range passes biggerPiece to setDragShift.
					boolean rotating = (m_animateRotateEnd - m_animateRotateStart) != 0;

					// Keeps the eased shift from exceeding the end shift in magnitude.
					if (Math.abs(shiftX) > Math.abs(m_animateMoveEndShiftX)) {
						shiftX = m_animateMoveEndShiftX;
					}

					if (Math.abs(shiftY) > Math.abs(m_animateMoveEndShiftY)) {
						shiftY = m_animateMoveEndShiftY;
					}

					// The start shift is added after easing, so the end shift acts as a distance
					// travelled, not an absolute position.
					setDragShift(m_animateMoveStartShiftX + shiftX, m_animateMoveStartShiftY + shiftY, m_animateRotateStart + rotation, rotating);
				} else if (m_animationType == ANIMATION_FRAME) {

					for (count = 0; count < importantSquares.length; count++) {
						if (importantSquares[count].beingAnimated) {
							// The per-square offset moves this square's timeline; a square before
							// its start or past the length keeps whatever image it has.
							int animateProgressTime = importantSquares[count].frameAnimOffsetTime + m_animateTimePassed;
							if (animateProgressTime < 0) {
								continue;
							}
							if (animateProgressTime >= m_animationLengthMillisecs) {
								continue;
							}
							// Example: with 4 frames over 1000 ms and no offset, 600 ms gives
							// 600*4/1000 = frame 2.
							int tempFrame = animateProgressTime * m_animateFrameDrawableIDs.length / (int) m_animationLengthMillisecs;
							if (tempFrame < 0) {
								tempFrame = 0;
							}
							if (tempFrame >= m_animateFrameDrawableIDs.length) {
								tempFrame = m_animateFrameDrawableIDs.length - 1;
							}
							if (m_animateFrameType == ANIMATION_FRAME_BASE) {
								// Each frame goes through loadSquareImage, so every distinct frame
								// drawable takes a cache slot on first use, sized to the square
								// that first asks for it.
								loadSquareImage(BITMAP_IMAGE_BASE, importantSquares[count].id, m_animateFrameDrawableIDs[tempFrame], -1, true, null);
							} else if (m_animateFrameType == ANIMATION_FRAME_HIGHLIGHT) {
								loadSquareImage(BITMAP_IMAGE_HIGHLIGHT, importantSquares[count].id, m_animateFrameDrawableIDs[tempFrame], -1, true, null);
							} else {
								loadSquareImage(BITMAP_IMAGE_FLOATER, importantSquares[count].id, m_animateFrameDrawableIDs[tempFrame], -1, true, null);
							}
						}
					}

				} else if (m_animationType == ANIMATION_ALPHA) {

					// Linear in time over m_animateTimeMax. Example: start 0, end 255, 1000 ms and
					// 250 ms passed give 63; on a reversed pass that becomes 255 - 63 = 192.
					int alphaVal = (int) (m_animateTimePassed * (float) (m_animateAlphaEnd - m_animateAlphaStart) / m_animateTimeMax);

					if (m_animationDirection == -1) {
						alphaVal = (m_animateAlphaEnd - m_animateAlphaStart) - alphaVal;
					}

					alphaVal += m_animateAlphaStart;

					for (count = 0; count < importantSquares.length; count++) {
						if (importantSquares[count].beingAnimated) {
							if (m_animateFrameType == ANIMATION_FRAME_BASE) {
								importantSquares[count].baseAlpha = (short) alphaVal;
							} else if (m_animateFrameType == ANIMATION_FRAME_EXTRA) {
								importantSquares[count].extraAlpha = (short) alphaVal;
							} else {
								importantSquares[count].floaterAlpha = (short) alphaVal;
							}

							// Only the square's own rectangle is repainted, since an alpha change
							// does not move it.
							AreaToDraw areaToRefresh = new AreaToDraw();
							Rect rect = new Rect(importantSquares[count].posX, importantSquares[count].posY, importantSquares[count].posX + importantSquares[count].sizeX, importantSquares[count].posY + importantSquares[count].sizeY);
							areaToRefresh.setRect(rect);
							areaToRefresh.addGridSquare(importantSquares[count]);

							updateFrameDrawData(areaToRefresh);
						}
					}
				} else if (m_animationType == ANIMATION_MOVE_DROP) {
					boolean allAtRest = true;
					for (count = 0; count < importantSquares.length; count++) {
						if (importantSquares[count].beingAnimated) {
							int dropTime = m_animateTimePassed - importantSquares[count].frameAnimOffsetTime;
							if (dropTime < 0) {
								continue;
							}
							if (dropTime >= m_animationLengthMillisecs) {
								continue;
							}
							// The fall grows with the square of time: 300 ms gives z = 20 and a
							// 400 px drop. Once start plus fall reaches the end shift the square
							// is pinned there with a forced redraw.
							float z = dropTime / 15.0F;
							int dropValY = (int) (z * z);
							if (m_animateMoveStartShiftY + dropValY >= m_animateMoveEndShiftY) {
								setDragShift_Single(importantSquares[count], m_animateMoveStartShiftX, m_animateMoveEndShiftY, true);
							} else {
								setDragShift_Single(importantSquares[count], m_animateMoveStartShiftX, m_animateMoveStartShiftY + dropValY, false);
								allAtRest = false;
							}
						}
					}
					// Setting the max to the elapsed time makes the next queued step take the
					// completion path.
					if (allAtRest) { 
						// Every piece has landed, so end the animation now
						m_animateTimeMax = m_animateTimePassed;
					}
				}
				// Queued even when the pass has just been ended so that one more update runs the
				// completion.
				if (mRedrawHandler != null) {
					mRedrawHandler.sendRedrawMessage();
				}
			}
		}
	}

	/**
	 * null requests a full repaint, which discards queued areas and makes later addRectToDraw
	 * calls no-ops until onDraw runs; invalidate schedules that onDraw.
	 */
	public void updateFrameDrawData(AreaToDraw areaToDraw) {
		invalidate();
		if (areaToDraw == null) {
			mFrameDrawData.setRenderAll();
		} else {
			mFrameDrawData.addRectToDraw(areaToDraw);
		}
	}

	/**
	 * Focus decides whether highlights show, so the whole view is repainted on every focus change.
	 */
	@Override
	protected void onFocusChanged(boolean gotFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gotFocus, direction, previouslyFocusedRect);
		mHasFocus = gotFocus;
		updateFrameDrawData(null);
	}

	/**
	 * Returns true only when the slot's index actually changes. For floaters the type id is
	 * replaced by overrideFloaterType as well, and a non-empty floater is reset to full opacity;
	 * with an unchanged index neither happens. Unknown image types use the custom slot.
	 */
	public boolean setImageId(int imageType, GridSquareBase_Timer square, int bitmapID, int overrideFloaterType) {
		boolean imageIDChanged = false;
		int oldBitmapID;

		switch (imageType) {
			case BITMAP_IMAGE_OVERLAY:
				oldBitmapID = square.overlayImageID;
				break;
			case BITMAP_IMAGE_OVERLAY2:
				oldBitmapID = square.overlay2ImageID;
				break;
			case BITMAP_IMAGE_FLOATER:
				oldBitmapID = square.floaterImageID;
				break;
			case BITMAP_IMAGE_HIGHLIGHT:
				oldBitmapID = square.highlightImageID;
				break;
			case BITMAP_IMAGE_EXTRA:
				oldBitmapID = square.extraImageID;
				break;
			case BITMAP_IMAGE_BASE:
				oldBitmapID = square.baseImageID;
				break;
			default:
				oldBitmapID = square.customImageID;
				break;
		}

		if (bitmapID != oldBitmapID) {
			imageIDChanged = true;
			switch (imageType) {
				case BITMAP_IMAGE_OVERLAY:
					square.overlayImageID = (short) bitmapID;
					break;
				case BITMAP_IMAGE_OVERLAY2:
					square.overlay2ImageID = (short) bitmapID;
					break;
				case BITMAP_IMAGE_FLOATER:
					square.floaterImageID = (short) bitmapID;

					square.floaterTypeID = (short) overrideFloaterType;
					if (bitmapID != -1) {
						square.floaterAlpha = 255;
					}

					break;
				case BITMAP_IMAGE_HIGHLIGHT:
					square.highlightImageID = (short) bitmapID;
					break;
				case BITMAP_IMAGE_EXTRA:
					square.extraImageID = (short) bitmapID;
					break;
				case BITMAP_IMAGE_BASE:
					square.baseImageID = (short) bitmapID;
					break;
				default:
					square.customImageID = (short) bitmapID;
					break;
			}
		}

		return imageIDChanged;
	}

	/**
	 * Resolves the drawable to a cache index, -1 for drawableID -1 or a full cache, then stores it
	 * on the square; a change queues a repaint of that square alone. forceRedraw with no change
	 * only invalidates, which re-presents the buffer without repainting any area.
	 */
	public void loadSquareImage(int imageType, int squareID, int drawableID, int overrideFloaterType, boolean forceRedraw, Bitmap.Config format) {
		int bitmapID = -1;
		boolean imageIDChanged;

		if (format == null) {
			format = Bitmap.Config.ARGB_8888;
		}

		if (drawableID != -1) {
			bitmapID = getBitmapIndex(squareID, drawableID, format, false, false);
		}

		GridSquareBase_Timer square = getSquare(squareID);

		if (square == null) {
			return;
		}

		imageIDChanged = setImageId(imageType, square, bitmapID, overrideFloaterType);

		if (imageIDChanged) {
			AreaToDraw areaToRefresh = new AreaToDraw();
			Rect rect = new Rect(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);
			areaToRefresh.setRect(rect);
			areaToRefresh.addGridSquare(square);
			updateFrameDrawData(areaToRefresh);
		} else {
			if (forceRedraw) {
				invalidate();
			}
		}
	}

	public void loadFloaterImage(int squareID, int drawableID, short floaterType) {
		loadSquareImage(BITMAP_IMAGE_FLOATER, squareID, drawableID, floaterType, false, null);
	}

	public void loadBaseImage(int squareID, int drawableID) {
		loadSquareImage(BITMAP_IMAGE_BASE, squareID, drawableID, -1, false, null);
	}

	// drawableID -1 clears the background, so the next one can be loaded
	public void loadBackgroundImage(int drawableID) {
		if (drawableID == -1) {
			if (mBitmapBackground != null) {
				mBitmapBackground.recycle();
				mBitmapBackground = null;
			}
			return;
		}
		loadFullViewImage(BITMAP_BACKGROUND, drawableID);
	}

	/**
	 * Full-view bitmaps are sized to the grid, swapped when rotated, so refreshGridPositions must
	 * have run; a zero grid size makes Bitmap.createBitmap throw. A slot that is already loaded is
	 * kept, so loading a different image needs the slot cleared first, as loadBackgroundImage(-1)
	 * does for the background.
	 */
	public void loadFullViewImage(int bitmapIndex, int drawableID) {
		// Each case falls through: skip loading if this or any later bitmap is already set
		switch (bitmapIndex) {
			case BITMAP_BACKGROUND:
				if (mBitmapBackground != null) {
					return;
				}
			case BITMAP_BACKGROUND_LOWQUAL:
				if (mBitmapBackground != null) {
					return;
				}
			case BITMAP_BACKGROUND_NOALPHA:
				if (mBitmapBackground != null) {
					return;
				}
			case BITMAP_BACKGROUND_2:
				if (mBitmapBackground2 != null) {
					return;
				}
			case BITMAP_FOREGROUND:
				if (mBitmapForeground != null) {
					return;
				}
			default:
				if (mBitmapForeground != null) {
					return;
				}
				break;
		}

		Resources resources = getContext().getResources();
		Drawable ourDrawable = resources.getDrawable(drawableID);
		Canvas tempCanvas;
		int useX = mGridWidth;
		int useY = mGridHeight;

		if (mRotate90Degrees) {
			useX = mGridHeight;
			useY = mGridWidth;
		}

		// The lower-quality configs trade colour depth for memory: ARGB_4444 keeps alpha, RGB_565
		// drops it.
		switch (bitmapIndex) {
			case BITMAP_BACKGROUND:
				mBitmapBackground = Bitmap.createBitmap(useX, useY, Bitmap.Config.ARGB_8888);
				tempCanvas = new Canvas(mBitmapBackground);
				break;
			case BITMAP_BACKGROUND_LOWQUAL:
				mBitmapBackground = Bitmap.createBitmap(useX, useY, Bitmap.Config.ARGB_4444);
				tempCanvas = new Canvas(mBitmapBackground);
				break;
			case BITMAP_BACKGROUND_NOALPHA:
				mBitmapBackground = Bitmap.createBitmap(useX, useY, Bitmap.Config.RGB_565);
				tempCanvas = new Canvas(mBitmapBackground);
				break;
			case BITMAP_BACKGROUND_2:
				mBitmapBackground2 = Bitmap.createBitmap(useX, useY, Bitmap.Config.ARGB_8888);
				tempCanvas = new Canvas(mBitmapBackground2);
				break;
			case BITMAP_FOREGROUND:
				mBitmapForeground = Bitmap.createBitmap(useX, useY, Bitmap.Config.ARGB_4444);
				tempCanvas = new Canvas(mBitmapForeground);
				break;
			default:
				mBitmapForeground = Bitmap.createBitmap(useX, useY, Bitmap.Config.ARGB_4444);
				tempCanvas = new Canvas(mBitmapForeground);
				break;
		}

		ourDrawable.setBounds(0, 0, useX, useY);
		ourDrawable.draw(tempCanvas);
	}

	/**
	 * Repaints only the queued areas into mMainBuffer, then copies the whole buffer to the screen,
	 * so areas outside keep what was last painted. FrameDrawData is reset on every call, including
	 * the early return.
	 */
	@Override 
	public void onDraw(Canvas canvas) {

		super.onDraw(canvas);
	
		// Nothing to draw until the view and the grid are set up
		if (!mViewInitialised || gridDefinition == null || importantSquares == null) {
			mFrameDrawData.renderingDone();
			return;
		}

		boolean renderHighlights = getRenderHighlights();
		boolean renderHighlightsOnAnim = getRenderHighlightsOnAnim() && renderHighlights;
		
		short countX;
		short countY;
		
		mPaint.setAlpha(255);

		// A full repaint becomes one area covering the view with every important square; otherwise
		// overlapping areas are merged first so each overlap is cleared and painted once.
		if (mFrameDrawData.getRenderAll()) {
			mAreaToDraw_RenderAll.clear();
			mAreaToDraw_RenderAll.setActive(true);

			mRect_WholeView.set(0, 0, mControlWidth, mControlHeight);

			mAreaToDraw_RenderAll.setRect(mRect_WholeView);

			for (countX = 0; countX < importantSquares.length; countX++) {
				mAreaToDraw_RenderAll.addGridSquare(importantSquares[countX]);
			}

			mFrameDrawData.clearRectsToDraw();
			mFrameDrawData.addRectToDraw_ForceFullScreen(mAreaToDraw_RenderAll);
		} else {
			mFrameDrawData.consolidateRects();
		}

		for (countY = 0; countY < mFrameDrawData.getRectsToDraw().size(); countY++) {
			AreaToDraw area = mFrameDrawData.getRectsToDraw().get(countY);
			if (!area.isActive()) {
				continue;
			}
			mMainBufferCanvas.save();

			// Clipping limits every layer below to this area, and the CLEAR fill wipes it to
			// transparent so layers do not pile up on earlier frames.
			mMainBufferCanvas.clipRect(area.getRect());
			mClearPaint.setColor(0x00000000);
			mClearPaint.setXfermode(mPdxferMode);
			mMainBufferCanvas.drawRect(area.getRect(), mClearPaint);
			mClearPaint.setXfermode(null);

			mPaint.setAlpha(255);

			// Full-view layers are drawn at a square's position rather than at 0,0, matching their
			// grid-sized bitmaps.
			if (mBitmapBackground != null) {
				if (mRotate90Degrees) {
					mMainBufferCanvas.drawBitmap(mBitmapBackground, gridDefinition[gridDefinition.length - 1][0].posX, gridDefinition[gridDefinition.length - 1][0].posY, mPaint);
				} else {
					mMainBufferCanvas.drawBitmap(mBitmapBackground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
				}
			}	
			if (mBitmapBackground2 != null) {
				if (mRotate90Degrees) {
					mMainBufferCanvas.drawBitmap(mBitmapBackground2, gridDefinition[gridDefinition.length - 1][0].posX, gridDefinition[gridDefinition.length - 1][0].posY, mPaint);
				} else {
				mMainBufferCanvas.drawBitmap(mBitmapBackground2, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
				}
			}

			/* Base images are drawn first. */
			for (countX = 0; countX < area.getGridSquaresToDraw().size(); countX++) {
				GridSquareBase_Timer cSquare = area.getGridSquaresToDraw().get(countX);
				// Every square in the area paints its base first, so floaters drawn afterwards
				// overlap neighbouring bases rather than being hidden by them.
				if (cSquare.baseImageID >= 0) {
					mPaint.setAlpha(cSquare.baseAlpha);
					mMainBufferCanvas.drawBitmap(mBitmapArray[cSquare.baseImageID], cSquare.posX, cSquare.posY, mPaint);
				}
			}

			/* Floaters that are not animated are drawn next. */
			for (countX = 0; countX < area.getGridSquaresToDraw().size(); countX++) {
				GridSquareBase_Timer cSquare = area.getGridSquaresToDraw().get(countX);

				// Highlight, floater and extra images share the floater's shifted position; the
				// highlight goes under the floater at full opacity for a selected piece and half
				// opacity for one only highlighted.
				if (cSquare.floaterImageID >= 0 && (!cSquare.beingAnimated) && (!cSquare.forceRenderLast)) {
					if (renderHighlights) {
						if (cSquare.highlightImageID >= 0) {
							if (cSquare.floaterTypeID == mHighlightedID) {
								if (mPieceSelected) {
									mPaint.setAlpha(255);
								} else {
									mPaint.setAlpha(128);
								}
								mMainBufferCanvas.drawBitmap(mBitmapArray[cSquare.highlightImageID],
										cSquare.posX + cSquare.floaterShiftX,
										cSquare.posY + cSquare.floaterShiftY,
										mPaint);
							}
						}
					}

					mPaint.setAlpha(cSquare.floaterAlpha);
					mMainBufferCanvas.drawBitmap(mBitmapArray[cSquare.floaterImageID],
							cSquare.posX + cSquare.floaterShiftX,
							cSquare.posY + cSquare.floaterShiftY,
							mPaint);
					if (cSquare.extraImageID >= 0) {
						try {
							mPaint.setAlpha(cSquare.extraAlpha);
							mMainBufferCanvas.drawBitmap(mBitmapArray[cSquare.extraImageID],
									cSquare.posX + cSquare.floaterShiftX,
									cSquare.posY + cSquare.floaterShiftY,
									mPaint);
						} catch (Throwable ignored) {
							// Skip the extra image if it cannot be drawn
						}
					}
				}
			}

			/* Animated floaters and those forced to render last are drawn on top. */
			for (countX = 0; countX < area.getGridSquaresToDraw().size(); countX++) {
				GridSquareBase_Timer cSquare = area.getGridSquaresToDraw().get(countX);

				// A third pass keeps moving or render-last pieces above every static piece in the
				// same area.
				if (cSquare.floaterImageID >= 0 && (cSquare.beingAnimated || cSquare.forceRenderLast)) {
					if (renderHighlightsOnAnim) {
						if (cSquare.highlightImageID >= 0) {
							if (cSquare.floaterTypeID == mHighlightedID) {
								if (mPieceSelected) {
									mPaint.setAlpha(255);
								} else {
									mPaint.setAlpha(128);
								}
								mMainBufferCanvas.drawBitmap(mBitmapArray[cSquare.highlightImageID],
											cSquare.posX + cSquare.floaterShiftX,
											cSquare.posY + cSquare.floaterShiftY,
											mPaint);
							}
						}
					}
					mPaint.setAlpha(cSquare.floaterAlpha);
					mMainBufferCanvas.drawBitmap(mBitmapArray[cSquare.floaterImageID],
										cSquare.posX + cSquare.floaterShiftX,
										cSquare.posY + cSquare.floaterShiftY,
										mPaint);
					if (cSquare.extraImageID >= 0) {
						try {
							mPaint.setAlpha(cSquare.extraAlpha);
							mMainBufferCanvas.drawBitmap(mBitmapArray[cSquare.extraImageID],
									cSquare.posX + cSquare.floaterShiftX,
									cSquare.posY + cSquare.floaterShiftY,
									mPaint);
						} catch (Throwable ignored) {
							// Skip the extra image if it cannot be drawn
						}

						mPaint.setAlpha(255);
					}
				}
			}
			// Foreground is painted last, over every piece.
			if (mBitmapForeground != null) {
				mPaint.setAlpha(255);
				if (mRotate90Degrees) {
					mMainBufferCanvas.drawBitmap(mBitmapForeground, gridDefinition[gridDefinition.length - 1][0].posX, gridDefinition[gridDefinition.length - 1][0].posY, mPaint);
				} else {
					mMainBufferCanvas.drawBitmap(mBitmapForeground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
				}
			}
			mMainBufferCanvas.restore();
		}
		
		// The buffer keeps everything outside the dirty areas from earlier frames, which is why
		// partial repaints are enough.
		canvas.drawBitmap(mMainBuffer, 0, 0, null);

		mFrameDrawData.renderingDone();
	}

	/**
	 * Touches are ignored after game over unless inputNotAllowInEndGame is overridden to return
	 * false, and outside MODE_GAMEPLAY; both cases return mTouchBooleanOnConsume.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int pointerIndex;
		int action;

		if (isGameOver() && inputNotAllowInEndGame()) {
			return mTouchBooleanOnConsume;
		}

		mCurrentPointerTime = event.getEventTime();
		mCurrentPointerPressure = event.getPressure();

		if (viewAccessMode == MODE_GAMEPLAY) {
			mCurrentPointerX = (short) event.getX();
			mCurrentPointerY = (short) event.getY();

			// Values follow MotionEvent's masked actions. A secondary pointer going up counts as up
			// and ends the drag.
			action = PointerAPIWrapper.getActionType(event);
			if (PointerAPIWrapper.isACTION_POINTER_UP_event(event)) {
				action = MotionEvent.ACTION_UP;
			}

			switch (action) {
				case MotionEvent.ACTION_DOWN:
					// Each press starts fresh: the tracked pointer is recorded, any running drag
					// or animation is cancelled, then the touched square is selected.
					mActivePointerId = PointerAPIWrapper.getPointerId(event, 0);

					clearAllDraggingAndAnimation();

					if (!selectPieceFromPointer((short) event.getX(), (short) event.getY())) {
						return mTouchBooleanOnConsume;
					}

					if (mDraggingAllowed) {
						// A piece that may not be dragged is deselected at once unless
						// mKeepSelectionAfterPointerPress keeps it.
						if (!gameSpecificIsLegalDragTarget(mHighlightedID) && !mKeepSelectionAfterPointerPress) {
							// Not a legal piece to drag, so clear the selection
							clearAllDraggingAndAnimation();
							mHighlightedID = -1;
							mPieceSelected = false;
							break;
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					/* Only move the piece if we are already tracking a finger */
					if (mActivePointerId != INVALID_POINTER_ID) {
						if (mPieceSelected && mHighlightedID >= 0 && mDraggingAllowed) {
							/*
							 * Find the index of the active pointer and fetch its position
							 */
							pointerIndex = PointerAPIWrapper.findPointerIndex(event, mActivePointerId);

							// Position is read from the tracked pointer by id, so another finger
							// touching down does not move the piece.
							mCurrentPointerX = (short) PointerAPIWrapper.getXFromIndex(event, pointerIndex);
							mCurrentPointerY = (short) PointerAPIWrapper.getYFromIndex(event, pointerIndex);

							gameSpecificDragFunction(mCurrentPointerX, mCurrentPointerY);
						}
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Clearing the pointer id stops further moves; the release position given to
					// gameSpecificFinishDrag comes from the event's first pointer.
					mActivePointerId = INVALID_POINTER_ID;
					if (mPieceSelected && mHighlightedID >= 0 && mDraggingAllowed) {
						gameSpecificFinishDrag((short) event.getX(), (short) event.getY());
					}
					break;
			}
			// Gameplay touches are always reported as handled.
			return true;
		} else {
			return mTouchBooleanOnConsume;
		}
	}

	/**
	 * Any earlier selection is dropped before hit-testing, so a miss or an empty square leaves
	 * nothing selected and returns false. On a hit the piece is marked animated, the drag origin
	 * recorded, and a zero-shift repaint queued at its square.
	 */
	public boolean selectPieceFromPointer(short eventX, short eventY) {
		GridSquareBase_Timer moveFrom;

		if (isGameOver()) {
			return false;
		}

		mHighlightedID = -1;
		mPieceSelected = false;

		moveFrom = getSquareFromPointer(eventX, eventY);
		if (moveFrom == null) {
			return false;
		}

		if (moveFrom.floaterTypeID == -1) {
			return false;
		}

		if (mFloaterTypeBasedMovement) {
			mHighlightedID = moveFrom.floaterTypeID;
			setBeingAnimated_FloatType(mHighlightedID);
		} else {
			mHighlightedID = moveFrom.id;
			setBeingAnimated_SquareID(mHighlightedID);
		}
		m_movesMadeThisDrag = 0;
		mPieceSelected = true;

		mDragStartX = eventX;
		mDragStartY = eventY;

		setDragShift(0, 0, 0, false);

		return true;
	}

	/**
	 * Adds to whatever is already marked; callers clear first when only this square should move.
	 */
	public void setBeingAnimated_SquareID(int squareID) {
		GridSquareBase_Timer square = getSquare(squareID);
		if (square != null) {
			square.beingAnimated = true;
		}
	}

	// Marks exactly the squares holding the given floater type as animated
	public void setBeingAnimated_FloatType(short floatType) {
		int count;

		for (count = 0; count < importantSquares.length; count++) {
			importantSquares[count].beingAnimated = (importantSquares[count].floaterTypeID == floatType);
		}
	}

	/**
	 * Removing all handler messages stops any animation loop, and every square returns to its rest
	 * position; a full repaint is queued only if some square was moving or shifted. mHighlightedID
	 * and floaterRotation are left unchanged.
	 */
	public void clearAllDraggingAndAnimation() {
		int count;
		boolean refreshRequired = false;

		if (mRedrawHandler != null) {
			mRedrawHandler.removeCallbacksAndMessages(null);
		}

		viewAccessMode = MODE_GAMEPLAY;

		m_movesMadeThisDrag = 0;

		mPieceSelected = false;

		for (count = 0; count < importantSquares.length; count++) {
			if (importantSquares[count].beingAnimated
					|| importantSquares[count].floaterShiftX != 0
					|| importantSquares[count].floaterShiftY != 0) {
				refreshRequired = true;
			}
			importantSquares[count].beingAnimated = false;
			importantSquares[count].floaterShiftX = 0;
			importantSquares[count].floaterShiftY = 0;
		}

		if (refreshRequired) {
			updateFrameDrawData(null);
		}
	}

	/**
	 * Resets each square, including those with id -1, through clearGridSquare_Temporary, then
	 * repaints the whole view.
	 */
	public void clearGridSquareTempData() {
		int x;
		int y;

		for (y = 0; y < gridDefinition.length; y++) {
			for (x = 0; x < gridDefinition[y].length; x++) {
				gridDefinition[y][x].clearGridSquare_Temporary();
			}
		}

		updateFrameDrawData(null);
	}

	/**
	 * Unlike clearAllDraggingAndAnimation, this leaves shifts and the handler queue alone and
	 * queues no repaint.
	 */
	public void clearBeingAnimated() {
		int y;
		for (y = 0; y < importantSquares.length; y++) {
			importantSquares[y].beingAnimated = false;
		}
	}

	/**
	 * Two passes size importantSquares exactly to the squares whose id is not -1, in row-major
	 * order, which decides getSquareOfFloaterID's first match. The estate arrays must match
	 * squareIDs' shape, and each square gets (column, row) as its position.
	 */
	public void defineGrid(short[][] squareIDs, short[][] squareEstateX, short[][] squareEstateY) {
		int x;
		int y;

		// Rows are allocated separately, so the grid may be jagged, though layout totals read only
		// row 0 and column 0.
		gridDefinition = new GridSquareBase_Timer[squareIDs.length][];
		for (y = 0; y < squareIDs.length; y++) {
			gridDefinition[y] = new GridSquareBase_Timer[squareIDs[y].length];
		}
		for (y = 0; y < squareIDs.length; y++) {
			for (x = 0; x < squareIDs[y].length; x++) {
				gridDefinition[y][x] = new GridSquareBase_Timer(squareIDs[y][x], (short) x, (short) y, squareEstateX[y][x], squareEstateY[y][x]);
			}
		}

		// Collect every square with a valid id
		int importantCount = 0;

		for (y = 0; y < gridDefinition.length; y++) {
			for (x = 0; x < gridDefinition[y].length; x++) {
				if (gridDefinition[y][x].id != -1) {
					importantCount++;
				}
			}
		}

		importantSquares = new GridSquareBase_Timer[importantCount];

		importantCount = 0;

		for (y = 0; y < gridDefinition.length; y++) {
			for (x = 0; x < gridDefinition[y].length; x++) {
				if (gridDefinition[y][x].id != -1) {
					importantSquares[importantCount] = gridDefinition[y][x];
					importantCount++;
				}
			}
		}
	}

	/**
	 * Dirty-region queue shared between the update methods and onDraw: either a whole-view flag or
	 * a list of areas, both reset by renderingDone after each draw.
	 */
	public static class FrameDrawData {
		private boolean mRenderWholeView;
		private List<AreaToDraw> mAreasToDraw;

		public FrameDrawData() {
			mAreasToDraw = new ArrayList<AreaToDraw>();
			mRenderWholeView = false;
		}

		/**
		 * Ignored while a full repaint is pending, since that repaint covers every area anyway.
		 */
		public void addRectToDraw(AreaToDraw areaToDraw) {
			if (!getRenderAll()) {
				mAreasToDraw.add(areaToDraw);
			}
		}
		
		/**
		 * Bypasses the render-all check; onDraw uses it to add the whole-view area while the flag
		 * is still set.
		 */
		public void addRectToDraw_ForceFullScreen(AreaToDraw areaToDraw) {
			mAreasToDraw.add(areaToDraw);
		}

		public void clearRectsToDraw() {
			mAreasToDraw.clear();
		}

		/**
		 * Repeats whole passes until one makes no merge, because a union can grow to touch an area
		 * already passed over. Example: A spans 0..10, B 20..30, C 5..25 on the same rows: pass
		 * one merges C into A giving 0..25, pass two then merges B. Merged areas are deactivated,
		 * not removed, and onDraw skips them.
		 */
		public void consolidateRects() {
			int count;
			int count2;
			boolean done = false;

			/* Step through the areas in order. */
			if (mAreasToDraw.size() <= 1) {
				return;
			}

			while (!done) {
				/* Start again */
				done = true;
				for (count = 0; count < mAreasToDraw.size(); count++) {
					AreaToDraw checkAreaToDraw = mAreasToDraw.get(count);
	
					if (!checkAreaToDraw.isActive()) {
						continue;
					}
		
					/* Merge every later intersecting area into this one and deactivate it */
					for (count2 = count + 1; count2 < mAreasToDraw.size(); count2++) {
						AreaToDraw checkAreaToDraw2 = mAreasToDraw.get(count2);
					
						if (!checkAreaToDraw2.isActive()) {
							continue;
						}
					
						Rect tempRectA = checkAreaToDraw.getRect();
						Rect tempRectB = checkAreaToDraw2.getRect();
						if (Rect.intersects(tempRectA, tempRectB)) {
							// union changes the area's own Rect in place, since getRect returns it
							// rather than a copy.
							tempRectA.union(tempRectB);
							/* Copy pieces to be redrawn into new area. */
							checkAreaToDraw.setRect(tempRectA);
							for (int countg = 0; countg < checkAreaToDraw2.getGridSquaresToDraw().size(); countg++) {
								checkAreaToDraw.addGridSquare(checkAreaToDraw2.getGridSquaresToDraw().get(countg));
							}
							checkAreaToDraw2.setActive(false);
							done = false;
						}
					}

				}
			}
		}

		/**
		 * Called at the end of every onDraw so the next frame starts with no pending work.
		 */
		public void renderingDone() {
			mRenderWholeView = false;
			clearRectsToDraw();
		}

		public void setRenderAll() {
			mRenderWholeView = true;
			clearRectsToDraw();
		}

		public List<AreaToDraw> getRectsToDraw() {
			return mAreasToDraw;
		}

		public boolean getRenderAll() {
			return mRenderWholeView;
		}
	}

	/**
	 * One dirty region: a rectangle plus the squares to repaint inside it; an inactive area has
	 * been merged into another and is skipped.
	 */
	public static class AreaToDraw {
		private Rect mRect;
		private List<GridSquareBase_Timer> mGridSquaresToDraw;
		private boolean mActive = true;

		public AreaToDraw() {
			super();
			mGridSquaresToDraw = new ArrayList<GridSquareBase_Timer>();
			mRect = new Rect();
		}

		/**
		 * Duplicates are skipped, so merging areas never draws a square twice in one pass.
		 */
		public void addGridSquare(GridSquareBase_Timer square) {
			if (!mGridSquaresToDraw.contains(square)) {
				mGridSquaresToDraw.add(square);
			}
		}

		/**
		 * Empties the rect in place and reactivates, so the render-all area can be reused each
		 * frame.
		 */
		public void clear() {
			mGridSquaresToDraw.clear();
			mRect.setEmpty();
			mActive = true;
		}

		public List<GridSquareBase_Timer> getGridSquaresToDraw() {
			return mGridSquaresToDraw;
		}

		public Rect getRect() {
			return mRect;
		}

		public boolean isActive() {
			return mActive;
		}

		public void setActive(boolean mActive) {
			this.mActive = mActive;
		}

		/**
		 * Stores the given Rect itself, not a copy, and reactivates the area.
		 */
		public void setRect(Rect mRect) {
			this.mRect = mRect;
			mActive = true;
		}
	}

	/**
	 * Lets callers check whether the view is accepting touches (MODE_GAMEPLAY), animating, or
	 * locked.
	 */
	public int getViewAccessMode() {
		return viewAccessMode;
	}

}
