/*
 * Runs a mosaic puzzle screen: the player drags colored tiles from a column of eight buttons onto
 * an 11 by 11 drop grid to copy a template picture. onCreate loads the template chosen by the
 * intent's "gamenumber" extra, samples one pixel per grid cell into mDropColors and counts the
 * non-empty cells in mDropsLeft. onTouch makes a copy of the touched button on press and moves it
 * with the finger. On release the copy either snaps into a matching cell, lowering mDropsLeft, or
 * animates back. The animation callbacks then drop returned copies and, once mDropsLeft hits zero,
 * fade the template out and start the game-over animation.
 */
package com.lorrevio.basemosaic;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lorrevio.common.BaseGameActivity;

import java.util.Locale;

@TargetApi(11)
public class BaseMosaicGameActivity extends BaseGameActivity implements View.OnTouchListener{
	/**
	 * These are not final, and the instance arrays below are sized from their values when each
	 * activity object is created, so any change must happen before that.
	 */
	protected static int NUM_OF_BTNS = 8;
	protected static int NUM_OF_DROP_ROWS = 11;
	protected static int NUM_OF_DROP_COLS = 11;	
	protected static int BTN_SQR_SIZE = 57;
	/**
	 * Template cells of exactly this color count as empty and are not counted; a cell is also set
	 * to it once filled.
	 */
	protected static int EMPTY_COLOR = Color.rgb(236, 237, 237);
	
	protected View mDropView = null;
	protected ImageView mPatternView = null;
	protected int mDragColors[] = new int[NUM_OF_BTNS];
	protected int mDropColors[][] = new int[NUM_OF_DROP_ROWS][NUM_OF_DROP_COLS];
	/**
	 * Cells still to fill; it reaches zero only after each counted cell has been matched once.
	 */
	protected int mDropsLeft = 0;
		
	protected ImageView mNewObjBtns[] = new ImageView[NUM_OF_BTNS];
	
	/**
	 * Holds the copy being dragged, or null when no drag is running, which limits play to one drag
	 * at a time.
	 */
	protected ImageView mDraggedObj = null;	
	/**
	 * Last raw screen point of the finger, the base for the delta of each move event.
	 */
	protected float mMotionRawX = 0;
	protected float mMotionRawY = 0;
	
	@Override
	protected String getBackgroundFileName(){
		return getAppCode() + "_game_bg";
	}
	
	@Override
	protected GameLayoutParams getSmileyLayoutParams() {
		return (GameLayoutParams) mPatternView.getLayoutParams();
	}
	
