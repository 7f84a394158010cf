/*
 * Robolectric tests that start BaseMosaicGameActivity for a game number on a 1024x768 mdpi screen
 * and feed it synthetic multi-pointer MotionEvents. They check the layout, drag copies, snapping,
 * drop counting and the game-over sequence. A drag is replayed as down, move and up, with the main
 * looper idled for a second after the move and again after the up, so animations finish before the
 * asserts. Views are reached through the content view, whose first child is the game's root
 * layout; its last child is the newest view, such as a dropped copy or the smiley.
 */
package com.lorrevio.basemosaic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class BaseMosaicGameActivityTest {
	// Game 01: a red (piece 0) square over rows and columns 3 to 7; game 02: an orange (piece 1) plus
	// over rows and columns 4 to 6.
	private BaseMosaicGameActivity mActivity;

	private void startGame(String szGameNumber) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseMosaicGameActivity.class)
				.putExtra("gamenumber", szGameNumber);
		// setup() runs the activity through create, start and resume, so onCreate has laid out the
		// screen before idling.
		mActivity = Robolectric.buildActivity(BaseMosaicGameActivity.class, intent).setup().get();
		idle();
	}

	private void idle() {
		// One second covers the 300 ms moves and 500 ms fades, so they have ended and their end
		// actions have run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private float cellCenter(int nCell, int nOrigin) {
		// Treats the 618-pixel drop view as 11 equal cells and returns the middle of cell nCell;
		// cell 4 from origin 250 gives 250 + 4.5 * 618 / 11, about 502.8.
		return nOrigin + (nCell + 0.5f) * 618 / 11;
	}

	// Sends pointers 0, 1, ... at the given x, y pairs.
	private void touch(int nAction, float... xy) {
		// Each pointer takes an x and a y, and its id is its index, so the first pair is pointer
		// 0, the one isFirstFinger accepts.
		int nPointers = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[nPointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[nPointers];
		for (int i = 0; i < nPointers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long nNow = SystemClock.uptimeMillis();
		mActivity.dispatchTouchEvent(MotionEvent.obtain(nNow, nNow, nAction, nPointers, properties, coords,
				0, 0, 1, 1, 0, 0, 0, 0));
	}

	private float pieceCenterX(int nPiece) {
		// 28 is half of the 57-pixel button, rounded down.
		return mActivity.mNewObjBtns[nPiece].getLeft() + 28;
	}

	private float pieceCenterY(int nPiece) {
		return mActivity.mNewObjBtns[nPiece].getTop() + 28;
	}

	// Drags a copy of the piece until its center is at (x, y), lets it go and lets the animation end.
	private void drag(int nPiece, float x, float y) {
		touch(MotionEvent.ACTION_DOWN, pieceCenterX(nPiece), pieceCenterY(nPiece));
		touch(MotionEvent.ACTION_MOVE, x, y);
		idle();
		touch(MotionEvent.ACTION_UP, x, y);
		idle();
	}

	private ViewGroup background() {
		// The content view's first child is the root layout passed to setContentView.
		return (ViewGroup) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private View lastChild() {
		return background().getChildAt(background().getChildCount() - 1);
	}

	private void assertAt(View view, int x, int y, int width, int height) {
		assertEquals(x, (int) view.getX());
		assertEquals(y, (int) view.getY());
		assertEquals(width, view.getWidth());
		assertEquals(height, view.getHeight());
	}

	@Test
	public void openGameLaysOutTheScreenAndCountsThePatternCells() {
		startGame("01");

		// Each expected number is in screen pixels, which equal game-space units here because the
		// scale is 1.
		assertAt(mActivity.mDropView, 250, 76, 618, 618);
		assertAt(mActivity.mPatternView, 25, 200, 180, 180);
		assertAt(background().getChildAt(0), 25, 700, 182, 40);
		for (int i = 0; i < 8; i++) {
			// Buttons step by 65 pixels, 57 plus an 8 gap; button 0 is at 122 and button 1 at 187.
			assertAt(mActivity.mNewObjBtns[i], 925, (i - 1) * 8 + 57 * i + 130, 57, 57);
			assertEquals(View.VISIBLE, mActivity.mNewObjBtns[i].getVisibility());
			assertEquals(1f, mActivity.mNewObjBtns[i].getAlpha(), 0f);
		}
		assertEquals(25, mActivity.mDropsLeft);
	}

	@Test
	public void dragMakesACopyThatFollowsTheFinger() {
		startGame("01");
		int nChildren = background().getChildCount();

		touch(MotionEvent.ACTION_DOWN, pieceCenterX(2), pieceCenterY(2));
		// Moves 300 left and 40 down from the button's center, so the copy's top-left moves by the
		// same amounts.
		touch(MotionEvent.ACTION_MOVE, pieceCenterX(2) - 300, pieceCenterY(2) + 40);
		idle();

		assertEquals(nChildren + 1, background().getChildCount());
		assertSame(mActivity.mDraggedObj, lastChild());
		assertAt(mActivity.mDraggedObj, 925 - 300, mActivity.mNewObjBtns[2].getTop() + 40, 57, 57);
	}

	@Test
	public void rightDropSnapsToTheCellAndStays() {
		startGame("01");
		int nChildren = background().getChildCount();

		// Column 4, row 3; the copy snaps to 4 * 56 = 224 and 3 * 56 = 168 from the drop view's
		// corner.
		drag(0, cellCenter(4, 250), cellCenter(3, 76));

		assertEquals(nChildren + 1, background().getChildCount());
		assertAt(lastChild(), 250 + 224, 76 + 168, 57, 57);
		// The cell that was filled is marked empty, so it can't be filled again.
		assertEquals(BaseMosaicGameActivity.EMPTY_COLOR, mActivity.mDropColors[3][4]);
		assertEquals(24, mActivity.mDropsLeft);
	}

	@Test
	public void wrongDropsSlideBackAndAreRemoved() {
		startGame("01");
		// One right drop first, so the last drag below can hit an already filled cell.
		drag(0, cellCenter(5, 250), cellCenter(5, 76));
		int nChildren = background().getChildCount();

		drag(0, 150, 500);                                  // outside the drop area
		drag(1, cellCenter(4, 250), cellCenter(4, 76));     // a cell of another colour
		drag(0, cellCenter(0, 250), cellCenter(0, 76));     // an empty cell
		drag(0, cellCenter(5, 250), cellCenter(5, 76));     // an already filled cell

		// Each wrong drop adds a copy that is removed again after it slides back.
		assertEquals(nChildren, background().getChildCount());
		assertEquals(24, mActivity.mDropsLeft);
	}

	@Test
	public void lastRightDropFadesThePatternAndShowsTheSmiley() {
		startGame("01");
		// Fills the whole 5x5 red square of game 01, all 25 drops.
		for (int iRow = 3; iRow <= 7; iRow++) {
			for (int iCol = 3; iCol <= 7; iCol++) {
				drag(0, cellCenter(iCol, 250), cellCenter(iRow, 76));
			}
		}

		assertEquals(0, mActivity.mDropsLeft);
		assertEquals(View.INVISIBLE, mActivity.mPatternView.getVisibility());
		View smiley = lastChild();
		// The smiley takes the very layout params object of the pattern view, so it takes the
		// pattern's place.
		assertSame(mActivity.mPatternView.getLayoutParams(), smiley.getLayoutParams());
		assertEquals(View.VISIBLE, smiley.getVisibility());
		assertEquals(1f, smiley.getAlpha(), 0f);
	}

	@Test
	public void dropsOnTheFarEdgesAreMatchedByColour() {
		startGame("02");
		int nChildren = background().getChildCount();

		// 617 / (618 / 11) is about 10.98, so the last pixel still falls in column 10.
		drag(1, 250 + 617, 76 + 617);                       // bottom-right pixel: an empty cell
		assertEquals(nChildren, background().getChildCount());

		drag(1, 250 + 617, cellCenter(5, 76));              // right edge of the plus' middle row
		// Snaps to column 10 and row 5: 10 * 56.1 rounds down to 561 and 5 * 56 is 280.
		assertAt(lastChild(), 250 + 561, 76 + 280, 57, 57);
		assertEquals(56, mActivity.mDropsLeft);
	}

	@Test
	public void touchesAreIgnoredWhileAnAnimationRuns() {
		startGame("01");
		touch(MotionEvent.ACTION_DOWN, pieceCenterX(0), pieceCenterY(0));
		// No idle after the up, so the slide back is still running when the next touch comes.
		touch(MotionEvent.ACTION_UP, 150, 500);
		int nChildren = background().getChildCount();

		touch(MotionEvent.ACTION_DOWN, pieceCenterX(1), pieceCenterY(1));

		assertNull(mActivity.mDraggedObj);
		assertEquals(nChildren, background().getChildCount());
	}

	@Test
	public void aSecondFingerNeitherStartsNorEndsADrag() {
		startGame("01");
		float x = pieceCenterX(0), y = pieceCenterY(0), x2 = pieceCenterX(1), y2 = pieceCenterY(1);
		touch(MotionEvent.ACTION_DOWN, x, y);
		View draggedObj = mActivity.mDraggedObj;
		int nChildren = background().getChildCount();

		// Puts action index 1 into the action bits, so the event refers to pointer id 1, not the
		// finger that started the drag.
		int nSecond = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(MotionEvent.ACTION_POINTER_DOWN | nSecond, x, y, x2, y2);
		touch(MotionEvent.ACTION_POINTER_UP | nSecond, x, y, x2, y2);

		assertSame(draggedObj, mActivity.mDraggedObj);
		assertEquals(nChildren, background().getChildCount());
		// Only the up of pointer 0 ends the drag.
		touch(MotionEvent.ACTION_UP, x, y);
		assertNull(mActivity.mDraggedObj);
	}
}
