/*
 * Draws an animated ring onto a SurfaceHolder's surface from its own thread. In progress-bar mode
 * it redraws a gray ring over a colored ring on every frame. The gray part shrinks over a 5000 ms
 * cycle, with gray state labels printed around the circle. Once setTargetState is called, it
 * switches to state mode, and nothing here switches it back. In state mode a shared Matrix turns
 * the ring and label bitmaps step by step toward the target state's angle, and
 * setStaticElementBitmap composites them with the icon and arrow into mStaticSegment. clean
 * recycles bitmaps that run draws, so it belongs after the loop has ended through
 * setStopping(false).
 */
package com.valdelin.demo.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.SurfaceHolder;

import androidx.core.content.res.ResourcesCompat;

import com.valdelin.demo.R;

public class DrawRingThread extends Thread {

    /**
     * Rotation step in degrees per frame at the start of each move; dangle is reset to this once a
     * move finishes.
     */
    private float mStartDangle = 3f;
    /**
     * Static, so it is shared by every instance; used both as an index into mAnglStatePosition and
     * as a drawable level.
     */
    private static int mTargetState = BrainState.SLEEP1.ordinal();
    /**
     * State whose icon, ring and highlighted label are drawn; it walks one step at a time toward
     * mTargetState while the ring turns.
     */
    private int mCurrentState = BrainState.SLEEP1.ordinal();

    /**
     * True while a rotation is under way, so the settled branch draws exactly one final frame per
     * arrival and then idles.
     */
    private boolean mFlagStand = true;

    private volatile boolean UpdateFlag = true;

    Canvas tempCanvasRing;
    Canvas tempCanvasState;
    Canvas tempCanvasText;
    Bitmap tempText;
    Bitmap tempRing;
    Bitmap tempState;
    Path textPath = new Path();

    /**
     * Canvas size read once by the constructor; static, so a second instance overwrites it for
     * all.
     */
    private static int sHeightCanvas;
    private static int sWidthCanvas;
    private int mWidthStateIconBitmap;
    private int mHeightStateIconBitmap;

    private int mTextRadius;
    private int mTextSize;
    /**
     * Arc length in pixels of one degree on the label circle, using 6.28 for two pi; a 1000 px
     * wide canvas gives radius 450 and 450 * 6.28 / 360 = 7.85 px.
     */
    private double mLengthInPixelsOfOneDegree;

    private BitmapFactory.Options mBitmapOptions;

    private Bitmap mStringBitmap;
    private SurfaceHolder surfaceHolder;

    /**
     * Current rotation in degrees of ring and labels; every rotation applied to matrix is added
     * here too, so the two stay in agreement.
     */
    private float angle;

    private Matrix matrix;

    private Bitmap mMaskRingBitmap;

    private Paint mMaskPaint;

    private Paint mImagePaint;

    Paint mTargetPaint;
    Paint mNonTargetTextPaint;

    /**
     * Label texts; mNameStatePosition[j] is the degree along the circle where label j is centered,
     * while mAnglStatePosition is indexed by state and gives the ring angle for that state.
     */
    private String[] mNameState;
    private int[] mNameStatePosition;
    private int[] mAnglStatePosition;

    private Drawable mDrawableStateLevelList;

    private Bitmap mStateBitmap;

    private Drawable mDrawableStateRingList;

    private Bitmap mStaticSegment;

    private Bitmap mWhiteArrow;

    Bitmap grayRingBm;
    Bitmap scaledMask;
    private Paint backgroundPaint;
    private Paint foregroundPaint;
    private RectF rectF = new RectF();

    /**
     * Length in ms of one progress cycle; currentProgressTime accumulates frame time and wraps to
     * 0 past it.
     */
    private float progressTime = 5000;
    private float currentProgressTime = 0;

    private Bitmap textBitmap;

    private volatile boolean runFlag = true;
    private long prevTime;

    private float dangle;
    /**
     * Static mode flag, shared by all instances; starts in progress-bar mode.
     */
    private static ShowStateMode currentShowStateMode = ShowStateMode.ProgressBar;

