package hr.obderia.u03.kp.personalization;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * List of maps whose rows can be dragged onto another position. A touch that goes down on one row
 * and up on another is a drop from the first position to the second.
 */
public class DragNDropList extends ListView {

	private DropListener dropListener;

	private int dragFrom = INVALID_POSITION;

	public DragNDropList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener dropListener) {
		this.dropListener = dropListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int position = pointToPosition((int) event.getX(), (int) event.getY());
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			dragFrom = position;
			break;
		case MotionEvent.ACTION_UP:
			int from = dragFrom;
			dragFrom = INVALID_POSITION;
			if (dropListener != null && from != INVALID_POSITION && position != INVALID_POSITION && from != position) {
				// the list must not take the released drag for a click on the target row
				event.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(event);
				dropListener.drop(from, position);
				return true;
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Told which row was dragged and where it was dropped.
	 */
	public interface DropListener {
		void drop(int from, int to);
	}
}
