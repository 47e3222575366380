package uk.co.zalnovik.fireballUI;

/*
	One square of a GridBaseView_Timer grid: its id, place in the grid, estate and
	on-screen size and position, the image slots drawn on it and their animation state.
*/
public class GridSquareBase_Timer {

	public short id;
	public short gridPosX;
	public short gridPosY;

	// Size in grid units, scaled to sizeX and sizeY by refreshGridPositions
	public short estateX;
	public short estateY;
	public short sizeX;
	public short sizeY;
	public short posX;
	public short posY;
	public short extraSizeX;
	public short extraSizeY;
	public short customSizeX;
	public short customSizeY;

	// Indices into the view's bitmap cache, -1 for none
	public short baseImageID;
	public short overlayImageID;
	public short overlay2ImageID;
	public short floaterImageID;
	public short highlightImageID;
	public short extraImageID;
	public short customImageID;
	public short floaterTypeID;

	public short baseAlpha;
	public short floaterAlpha;
	public short extraAlpha;

	public int floaterShiftX;
	public int floaterShiftY;
	public float floaterRotation;
	public boolean beingAnimated;
	public boolean forceRenderLast;
	public short frameAnimOffsetTime;

	public GridSquareBase_Timer(short squareID, short gridX, short gridY, short squareEstateX, short squareEstateY) {
		id = squareID;
		gridPosX = gridX;
		gridPosY = gridY;
		estateX = squareEstateX;
		estateY = squareEstateY;
		clearGridSquare_Temporary();
	}

	// Clears the images, shifts and animation state before the board is loaded again
	public void clearGridSquare_Temporary() {
		baseImageID = -1;
		overlayImageID = -1;
		overlay2ImageID = -1;
		floaterImageID = -1;
		highlightImageID = -1;
		extraImageID = -1;
		customImageID = -1;
		floaterTypeID = -1;
		baseAlpha = 255;
		floaterAlpha = 255;
		extraAlpha = 255;
		floaterShiftX = 0;
		floaterShiftY = 0;
		floaterRotation = 0;
		beingAnimated = false;
		frameAnimOffsetTime = 0;
	}
}