    /**
     * Locks the surface to read its size, so the surface must already exist: a null canvas from
     * lockCanvas would throw at getWidth.
     */
    public DrawRingThread(SurfaceHolder surfaceHolder, Context context) {
        this.surfaceHolder = surfaceHolder;
        dangle = mStartDangle;

        //load state names and positions from resources
        mNameState = context.getResources().getStringArray(R.array.name_state);
        mNameStatePosition = context.getResources().getIntArray(R.array.name_state_position);
        mAnglStatePosition = context.getResources().getIntArray(R.array.angle_state_position);

        // This lock only reads the dimensions; the canvas is posted back unchanged.
        Canvas canvas = surfaceHolder.lockCanvas(null);

        synchronized (surfaceHolder) {
            sWidthCanvas = canvas.getWidth();
            sHeightCanvas = canvas.getHeight();
            surfaceHolder.unlockCanvasAndPost(canvas);
        }

        // Icon area is 60% of each dimension, e.g. 600 x 600 on a 1000 x 1000 canvas.
        mWidthStateIconBitmap = (int) (sWidthCanvas * 0.6);
        mHeightStateIconBitmap = (int) (sHeightCanvas * 0.6);

        // Radius 45% and text size 6% of the width: 450 px and 60 px for a 1000 px canvas.
        mTextRadius = (int) (sWidthCanvas * 0.45);
        mTextSize = (int) (sWidthCanvas * 0.06);

        mLengthInPixelsOfOneDegree = mTextRadius * 6.28 / 360.0;

        mBitmapOptions = new BitmapFactory.Options();

        // Full-canvas buffer that setStaticElementBitmap composes each state-mode frame into.
        mStaticSegment = Bitmap.createBitmap(sWidthCanvas, sHeightCanvas,
                Bitmap.Config.ARGB_8888);

        mStringBitmap = Bitmap.createBitmap(sWidthCanvas, sHeightCanvas, Bitmap.Config.ARGB_8888);

        matrix = new Matrix();
        matrix.postScale(1, 1);
        matrix.postTranslate(0, 0);

        mMaskPaint = new Paint();
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mImagePaint = new Paint();
        mImagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        //create empty Bitmap for draw mask ring
        mMaskRingBitmap = Bitmap.createBitmap(sWidthCanvas, sWidthCanvas, Bitmap.Config.ARGB_8888);

        //load drawable resources
        mDrawableStateLevelList = context.getResources().getDrawable(R.drawable.state_monitoring_icon_state_list);
        mDrawableStateRingList = context.getResources().getDrawable(R.drawable.state_monitoring_ring_state_list);

        //set white arrow bitmap
        mBitmapOptions.inBitmap = mWhiteArrow;
        mWhiteArrow = BitmapFactory.decodeResource(context.getResources(), R.drawable.statemonitoring_white_arrow, mBitmapOptions);

        // Arrow scaled to 7% of each dimension, 70 x 70 on a 1000 x 1000 canvas.
        mWhiteArrow = Bitmap.createScaledBitmap(mWhiteArrow, (int) (sWidthCanvas * 0.07), (int) (sHeightCanvas * 0.07), false);

        //create empty Bitmap for draw state icon
        mBitmapOptions.inBitmap = mStateBitmap;
        mStateBitmap = Bitmap.createBitmap(mWidthStateIconBitmap, mHeightStateIconBitmap,
                Bitmap.Config.ARGB_8888);

        // Draws the initial state's icon and labels so the first state-mode frame has content.
        setBitmapState();

        setBitmapRingText();

        // Pre-rotates the matrix to the starting state's angle, matching the value assigned to
        // angle just below.
        matrix.preRotate(mAnglStatePosition[mCurrentState], sWidthCanvas / 2f, sHeightCanvas / 2f);

        angle = mAnglStatePosition[mCurrentState];

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(0xFF808085);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        // A stroke half the canvas wide turns the arc into a filled wedge: for width 1000 the oval
        // radius is 400 and the stroke spans radii 150 to 650.
        backgroundPaint.setStrokeWidth(sWidthCanvas / 2f);
        foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps gray-ring pixels only where the wedge was drawn.
        foregroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        mTargetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTargetPaint.setStrokeWidth(0f);
        mTargetPaint.setTextSize(mTextSize);
        Typeface typeface = ResourcesCompat.getFont(context, R.font.sourcesanspro_bold);
        mTargetPaint.setTypeface(typeface);
        mTargetPaint.setColor(Color.WHITE);

        mNonTargetTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mNonTargetTextPaint.setStrokeWidth(0f);
        typeface = ResourcesCompat.getFont(context, R.font.sourcesanspro_regular);
        mNonTargetTextPaint.setTypeface(typeface);
        mNonTargetTextPaint.setTextSize((int) (sWidthCanvas * 0.06));
        mNonTargetTextPaint.setColor(Color.GRAY);

        //set color ring bitmap
        mBitmapOptions.inBitmap = scaledMask;
        Bitmap mask = BitmapFactory.decodeResource(context.getResources(), R.drawable.statemonitoring_color_ring, mBitmapOptions);
        // Color ring scaled to a square 80% of the width; run draws it at a 10% offset so it is
        // centered horizontally.
        scaledMask = Bitmap.createScaledBitmap(mask, (int) (sWidthCanvas * 0.8), (int) (sWidthCanvas * 0.8), false);

        //set grey ring
        mBitmapOptions.inBitmap = grayRingBm;
        Bitmap grayRing = BitmapFactory.decodeResource(context.getResources(), R.drawable.statemonitoring_gray_ring, mBitmapOptions);
        grayRingBm = Bitmap.createScaledBitmap(grayRing, (int) (sWidthCanvas * 0.8), (int) (sWidthCanvas * 0.8), false);

        //set path for text on ring
        rectF.set(0, 0, (int) (sWidthCanvas * 0.8), (int) (sWidthCanvas * 0.8));
        textPath.reset();
        textPath.addCircle(sWidthCanvas / 2f, sWidthCanvas / 2f, (int) (sWidthCanvas * 0.45), Path.Direction.CW);

        double lengthInPixelsOfOneDegree = sWidthCanvas * 0.45 * 6.28 / 360.0;

        textBitmap = Bitmap.createBitmap(sWidthCanvas, sHeightCanvas, Bitmap.Config.ARGB_8888);
        Canvas cc = new Canvas(textBitmap);

        // Pre-renders all labels in gray once for progress mode; they never change there.
        for (int j = 0; j < mNameState.length; j++) {
            float characterWidth = mNonTargetTextPaint.measureText(mNameState[j]);
            // Centers each label on its degree: e.g. 90 degrees at 7.85 px gives 706 px, and a 100
            // px wide label then starts at 656.
            float xResult = (int) (mNameStatePosition[j] * lengthInPixelsOfOneDegree) - characterWidth / 2f;
            cc.drawTextOnPath(mNameState[j], textPath, xResult, 0, mNonTargetTextPaint);
        }

        // Seeds the timer so the first frame's elapsed time is measured from construction.
        prevTime = System.currentTimeMillis();
    }

