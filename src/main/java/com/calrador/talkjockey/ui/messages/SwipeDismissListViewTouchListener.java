package com.calrador.talkjockey.ui.messages;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets a list row be swiped off sideways. When a swipe goes past half the row, or is flung, the
 * row slides out, the callbacks are told its position, and the row is put back in place.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface DismissCallbacks {
		/** Whether the row at this position may be swiped. */
		boolean canDismiss(int position);

		/** The rows at these positions (highest first) were swiped off. */
		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	private final ListView listView;
	private final DismissCallbacks callbacks;
	private final int slop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private final long animationTime;

	private float downX;
	private float downY;
	private boolean swiping;
	private int swipingSlop;
	private VelocityTracker velocityTracker;
	private int downPosition;
	private View downView;
	private boolean paused;

	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		this.slop = vc.getScaledTouchSlop();
		// Only flings at 16 times the platform's minimum fling speed count, so slower flicks fall
		// back to the half-width rule.
		this.minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		this.maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		this.animationTime = listView.getContext().getResources()
				.getInteger(android.R.integer.config_shortAnimTime);
		this.listView = listView;
		this.callbacks = callbacks;
	}

	/** Pauses swiping while the list scrolls. */
	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Swiping pauses only while a finger drags the list; during a fling or when idle,
				// touches start swipes again.
				paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int width = listView.getWidth();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			// While paused, a touch starts no swipe, so later moves and the lift are ignored.
			if (paused) {
				return false;
			}
			int position = listView.pointToPosition((int) event.getX(), (int) event.getY());
			if (position != ListView.INVALID_POSITION && callbacks.canDismiss(position)) {
				// The list's children are only its visible rows, so the child index is counted
				// from the first visible position.
				downView = listView.getChildAt(position - listView.getFirstVisiblePosition());
				downPosition = position;
				downX = event.getRawX();
				downY = event.getRawY();
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(event);
			}
			// Returning false leaves the down to the list, so press and scroll still start
			// normally.
			return false;
		}
		case MotionEvent.ACTION_CANCEL: {
			if (velocityTracker == null) {
				break;
			}
			if (downView != null && swiping) {
				downView.animate().translationX(0).alpha(1).setDuration(animationTime)
						.setListener(null);
			}
			reset();
			break;
		}
		case MotionEvent.ACTION_UP: {
			if (velocityTracker == null) {
				break;
			}
			float deltaX = event.getRawX() - downX;
			velocityTracker.addMovement(event);
			velocityTracker.computeCurrentVelocity(1000);
			float velocityX = velocityTracker.getXVelocity();
			float absVelocityX = Math.abs(velocityX);
			float absVelocityY = Math.abs(velocityTracker.getYVelocity());
			boolean dismiss = false;
			boolean dismissRight = false;
			// A swipe dismisses once dragged past half the list width (more than 540 px on a 1080
			// px list), whatever the speed.
			if (Math.abs(deltaX) > width / 2 && swiping) {
				dismiss = true;
				dismissRight = deltaX > 0;
			} else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
					&& absVelocityY < absVelocityX && swiping) {
				// A fling counts only in the direction the row was dragged
				dismiss = (velocityX < 0) == (deltaX < 0);
				// The side comes from the fling's direction, which the line above has matched to
				// the drag.
				dismissRight = velocityX > 0;
			}
			if (dismiss && downView != null) {
				final View dismissView = downView;
				final int dismissPosition = downPosition;
				dismissView.animate().translationX(dismissRight ? width : -width).alpha(0)
						.setDuration(animationTime).setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								// The listener goes before onDismiss, so later animations on this
								// view never report the dismissal again.
								dismissView.animate().setListener(null);
								callbacks.onDismiss(listView, new int[] { dismissPosition });
								// The row is restored only after the callback, so the view shows
								// normally wherever the list reuses it.
								dismissView.setAlpha(1);
								dismissView.setTranslationX(0);
							}
						});
			} else if (downView != null && swiping) {
				downView.animate().translationX(0).alpha(1).setDuration(animationTime)
						.setListener(null);
			}
			// reset recycles the tracker, so it must come after the last velocity read.
			reset();
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			if (velocityTracker == null || paused) {
				break;
			}
			velocityTracker.addMovement(event);
			float deltaX = event.getRawX() - downX;
			float deltaY = event.getRawY() - downY;
			// A swipe starts once horizontal travel passes the slop and vertical travel is under
			// half of it: with slop 16 and deltaX 40, deltaY must stay below 20.
			if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
				swiping = true;
				// The slop is taken off the offset, so the row starts moving from zero instead of
				// jumping by the slop.
				swipingSlop = deltaX > 0 ? slop : -slop;
				listView.requestDisallowInterceptTouchEvent(true);
				// The list stops its own handling of this gesture (scroll, press)
				MotionEvent cancelEvent = MotionEvent.obtain(event);
				// The cancel keeps the pointer index bits of the move it copies.
				cancelEvent.setAction(MotionEvent.ACTION_CANCEL
						| (event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
				listView.onTouchEvent(cancelEvent);
				cancelEvent.recycle();
			}
			if (swiping && downView != null) {
				downView.setTranslationX(deltaX - swipingSlop);
				// Alpha falls linearly to 0 at half the width: on a 1000 px list a 250 px drag
				// gives 0.5.
				downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / width)));
				// The move is consumed, so the list does not scroll under a swiping row.
				return true;
			}
			break;
		}
		}
		return false;
	}

	/**
	 * The tracker must be non-null here; every caller checks it first.
	 */
	private void reset() {
		velocityTracker.recycle();
		velocityTracker = null;
		downX = 0;
		downY = 0;
		downView = null;
		downPosition = ListView.INVALID_POSITION;
		swiping = false;
	}

}
