/*
 * Draws a color map of four sensor values under a brain-shaped mask onto a SurfaceHolder's canvas,
 * on its own thread. The constructor reads the canvas size once, scales the mask to fit while
 * keeping its aspect ratio, and sizes a quarter-resolution bitmap and pixel buffer. setRithm hands
 * in new data, and the run loop clamps it to upBorder. It then fills one rectangle when all four
 * values match, or builds an interpolated pixel map and draws it scaled up, with the mask and four
 * marker circles on top. The loop repeats until setStopping clears runFlag; clean recycles the
 * bitmaps the loop draws.
 */
package com.valdelin.demo.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import com.valdelin.demo.BrainMapData;
import com.valdelin.demo.R;

public class DrawBrainThread extends Thread {

	private int upBorder = 20;
	
	/**
	 * Static, so every instance shares the most recently measured canvas size.
	 */
	private static int sWidthCanvas;
	private static int sHeightCanvas;
	
	private boolean drawingEnd = true;
	private SurfaceHolder surfaceHolder;
	private Paint fillColorPaint = new Paint();
	private Paint blackPaint = new Paint();
	private int brainScale = 4;
	private Matrix coloredMatrix = new Matrix();
	private Rect fillColorRect  = null;
	
	private Bitmap brain;
	private int brainWidth;
	private int brainHeight;
	private Bitmap tempColoredBm;
	private BrainMapData currentRithmData;
	private BrainMapData previousData = new BrainMapData();
	private int colors[];
	private long prevTime;
	
	private volatile boolean runFlag = true;

	public DrawBrainThread(SurfaceHolder surfaceHolder, Resources resources) {
		this.surfaceHolder = surfaceHolder;
		
		// The canvas is read directly, so the surface must already be ready when the thread is
		// built.
		Canvas canvas = surfaceHolder.lockCanvas(null);
		synchronized (surfaceHolder) {
			sWidthCanvas = canvas.getWidth();
			sHeightCanvas = canvas.getHeight();
			surfaceHolder.unlockCanvasAndPost(canvas);
		}
			

		Bitmap bm = BitmapFactory.decodeResource(resources,
				R.drawable.cart_mask);
		float aspect = (float) bm.getWidth() / (float) bm.getHeight();

		int tmpWidth = brainWidth = sWidthCanvas;
		int tmpHeight = brainHeight = sHeightCanvas;
		float aspectScr = (float) sWidthCanvas / (float) sHeightCanvas;
		// For a 1080x1920 canvas (aspect 0.5625) and a mask with aspect 0.8, the else branch runs:
		// height becomes 1080/0.8 = 1350 and the width stays 1080.
		if (aspectScr > aspect)
			brainWidth = (int) (tmpHeight * aspect);
		else
			brainHeight = (int) (tmpWidth / aspect);

		brain = Bitmap.createScaledBitmap(bm, brainWidth, brainHeight, true);
		bm.recycle();

		fillColorPaint.setStyle(Paint.Style.FILL);
		blackPaint.setColor(Color.BLACK);
		// At scale 4 the example mask gives a 270x337 working bitmap, which the matrix scales back
		// up when drawn.
		tempColoredBm = Bitmap.createBitmap(brainWidth / brainScale, brainHeight / brainScale, Bitmap.Config.ARGB_8888);				
		currentRithmData = new BrainMapData(0, 0, 0, 0);
		coloredMatrix.setScale(brainScale, brainScale);
		int horizontalBorder = sWidthCanvas/2 - brainWidth/2; 
		coloredMatrix.postTranslate(horizontalBorder, 0);
		colors = new int[(brainWidth / brainScale) * (brainHeight / brainScale)];
		fillColorRect = new Rect(horizontalBorder, 0, sWidthCanvas - horizontalBorder, brainHeight);
	}
	
	/**
	 * Clearing drawingEnd makes run skip the next frame that would otherwise be drawn.
	 */
	public void setUpBorder(int upBorder) {
		drawingEnd = false;
		this.upBorder = upBorder;
	}
	
	public void setRithm(BrainMapData rithm)
	{
		currentRithmData = rithm;
	}

	public void setStopping() {
		synchronized (surfaceHolder) {
			runFlag = false;
		}
	}