    /**
     * The loop runs while the flag is true, so false stops it; taking the holder lock waits for
     * any frame inside a synchronized draw block to finish.
     */
    public void setStopping(boolean flag) {
        synchronized (surfaceHolder) {
            runFlag = flag;
        }
    }

    /**
     * Switches to state mode for good and sets the target; the value must be a valid index into
     * mAnglStatePosition.
     */
    public void setTargetState(int value) {
        currentShowStateMode = ShowStateMode.BrainState;
        mTargetState = value;
    }

    @Override
    public void run() {
        // The loop never sleeps; passes with 10 ms or less elapsed draw nothing, which caps
        // drawing at about 100 frames per second.
        while (runFlag) {
            Canvas c;

            if (currentShowStateMode == ShowStateMode.ProgressBar) {

                long nowTime = System.currentTimeMillis();
                long elapsedTime = nowTime - prevTime;

                if (elapsedTime > 10) {
                    prevTime = nowTime;
                    currentProgressTime += elapsedTime;

                    if (currentProgressTime > progressTime) {
                        currentProgressTime = 0;
                    }

                    // val counts down from 100 to 0 across the cycle: 1250 ms into 5000 gives val
                    // 75 and a 270 degree arc.
                    float val = 100f - ((currentProgressTime / progressTime) * 100f);

                    // The arc starts at the top (-90) and sweeps counterclockwise by the negative
                    // angle.
                    float angle = (360f / 100f) * val;

                    // Two bitmaps are allocated per frame and recycled after drawing.
                    Bitmap bg = Bitmap.createBitmap((int) (sWidthCanvas * 0.8), (int) (sWidthCanvas * 0.8), Bitmap.Config.ARGB_8888);
                    Canvas backgroundCanvas = new Canvas(bg);
                    backgroundCanvas.drawArc(rectF, -90f, -angle, false, backgroundPaint);

                    Bitmap bmp = Bitmap.createBitmap((int) (sWidthCanvas * 0.8), (int) (sWidthCanvas * 0.8), Bitmap.Config.ARGB_8888);
                    Canvas bmpCanvas = new Canvas(bmp);
                    bmpCanvas.drawBitmap(grayRingBm, 0, 0, null);
                    // The masked gray overlay shrinks as the arc shrinks, revealing more of the
                    // color ring until the cycle wraps back to full gray.
                    bmpCanvas.drawBitmap(bg, 0, 0, foregroundPaint);

                    bg.recycle();
                    backgroundCanvas.setBitmap(null);

                    c = null;
                    try {
                        c = surfaceHolder.lockCanvas(null);
                        synchronized (surfaceHolder) {
                            // runFlag is checked again under the lock, so a stop requested while
                            // the canvas was being locked skips drawing.
                            if (runFlag && c != null) {
                                // Drawn in order: color ring, gray overlay, then labels on top.
                                c.drawBitmap(scaledMask, (int) (sWidthCanvas * 0.1), (int) (sWidthCanvas * 0.1), null);
                                c.drawBitmap(bmp, (int) (sWidthCanvas * 0.1), (int) (sWidthCanvas * 0.1), null);
                                c.drawBitmap(textBitmap, 0f, 0f, null);

                            }
                        }
                    } finally {
                        // do this in a finally so that if an exception is thrown
                        // during the above, we don't leave the Surface in an
                        // inconsistent state
                        if (c != null) {
                            surfaceHolder.unlockCanvasAndPost(c);
                        }
                    }

                    bmp.recycle();
                }
                // Skips the state-mode code for as long as progress mode is active.
                continue;
            }

            c = null;

            // Within 2 degrees of the target counts as arrived: target 120 and angle 118.5 take
            // the settled branch.
            if (!(angle >= mAnglStatePosition[mTargetState] - 2 && angle <= mAnglStatePosition[mTargetState] + 2)) {
                //start bars rotate to target state
                mFlagStand = true;

                long nowTime = System.currentTimeMillis();
                long elapsedTime = nowTime - prevTime;

                //DRAW STATE ICONS
                setStaticElementBitmap();

                if (elapsedTime > 10) {
                    prevTime = nowTime;

                    //Rotate bars from 0 to TARGET STATE
                    if (Math.abs(angle - mAnglStatePosition[mCurrentState]) > 7) {

                        if (mCurrentState > mTargetState) {
                            this.mCurrentState--;
                        } else {
                            this.mCurrentState++;
                        }

                        setBitmapState();
                        setBitmapRingText();
                    }

                    // The step drops to 1 degree near the target so the last steps land inside the
                    // 2 degree window; with dangle 3 this happens within 3.6 degrees.
                    if (Math.abs(angle - mAnglStatePosition[mTargetState]) < dangle*1.2) {
                        dangle = 1;
                    }

                    // The same step is applied to the matrix and to angle, keeping them equal.
                    if (angle > mAnglStatePosition[mTargetState]) {
                        matrix.preRotate(-dangle, sWidthCanvas / 2f, sHeightCanvas / 2f);
                        angle -= dangle;
                    } else {
                        matrix.preRotate(dangle, sWidthCanvas / 2f, sHeightCanvas / 2f);
                        angle += dangle;
                    }
                    try {
                        c = surfaceHolder.lockCanvas(null);
                        synchronized (surfaceHolder) {
                            if (runFlag && c != null) {
                                c.drawBitmap(mStaticSegment, (sWidthCanvas - mStaticSegment.getWidth()) / 2f, (sHeightCanvas - mStaticSegment.getHeight()) / 2f, mImagePaint);
                            }
                        }
                    } finally {
                        // do this in a finally so that if an exception is thrown
                        // during the above, we don't leave the Surface in an
                        // inconsistent state
                        if (c != null) {
                            surfaceHolder.unlockCanvasAndPost(c);
                        }
                    }
                }
            } else {
                // mFlagStand limits this to one pass per arrival; afterwards the loop spins
                // without drawing until a new target is set.
                if (mFlagStand) {
                    //do all in one last rotate
                    //DRAW STATE ICONS
                    dangle = mStartDangle;
                    mCurrentState = mTargetState;

                    // Snaps the remaining difference of at most 2 degrees so angle equals the
                    // target exactly.
                    float restAngle = Math.abs(angle - mAnglStatePosition[mTargetState]);
                    if (angle > mAnglStatePosition[mTargetState]) {
                        matrix.preRotate(-restAngle, sWidthCanvas / 2f, sHeightCanvas / 2f);
                        angle -= restAngle;
                    } else {
                        matrix.preRotate(restAngle, sWidthCanvas / 2f, sHeightCanvas / 2f);
                        angle += restAngle;
                    }

                    setStaticElementBitmap();
                    try {
                        c = surfaceHolder.lockCanvas(null);
                        synchronized (surfaceHolder) {
                            if (runFlag && c != null) {
                                c.drawBitmap(mStaticSegment, (sWidthCanvas - mStaticSegment.getWidth()) / 2f, (sHeightCanvas - mStaticSegment.getHeight()) / 2f, mImagePaint);
                            }
                        }
                    } finally {
                        // do this in a finally so that if an exception is thrown
                        // during the above, we don't leave the Surface in an
                        // inconsistent state
                        if (c != null) {
                            surfaceHolder.unlockCanvasAndPost(c);
                        }
                    }
                    mFlagStand = false;
                }
            }
        }
    }

