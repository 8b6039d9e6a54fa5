/*
 * Draws four orange L-shaped corner marks that frame a centered square inside the view's padded
 * area, as a guide over a camera view. The square's side is the smaller of the available width and
 * height, inset by 5 pixels on each edge.
 */
package com.cytalio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class CameraOverlay extends View {

	private Paint primary;
	private int borderSize;
	public CameraOverlay(Context context) {
		super(context);
		init();
	}

	private void init() {
		primary = new Paint();
		primary.setColor(Color.rgb(255, 114, 9));
		primary.setStrokeWidth(2);
		// Length in pixels of each arm of a corner mark.
		borderSize = 10;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		float horizontalPadding = getPaddingLeft() + getPaddingRight();
		float verticalPadding = getPaddingTop() + getPaddingBottom();

		float availableWidth = getWidth() - horizontalPadding;
		float availableHeight = getHeight() - verticalPadding;
		// Example: a 400x300 view with no padding gives size 300, so offsetX=55, offsetEndX=345,
		// offsetY=5 and offsetEndY=295. Positions count from the view's origin and are not shifted
		// by the left or top padding.
		float size = Math.min(availableWidth, availableHeight);

		float offsetY = availableHeight / 2 - size / 2 + 5;

		float offsetX = availableWidth / 2 - size / 2 + 5;

		float offsetEndX = availableWidth / 2 + size / 2 - 5;

		float offsetEndY = availableHeight / 2 + size / 2 - 5;

		// First Row left side 
		canvas.drawLine(offsetX, offsetY, offsetX + borderSize, offsetY, primary);
		canvas.drawLine(offsetX, offsetY, offsetX, offsetY + borderSize, primary);
		
		// First Row right side 
		canvas.drawLine(offsetEndX, offsetY,offsetEndX - borderSize,offsetY, primary);
		canvas.drawLine(offsetEndX, offsetY,offsetEndX,offsetY + borderSize, primary);
		
		// Second Row left side
		canvas.drawLine(offsetX, offsetEndY, offsetX + borderSize, offsetEndY, primary);
		canvas.drawLine(offsetX, offsetEndY, offsetX, offsetEndY - borderSize, primary);
		
		// Second Row right side
		canvas.drawLine(offsetEndX, offsetEndY,offsetEndX - borderSize,offsetEndY, primary);
		canvas.drawLine(offsetEndX, offsetEndY,offsetEndX,offsetEndY - borderSize, primary);
		
	}

}