	// ----------------------------------------------------------------------------------------------------
	// Activity Overrides
	// ----------------------------------------------------------------------------------------------------
	@Override
    public void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);

    	// Create the drop
    	String szDropImg = getResources().getString(R.string.app_code).toLowerCase(Locale.ENGLISH) + "_drop_bg";
    	int nDropImgId = getResources().getIdentifier(szDropImg, "drawable", getPackageName());
    	
    	mDropView = new View(this);
    	mDropView.setBackgroundResource(nDropImgId);
    	mDropView.setLayoutParams(new GameLayoutParams(250, 76, 618, 618));
    	mBackground.addView(mDropView);
    	
    	// Create the pattern
    	Bundle extras 		= getIntent().getExtras();	    	
    	// With game number "3" the template looked up is the drawable named <appcode>_g3_template.
    	String strGameNumber = extras.getString("gamenumber");   	
    	String szPatternAddr = getResources().getString(R.string.app_code).toLowerCase(Locale.ENGLISH) + "_g" +
    												strGameNumber + "_template";
    	int nPatternId = getResources().getIdentifier(szPatternAddr, "drawable", getPackageName());
    	Bitmap patternBitmap = ((BitmapDrawable)getResources().getDrawable(nPatternId)).getBitmap();
    	
    	mPatternView = new ImageView(this);
    	mPatternView.setImageBitmap(patternBitmap);
    	mPatternView.setLayoutParams(new GameLayoutParams(25, 200, 180, 180));
    	mBackground.addView(mPatternView);
    	
    	// Move game logo
    	// put app logo under the mosaic field
    	mGameLogo.setLayoutParams(new GameLayoutParams(25, 700, 182, 40));
    	
    	// Create the dragable objects
    	for (int i=0;i<NUM_OF_BTNS;i++){
    		// the object images are named <appcode>_o01, _o02... etc, so numbers below 10
    		// get a leading 0
    		String szObjBtnNum;
    		if (i + 1 < 10)
    		{
    			szObjBtnNum = "0" + String.valueOf(i + 1);
    		}
    		else
    		{
    			szObjBtnNum = String.valueOf(i + 1);
    		}
    		String szObjBtnImg = getResources().getString(R.string.app_code).toLowerCase(Locale.ENGLISH) + "_o" + szObjBtnNum;    		
        	int nObjBtnId = getResources().getIdentifier(szObjBtnImg, "drawable", getPackageName());
        	Bitmap objBtnBitmap = ((BitmapDrawable)getResources().getDrawable(nObjBtnId)).getBitmap();
        	
        	mNewObjBtns[i] = new ImageView(this);
        	mNewObjBtns[i].setImageBitmap(objBtnBitmap);
        	// leave space of 8 between each button and the next
        	mNewObjBtns[i].setLayoutParams(new GameLayoutParams(925, (i-1)*8 + (BTN_SQR_SIZE * i + 130), BTN_SQR_SIZE, BTN_SQR_SIZE));
        	mNewObjBtns[i].setVisibility(View.INVISIBLE);
        	mNewObjBtns[i].setOnTouchListener(this);
        	// The index tag is copied onto each dragged copy and later picks its color in
        	// mDragColors and its home button.
        	mNewObjBtns[i].setTag(i);
        	mBackground.addView(mNewObjBtns[i]);     	
        	
        	// Store the color
        	// The pixel at the center of the button image is taken as its color for matching
        	// against pattern cells.
        	mDragColors[i] = objBtnBitmap.getPixel(objBtnBitmap.getWidth() / 2, objBtnBitmap.getHeight() / 2);
    	}
    
    	// fill the drop colors
    	float fCentersGapSize = patternBitmap.getHeight() / NUM_OF_DROP_ROWS;
    	// The cell size comes from an integer division of the height, so a 220-pixel template
    	// gives 20 and samples at 10, 30 ... 210 in both directions; rows and columns share this
    	// size.
    	for (int iRow = 0 ; iRow < NUM_OF_DROP_ROWS ; iRow++){
    		for (int iCol = 0 ; iCol < NUM_OF_DROP_COLS ; iCol++){
    			float fX = fCentersGapSize / 2.0f + (fCentersGapSize * iCol);
    			float fY = fCentersGapSize / 2.0f + (fCentersGapSize * iRow);
    			mDropColors[iRow][iCol] = patternBitmap.getPixel((int)fX, (int)fY);
    			
    			if (mDropColors[iRow][iCol] != EMPTY_COLOR){
    				mDropsLeft++;
    			}
        	}
    	}    	
    	
    	// The buttons were added invisible above and appear only through this fade-in.
    	fadeInDraggedObjects(mNewObjBtns, 0);
	}
	
	// ----------------------------------------------------------------------------------------------------
	// Dragging manipulation	
	// ----------------------------------------------------------------------------------------------------	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Events are handled only when both base-class checks pass; otherwise they are ignored but
		// still consumed by the return below.
		if (!isAnimating() && isFirstFinger(event)){
    		switch (event.getActionMasked()) {
    		case MotionEvent.ACTION_DOWN:
    			if (mDraggedObj != null){
    				// Don't allow dragging two object simultaneously
    				break;
    			}
    		
    			// The button stays in its slot; a new view sharing its drawable starts at the
    			// button's position and is what the finger moves.
    			mDraggedObj = new ImageView(this);
    			mDraggedObj.setImageDrawable(((ImageView)v).getDrawable());
    			mDraggedObj.setLayoutParams(new GameLayoutParams(BTN_SQR_SIZE, BTN_SQR_SIZE));    			
    			mDraggedObj.setX(v.getLeft());
    			mDraggedObj.setY(v.getTop());
    			mDraggedObj.setTag(v.getTag());
    			mBackground.addView(mDraggedObj);
    			
    			// Raw screen coordinates are used because they do not shift as the dragged view
    			// moves under the finger.
    			mMotionRawX = event.getRawX();
    			mMotionRawY = event.getRawY();
    			
    			initDragedObject(mDraggedObj);
    			
			    break;
    		    			
    		case MotionEvent.ACTION_UP:
    		case MotionEvent.ACTION_POINTER_UP:
    			if (mDraggedObj == null){
    				break;
    			}
    			
    			// Calc the touched point
    			float fTouchedX = mDraggedObj.getX() + mDraggedObj.getWidth() / 2;
    			float fTouchedY = mDraggedObj.getY() + mDraggedObj.getHeight() / 2;
    			// The copy's center picks the cell. With a drop view 618 pixels high each cell is
    			// about 56.18 pixels, so a center 300 pixels right of its left edge lands in
    			// column 5.
    			float dropGapSize = mDropView.getHeight() / (float)NUM_OF_DROP_ROWS;
    			int nDropCol = (int)((fTouchedX - mDropView.getLeft()) / dropGapSize);
    			int nDropRow = (int)((fTouchedY - mDropView.getTop()) / dropGapSize);
    			int nDraggedObjIndex = (Integer) mDraggedObj.getTag();
    			
    			// if the button was dropped inside the drop destination area and dropped
    			// on the right square in the drop and then animate to it's new place in the drop
    			GameLayoutParams dropViewParams = (GameLayoutParams) mDropView.getLayoutParams();
    			// The bounds test comes first so the short-circuit stops an outside point, whose
    			// row or column can be negative or above 10, from indexing mDropColors.
    			if( pointInsideLayoutParams(fTouchedX, fTouchedY, dropViewParams) &&
    				(mDropColors[nDropRow][nDropCol] == mDragColors[nDraggedObjIndex])){
	    			// Clearing the cell stops a second tile of the same color from filling it and
	    			// counting twice.
	    			mDropColors[nDropRow][nDropCol] = EMPTY_COLOR;
	    			mDropsLeft--;
	    			// The copy snaps to the cell's top-left corner: column 5 gives left + 5 *
	    			// 56.18, about left + 280.
	    			int nNewX = (int)(mDropView.getLeft() + nDropCol * dropGapSize);
	    			int nNewY = (int)(mDropView.getTop() + nDropRow * dropGapSize);
	    			moveDraggedObjToDropPoint(mDraggedObj, nNewX, nNewY);
    			}
    			else {// if the button was not dropped on right point then return the button as it was
    				// find the original button parameters and animate to it
    				int nBackX = mNewObjBtns[nDraggedObjIndex].getLeft();
    				int nBackY = mNewObjBtns[nDraggedObjIndex].getTop();
    				moveDraggedObjBackToPlace(mDraggedObj, nBackX, nBackY);		    				
    			}
    			// Cleared at once so a new drag can start; the view was already handed to the
    			// animation above.
    			mDraggedObj = null;
    			
    			break;
    			
    		case MotionEvent.ACTION_MOVE:
    			if (mDraggedObj == null){
    				break;
    			}
    	
    			float x = mDraggedObj.getX();
    			float y = mDraggedObj.getY();
    			
    			// Each move shifts the copy by how far the finger went since the last event, then
    			// stores the new raw point as the next base.
    			x = x + event.getRawX() - mMotionRawX;
    			y = y + event.getRawY() - mMotionRawY;
    			mDraggedObj.setX(x);
    			mDraggedObj.setY(y);
    			mMotionRawX = event.getRawX();
    			mMotionRawY = event.getRawY();
    			break;
			
    		default:
    			break;
    		}
    	}
		// Returning true even when nothing was done keeps later move and up events coming to this
		// listener.
		return true;
	}

	// ----------------------------------------------------------------------------------------------------
	// Animations
	// ----------------------------------------------------------------------------------------------------
	@Override 
	protected void onMoveDraggedObjBackToPlaceAnimationDone(View draggedObj) {
		super.onMoveDraggedObjBackToPlaceAnimationDone(draggedObj);
		// A returned copy is removed; the button it came from is still shown in its slot.
		mBackground.removeView(draggedObj);
	}	
	
	@Override
	protected void onMoveDraggedObjToDropPointAnimationDone(View draggedObj) {
		super.onMoveDraggedObjToDropPointAnimationDone(draggedObj);
		// A copy placed in the grid stays as the filled tile; after the last cell is filled the
		// template fades out.
		if (mDropsLeft == 0){
			fadeOutView(mPatternView, 400);			
		}
	}
	
	@Override 
	protected void onFadeOutViewAnimationDone(View view) {
		super.onFadeOutViewAnimationDone(view);
		// The template is the only view this class fades out, so its fade ending means the puzzle
		// is solved.
		runGameOverAnimation(true, 0); 
	}	
}