    /**
     * Reuses mStaticSegment without clearing it; the ring is drawn with the SRC paint, which
     * replaces earlier pixels under it, and the icon, arrow and text are then drawn on top.
     */
    private void setStaticElementBitmap() {
        Canvas tempCanvasStatic = new Canvas();
        tempCanvasStatic.setBitmap(mStaticSegment);

        //DRAW RING
        getRing();
        tempCanvasStatic.drawBitmap(mMaskRingBitmap, matrix, mImagePaint);

        //DRAW STATE Icon
        tempCanvasStatic.drawBitmap(mStateBitmap, sWidthCanvas / 2f - (mWidthStateIconBitmap / 2f),
                sHeightCanvas / 2f - (mHeightStateIconBitmap / 2f), null);

        //DRAW white arrow
        tempCanvasStatic.drawBitmap(mWhiteArrow, sWidthCanvas / 2f - (int) (sWidthCanvas * 0.07) / 2f,
                (int) (sHeightCanvas * 0.12) - (int) (sHeightCanvas * 0.07) / 2f, null);

        //DRAW TEXT
        tempCanvasStatic.drawBitmap(mStringBitmap, matrix, null);
    }

    /**
     * Creates its buffer and canvas once and reuses them, clearing before each draw; mStateBitmap
     * then points at that same buffer.
     */
    private void setBitmapState() {

        if (tempState == null)
            tempState = Bitmap.createBitmap(mWidthStateIconBitmap, mHeightStateIconBitmap, Bitmap.Config.ARGB_8888);

        if (tempCanvasState == null) {
            tempCanvasState = new Canvas(tempState);
        }
        //ensure that background is clear
       tempCanvasState.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Leaves the top 10% of the icon area empty; the level selects the image for the current
        // state.
        mDrawableStateLevelList.setBounds(0, (int) (mHeightStateIconBitmap * 0.1), mWidthStateIconBitmap, mHeightStateIconBitmap);
        mDrawableStateLevelList.setLevel(mCurrentState);
        mDrawableStateLevelList.draw(tempCanvasState);

        mStateBitmap = tempState;
    }

