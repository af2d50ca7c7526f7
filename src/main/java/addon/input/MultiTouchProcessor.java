package addon.input;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Tracks the fingers of one injected touch gesture and builds MotionEvents carrying every pointer
 * still down.
 */
public final class MultiTouchProcessor {
	// virtual pointers
	public ArrayList pointers = new ArrayList();

	/**
	 * Down time of the gesture; addPointerActionAt adds its relative times to this value.
	 */
	public long baseTime2;
	/**
	 * Time of the last built event; addPointerActionAt falls back to it when a requested time is too
	 * far ahead.
	 */
	public long lastEventTime;

	/**
	 * get MotionEvents to "cancel the pointer sequence"
	 */
	public final ArrayList drainCancelEvents() {
		// One ACTION_CANCEL per tracked pointer, then the list is emptied, so a later gesture
		// starts with no pointers.
		final ArrayList events = new ArrayList();
		for (Pointer pointer : (ArrayList<Pointer>) pointers) {
			final long now = SystemClock.uptimeMillis();
			events.add(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, pointer.coords.x, pointer.coords.y, 0));
		}
		pointers.clear();

		return events;
	}

	public final MotionEvent buildEvent(final int pointerId, final int action, final int coordX, final int coordY, final long eventTime2) {
		lastEventTime = eventTime2;
		Pointer pointer;
		MotionEvent motionEvent = null;

		pointer = updatePointer(pointerId, coordX, coordY);

		switch( action ) {
		case MotionEvent.ACTION_DOWN:
			// Only the first finger goes down with a plain ACTION_DOWN. Later ones are sent as
			// ACTION_POINTER_DOWN with the pointer index in the upper bits: for index 1 that is
			// 1 << 8 | 5 = 0x105.
			motionEvent = obtainMotionEvent(eventTime2, pointers.size() > 1 ? (pointer.index << 8 | MotionEvent.ACTION_POINTER_DOWN) : action, pointers.size(), getPointerIds(), getPointerCoords());
			break;
		case MotionEvent.ACTION_UP:
			// Only the last finger lifts with a plain ACTION_UP. The event is built before
			// removal, so it still lists the lifted pointer.
			motionEvent = obtainMotionEvent(eventTime2, pointers.size() > 1 ? (pointer.index << 8 | MotionEvent.ACTION_POINTER_UP) : action, pointers.size(), getPointerIds(), getPointerCoords());

			/* remove pointer */
			Pointer pointerToRemove = findPointer(pointerId);
			if (pointerToRemove != null) {
				pointers.remove(pointerToRemove);
			}
			break;
		default:
			// Move, hover and cancel pass through unchanged and carry all current pointers.
			motionEvent = obtainMotionEvent(eventTime2, action, pointers.size(), getPointerIds(), getPointerCoords());
		}

		return motionEvent;
	}


	public final MotionEvent obtainMotionEvent(long eventTime2, int action, int pointerCount, int[] pointerIds, MotionEvent.PointerCoords[] pointerCoords) {
		// No event without at least one pointer. Callers get null and log it instead of enqueuing.
		if (pointerCount <= 0 || pointerIds == null || pointerCoords == null) {  //at least one finger must be set
			return null;
		}
		return MotionEvent.obtain(baseTime2, eventTime2, action, pointerCount, pointerIds, pointerCoords, 0, 1.0f, 1.0f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/**
	 * Inserts the pointer at the first gap in the index sequence and gives it that index.
	 */
	private void addPointer(Pointer pointer) {
		// Finds the lowest free index. With indices [0, 2] the loop stops at 1, and the new
		// pointer goes to position 1 with index 1, keeping the list sorted.
		int i = 0;
		while (i < pointers.size()) {
			if (((Pointer)pointers.get(i)).index != i) {
				break;
			}
			i++;
		}
		pointer.index = i;
		pointers.add(i, pointer);
	}

	public final Pointer updatePointer(int pointerId, int coordX, int coordY) {
		// The same pointerId reuses its entry, so repeated calls only move the coordinates.
		Pointer pointer = findPointer(pointerId);
		if (pointer == null) {
			pointer = new Pointer();
			pointer.coords = new MotionEvent.PointerCoords();
			pointer.coords.pressure = 1.0f;
			pointer.coords.size = 1.0f;
			pointer.id = pointerId;
			addPointer(pointer);
		}
		pointer.coords.x = coordX;
		pointer.coords.y = coordY;

		return pointer;
	}

	private Pointer findPointer(int pointerId) {
		Pointer pointer;
		Iterator iteratorPointers = pointers.iterator();

		do {
			if (!iteratorPointers.hasNext()) {
				return null;
			}
			pointer = (Pointer)iteratorPointers.next();
		}
		while (pointer.id != pointerId);

		return pointer;
	}

	public final int[] getPointerIds() {
		final int counter = pointers.size();
		if (counter == 0) {
			return null;
		}
		final int pointerArray[] = new int[counter];
		for (int i = 0; i<counter; i++) {
			// The index, not the caller's pointerId, is used as the event's pointer id, which
			// keeps ids small and dense.
			pointerArray[i] = ((Pointer)pointers.get(i)).index;
		}
		return pointerArray;
	}

	public final MotionEvent.PointerCoords[] getPointerCoords() {
		final int counter = pointers.size();
		if (counter == 0) {
			return null;
		}

		final MotionEvent.PointerCoords coordLst[] = new MotionEvent.PointerCoords[counter];
		for (int i = 0; i<counter; i++) {
			coordLst[i] = ((Pointer)pointers.get(i)).coords;
		}

		return coordLst;
	}

	/*virtual pointer*/
	final class Pointer {
		public int id;
		public int index;
		public MotionEvent.PointerCoords coords;
	}
}
