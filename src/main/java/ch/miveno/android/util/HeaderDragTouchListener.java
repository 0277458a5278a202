/*
 * Touch listener that slides a header inside a LinearLayout up and down by changing its top
 * margin, in step with drags over a RecyclerView. Down records the start point. Each move shifts
 * the margin between minus the header's height (collapsed) and 0 (expanded), and consumes the
 * event only while the header moves. Up decides whether the gesture was a drag that must not reach
 * the list as a click. Drag state lives in fields reset at each down and up.
 */
package ch.miveno.android.util;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * draggable sticky header view
 * 
 * listens to touch events if viable pans the header in sync with the top most view in the {@link RecyclerView}.
 */
public class HeaderDragTouchListener implements View.OnTouchListener {

	public static final String TAG = HeaderDragTouchListener.class.getSimpleName();
	
	/**
	 * True once the margin changed during the current gesture.
	 */
	private boolean headerMoved;
	private final LinearLayout.LayoutParams headerParams;
	private final View header;
	/**
	 * NaN means no reference point yet, so the first move only records a position.
	 */
	private float lastTouchY = Float.NaN;
	/**
	 * Sum of absolute pixel steps in this gesture, used to tell a drag from a tap.
	 */
	private float totalMove;
	private boolean tracking;
	private RecyclerView recyclerView;

	/**
	 * create panning header
	 * @param recyclerView
	 * @param header must be a child of a {@link LinearLayout}-layout
	 */
	public HeaderDragTouchListener(RecyclerView recyclerView, View header){
		this.recyclerView = recyclerView;
		// Throws ClassCastException if the header's parent is not a LinearLayout.
		this.headerParams = (LinearLayout.LayoutParams) header.getLayoutParams();
		this.header = header;
		this.headerMoved = false;
		this.tracking = false;
	}
	
	private void setTopMargin(int value){
		this.headerParams.topMargin = value;
		this.header.requestLayout();
		this.headerMoved = true;
	}
	
	/**
	 * Estimates the scroll distance assuming all rows share the top row's height. Example: first
	 * visible position 2, row height 100, top −30 gives 230, so the list counts as scrolled. An
	 * empty list counts as not scrolled.
	 */
	private boolean isListScrolled(){
		boolean scrolled = false;
		
		View topCell = recyclerView.getChildAt(0);
		if(topCell != null){
			RecyclerView.LayoutManager mgr = recyclerView.getLayoutManager();
			LinearLayoutManager llmgr = mgr instanceof LinearLayoutManager ? (LinearLayoutManager)mgr : null;
			int offset = -topCell.getTop() + ((llmgr != null) ? llmgr.findFirstVisibleItemPosition() * topCell.getHeight() : 0);
			scrolled = offset >= 1;
		}
		
		return scrolled;
	}
	

	private boolean isExpanded(){
		return headerParams.topMargin >= 0;
	}
	
	private boolean isCollapsed(){
		return headerParams.topMargin <= -header.getMeasuredHeight();
	}

	/**
	 * Returns false so the down event still reaches the list.
	 */
	private boolean onDragStart(float x, float y) {
		lastTouchY = y;
		totalMove = 0;
		headerMoved = false;
		tracking = true;
		
		return false;
	}
	
	/**
	 * Returns true, consuming the event, only when the header margin changed. Otherwise the list
	 * scrolls normally.
	 */
	private boolean onDragMove(float x, float y) {
		boolean finished = true;
		if(!tracking ){
			onDragStart(x, y);
		}
		
		if( Float.isNaN( lastTouchY)){
			lastTouchY = y;
			
		}
		else{
			// Finger moving up makes delta negative.
			int delta = Math.round (y - lastTouchY);
			totalMove += Math.abs(delta);

			if(delta < 0 && !isCollapsed()){
				// Clamped at minus the header height. With margin −20, height 100 and delta −30
				// the new margin is max(−100, −50) = −50.
				delta = Math.max(-header.getMeasuredHeight(), delta + headerParams.topMargin);
				setTopMargin(delta);
			}
			else if(delta > 0 && !isExpanded() && !isListScrolled()) {
				// Clamped at 0. Margin −20 with delta +30 gives min(0, 10) = 0.
				delta = Math.min(0, delta + headerParams.topMargin);
				setTopMargin(delta);
			}
			else {
				finished = false;
			}
			lastTouchY = y;
		}
		return finished;
	}


	private boolean onDragEnd(float x, float y) {
		// Returning true consumes the up event so the drag does not also register as a click on
		// the list.
		boolean finished = totalMove > 3 && headerMoved && !isCollapsed(); // if we moved more than 3 pixels we consider this a drag otherwise a click
		
		lastTouchY = Float.NaN;		
		headerMoved = false;
		tracking = false;
	
		return finished;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
	      // Get the action that was done on this touch event
	         boolean consumed = false;

	         // Only down, move and up are handled. Any other action returns false and leaves the
	         // drag state as it is.
	         switch (event.getActionMasked())
	         {
	             case MotionEvent.ACTION_DOWN:
		         {	            	 
		        	 consumed = onDragStart(event.getX(), event.getY());
		            break;
		         }

	             case MotionEvent.ACTION_MOVE:
	            {		            		            

	            	consumed = onDragMove(event.getX(), event.getY());
	            	break;
		          }

	             case MotionEvent.ACTION_UP:
		         {
		            consumed = onDragEnd(event.getX(), event.getY());
		            break;
		         }
	         }

	         return consumed;
		
	}
}