    /**
     * Same reuse pattern as setBitmapState: one buffer, cleared and redrawn with the ring drawable
     * at the current state's level.
     */
    private void getRing() {

        if (tempRing == null) {
            tempRing = Bitmap.createBitmap(sWidthCanvas, sHeightCanvas,
                    Bitmap.Config.ARGB_8888);
        }

        if (tempCanvasRing == null) {
            tempCanvasRing = new Canvas(tempRing);
        }

        //Ring paint params
        tempCanvasRing.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        mDrawableStateRingList.setBounds((int) (sWidthCanvas * 0.1), (int) (sHeightCanvas * 0.1),
                (int) (sWidthCanvas * 0.9), (int) (sHeightCanvas * 0.9));
        mDrawableStateRingList.setLevel(mCurrentState);
        mDrawableStateRingList.draw(tempCanvasRing);

        mMaskRingBitmap = tempRing;
    }

    /**
     * Redraws all labels into one reused buffer, highlighting the label for the current state.
     */
    private void setBitmapRingText() {

        if (tempText == null) {
            tempText = Bitmap.createBitmap(sWidthCanvas, sHeightCanvas,
                    Bitmap.Config.ARGB_8888);
        }

        if (tempCanvasText == null) {
            tempCanvasText = new Canvas(tempText);
            // The 30 degree rotation is set once, when the canvas is created, and persists for
            // every later draw on it.
            tempCanvasText.rotate(30, sWidthCanvas / 2f, sHeightCanvas / 2f);
        }

        //ensure that background is clear
        tempCanvasText.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Path path = new Path();
        path.reset();

        path.addCircle(sWidthCanvas / 2f, sHeightCanvas / 2f, mTextRadius, Path.Direction.CW);

        // DRAW TEXT
        if (mTargetPaint != null && mNonTargetTextPaint != null) {
            for (int i = 0; i < mNameState.length; i++) {

                // Label i is highlighted in bold white uppercase while the state is 4i to 4i+3;
                // e.g. state 9 highlights label 2.
                if (mCurrentState / 4 == i) {
                    float characterWidth = mTargetPaint.measureText(mNameState[i].toUpperCase());
                    tempCanvasText.drawTextOnPath(mNameState[i].toUpperCase(), path,
                            (int) (mNameStatePosition[i] * mLengthInPixelsOfOneDegree) - (characterWidth / 2), 0, mTargetPaint);
                } else {
                    float characterWidth = mNonTargetTextPaint.measureText(mNameState[i]);
                    tempCanvasText.drawTextOnPath(mNameState[i], path,
                            (int) (mNameStatePosition[i] * mLengthInPixelsOfOneDegree) - (characterWidth / 2), 0, mNonTargetTextPaint);
                }
            }
        }
        mStringBitmap = tempText;
    }

    /**
     * Recycles the bitmaps run draws, so it must come after the loop has ended; the instance
     * cannot draw afterward.
     */
    public void clean() {
        mMaskRingBitmap.recycle();
        mStateBitmap.recycle();
        mStaticSegment.recycle();
        mStringBitmap.recycle();
        mWhiteArrow.recycle();

        mDrawableStateLevelList = null;
        mDrawableStateRingList = null;

        scaledMask.recycle();
        grayRingBm.recycle();

        textBitmap.recycle();
        tempText.recycle();
        // the ring buffer is only created once a brain state has been drawn
        if (tempRing != null) {
            tempRing.recycle();
        }
        tempState.recycle();
    }
}