	/**
	 * Each row blends linearly between two anchors: t3/t4 at 2/8 and 6/8 of the width, o1/o2 at
	 * 1/3 and 2/3. Outside the anchors it extrapolates. With width 270, at i=0 t3 weighs 202.5/135
	 * = 1.5 and t4 weighs -0.5.
	 */
	private void createColoredMap(float[][] datas, float width, float height) {
		int canvWidth = (int) width;
		int canvHeight = (int) height;
		float ftwoEighthWidth = 2 * width / 8f;
		float fsixEighthWidth = 6 * width / 8f;
		float fthirdWidth = width / 3f;
		float ftwoThirdWidth = 2 * width / 3f;
		float fsevenEighthHeight = 7 * height / 8f;
		float fthirdHeight = height / 3f;
		for (int i = 0; i < canvWidth; i++) {
			for (int j = 0; j < canvHeight; j++) {
				float value1 = ((fsixEighthWidth - i)/(fsixEighthWidth - ftwoEighthWidth))*datas[0][0] + ((i - ftwoEighthWidth)/(fsixEighthWidth - ftwoEighthWidth))*datas[0][1];
				float value2 = ((ftwoThirdWidth - i)/(ftwoThirdWidth - fthirdWidth))*datas[1][0] + ((i - fthirdWidth)/(ftwoThirdWidth - fthirdWidth))*datas[1][1];
				// Vertical blend of the two rows, anchored at 1/3 and 7/8 of the bitmap height.
				float value3 = ((fsevenEighthHeight - j)/(fsevenEighthHeight - fthirdHeight))*value1 + ((j - fthirdHeight)/(fsevenEighthHeight - fthirdHeight))*value2;
				
				// Extrapolation can leave [0, upBorder], so the value is clamped before it becomes
				// a hue.
				if (value3 <= 0) {
					value3 = 0;
				}
				
				if (value3 > upBorder) {
					value3 = upBorder;
				}
				
				colors[j * canvWidth + i] = getColor(value3);

			}
		}

		tempColoredBm.setPixels(colors, 0, canvWidth, 0, 0, canvWidth,
				canvHeight);
	}

	private int getColor(double value) {
		// Hue falls from 250 at zero to 0 at upBorder. With upBorder 20, value 10 gives hue 125.
		float[] hsv = { (int) (250 - (250 * value / (double) upBorder)), 1.0f, 1.0f };

		return Color.HSVToColor(hsv);
	}

	@Override
	public void run() {
		float[][] sensorDatas = new float[2][2];
		boolean fillScreen = false;
		while (runFlag) {
			// While the data is unchanged the loop spins without sleeping, unless previousData
			// reports isNull.
			if (previousData.equals(currentRithmData) && !previousData.isNull())
				continue;
			
			// These clamps write into the object passed to setRithm, so the caller sees the capped
			// values.
			if (currentRithmData.o1 > upBorder)
				currentRithmData.o1 = upBorder;
			
			if (currentRithmData.o2 > upBorder)
				currentRithmData.o2 = upBorder;
			
			if (currentRithmData.t3 > upBorder)
				currentRithmData.t3 = upBorder;
			
			if (currentRithmData.t4 > upBorder)
				currentRithmData.t4 = upBorder;

			int horizontalBorder = sWidthCanvas/2 - brainWidth/2;
			sensorDatas[0] = new float[] { (float) currentRithmData.t3, (float) currentRithmData.t4 };
			sensorDatas[1] = new float[] { (float) currentRithmData.o1, (float) currentRithmData.o2 };
			// Equal values give a flat field, so one fill color replaces the per-pixel map.
			if (currentRithmData.o1 == currentRithmData.o2 && currentRithmData.t3 == currentRithmData.t4 && currentRithmData.o1 == currentRithmData.t3)
			{
				fillColorPaint.setColor(getColor(currentRithmData.o1));
				fillScreen = true;
			}
			else
			{
				createColoredMap(sensorDatas, brainWidth / brainScale, brainHeight / brainScale);
				fillScreen = false;
			}
			
			if (!runFlag)
				break;
			
			long current = System.currentTimeMillis();
			// Draw at most once every 50 ms. Data skipped here stays unhandled and is drawn later.
			if (current - prevTime <= 50)
				continue;
			
			prevTime = current;
			// The data is recorded only once a frame passes the 50 ms gate.
			previousData.setData(currentRithmData);
			
			Canvas c = null;
			try {
				if (!drawingEnd)
				{
					drawingEnd = true;
					continue;
				}

				// The canvas is released in finally, so a failed draw still returns it to the
				// surface.
				c = surfaceHolder.lockCanvas(null);
				synchronized (surfaceHolder) {
					if (runFlag && c != null) {
						if (fillScreen)
							c.drawRect(fillColorRect, fillColorPaint);
						else
							c.drawBitmap(tempColoredBm, coloredMatrix, null);
						
						c.drawBitmap(brain, horizontalBorder, 0, null);
						
						// The circles mark the anchor points used by createColoredMap: t3 and t4
						// at 1/3 height, o1 and o2 at 7/8 height.
						c.drawCircle(sWidthCanvas/8f*2, sHeightCanvas/3f, 20, blackPaint);
						c.drawCircle(sWidthCanvas/8f*6, sHeightCanvas/3f, 20, blackPaint);
						c.drawCircle(sWidthCanvas/3f, sHeightCanvas/8f*7, 20, blackPaint);
						c.drawCircle(sWidthCanvas/3f*2, sHeightCanvas/8f*7, 20, blackPaint);
					}
				}
			} finally {
				if (c != null)
					surfaceHolder.unlockCanvasAndPost(c);
			}
		}
	}
	
	public void clean()
	{
		brain.recycle();
		tempColoredBm.recycle();
	}
}
