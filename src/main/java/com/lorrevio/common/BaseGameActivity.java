/*
 * Builds a game screen whose layout is given in a fixed 1024x768 space. onCreate works out one
 * scale factor from the display, and every GameLayoutParams built after that multiplies its
 * position and size by it. The root FrameLayout holds a background image named by the subclass,
 * plus the app logo, and becomes the content view. All animations go through startAnimation, which
 * counts running ones for isAnimating and then calls a completion hook that subclasses may
 * override. The touch helpers check for the first pointer and hit-test a point against scaled
 * layout params.
 */
package com.lorrevio.common;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The base of a game screen: a root view group laid out in a 1024x768 game space that is
 * mapped onto the real screen by one factor, the app logo, and the animations of the game.
 */
public abstract class BaseGameActivity extends Activity {
	/**
	 * Size of the game space that all GameLayoutParams coordinates are given in, before scaling.
	 */
	protected static int GAME_WIDTH = 1024;
	protected static int GAME_HEIGHT = 768;
	/**
	 * Durations in milliseconds, as ViewPropertyAnimator takes them; both move methods share
	 * MOVE_DURATION.
	 */
	protected static int MOVE_DURATION = 300;
	protected static int FADE_IN_DURATION = 500;

	protected FrameLayout mBackground = null;
	protected ImageView mGameLogo = null;
	/**
	 * Set in onCreate; params built before that use the default 1 and are not rescaled later.
	 */
	protected float mScale = 1;
	/**
	 * Raised by startAnimation and lowered in its end action, so it is nonzero while any animation
	 * started through it runs.
	 */
	protected int mRunningAnimations = 0;

	/**
	 * Resolved to a drawable by name through getDrawableId in onCreate.
	 */
	protected abstract String getBackgroundFileName();

	/**
	 * Placement of the smiley shown on a successful game over.
	 */
	protected abstract GameLayoutParams getSmileyLayoutParams();

	// ----------------------------------------------------------------------------------------------------
	// Layout in the game space
	// ----------------------------------------------------------------------------------------------------
	public class GameLayoutParams extends FrameLayout.LayoutParams {
		/**
		 * Reads mScale at construction and rounds each value, e.g. (10, 20, 100, 50) at scale 1.5
		 * gives margins 15 and 30 and size 150x75.
		 */
		public GameLayoutParams(int x, int y, int width, int height) {
			super(Math.round(width * mScale), Math.round(height * mScale));
			leftMargin = Math.round(x * mScale);
			topMargin = Math.round(y * mScale);
		}

		public GameLayoutParams(int width, int height) {
			this(0, 0, width, height);
		}
	}

	// ----------------------------------------------------------------------------------------------------
	// Activity Overrides
	// ----------------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The smaller ratio keeps the aspect ratio and fits the whole game space; a 1920x1080
		// screen gives min(1.875, 1.40625) = 1.40625, so the 1024-wide space spans 1440 pixels.
		mScale = Math.min((float) metrics.widthPixels / GAME_WIDTH, (float) metrics.heightPixels / GAME_HEIGHT);

		mBackground = new FrameLayout(this);
		mBackground.setBackgroundResource(getDrawableId(getBackgroundFileName()));
		mGameLogo = new ImageView(this);
		mGameLogo.setImageResource(getDrawableId("applogo"));
		// Added first, so the logo is child 0 of the root layout.
		mBackground.addView(mGameLogo);
		setContentView(mBackground);
	}

	protected int getDrawableId(String szName) {
		// getIdentifier returns 0 when no drawable of that name exists in this package.
		return getResources().getIdentifier(szName, "drawable", getPackageName());
	}

	protected String getAppCode() {
		return getResources().getString(getResources().getIdentifier("app_code", "string", getPackageName()));
	}

	// ----------------------------------------------------------------------------------------------------
	// Touch helpers
	// ----------------------------------------------------------------------------------------------------
	protected boolean isFirstFinger(MotionEvent event) {
		// Uses the pointer at the action index, so for pointer down and up events it checks the
		// finger that changed rather than pointer index 0.
		return event.getPointerId(event.getActionIndex()) == 0;
	}

	protected boolean pointInsideLayoutParams(float x, float y, GameLayoutParams params) {
		// Half-open on both axes, compared in scaled pixels; a point on the right or bottom edge
		// lies outside.
		return x >= params.leftMargin && x < params.leftMargin + params.width &&
				y >= params.topMargin && y < params.topMargin + params.height;
	}

	protected void initDragedObject(ImageView draggedObj) {
		// Drawn above every other view while it is dragged.
		draggedObj.bringToFront();
	}

	// ----------------------------------------------------------------------------------------------------
	// Animations
	// ----------------------------------------------------------------------------------------------------
	protected boolean isAnimating() {
		return mRunningAnimations > 0;
	}

	// Counts the animation as running until it ends, then runs onDone.
	protected ViewPropertyAnimator startAnimation(View view, int nDuration, int nDelay, Runnable onDone) {
		// Counted before the animation starts, so isAnimating is true from this call on.
		mRunningAnimations++;
		// Returns the animator so callers can chain the property to animate; it starts on a later
		// frame, after that property is set.
		return view.animate().setDuration(nDuration).setStartDelay(nDelay).withEndAction(() -> {
			mRunningAnimations--;
			onDone.run();
		});
	}

	protected void fadeInDraggedObjects(ImageView[] objects, int nDelay) {
		for (ImageView object : objects) {
			// Made transparent before it is shown so it does not flash at full opacity.
			object.setAlpha(0f);
			object.setVisibility(View.VISIBLE);
			startAnimation(object, FADE_IN_DURATION, nDelay, () -> {}).alpha(1f);
		}
	}

	protected void fadeOutView(View view, int nDuration) {
		startAnimation(view, nDuration, 0, () -> onFadeOutViewAnimationDone(view)).alpha(0f);
	}

	protected void moveDraggedObjToDropPoint(View draggedObj, int x, int y) {
		startAnimation(draggedObj, MOVE_DURATION, 0, () -> onMoveDraggedObjToDropPointAnimationDone(draggedObj)).x(x).y(y);
	}

	protected void moveDraggedObjBackToPlace(View draggedObj, int x, int y) {
		startAnimation(draggedObj, MOVE_DURATION, 0, () -> onMoveDraggedObjBackToPlaceAnimationDone(draggedObj)).x(x).y(y);
	}

	protected void onMoveDraggedObjToDropPointAnimationDone(View draggedObj) {
	}

	protected void onMoveDraggedObjBackToPlaceAnimationDone(View draggedObj) {
	}

	protected void onFadeOutViewAnimationDone(View view) {
		// INVISIBLE keeps the view's layout space, unlike GONE.
		view.setVisibility(View.INVISIBLE);
	}

	protected void runGameOverAnimation(boolean success, int nDelay) {
		// A failed game adds nothing.
		if (success) {
			ImageView smiley = new ImageView(this);
			smiley.setImageResource(getDrawableId("smiley"));
			smiley.setLayoutParams(getSmileyLayoutParams());
			smiley.setAlpha(0f);
			// Added last, so the smiley is drawn above every other child.
			mBackground.addView(smiley);
			startAnimation(smiley, FADE_IN_DURATION, nDelay, () -> {}).alpha(1f);
		}
	}
}
