/*
 * Robolectric test that drives SignatureView with synthetic touch events. It draws two strokes and
 * checks the encoding and the stroke count. It loads that encoding into a second view and compares
 * the stroke bounds, drags the read-only copy to check the offset and the unchanged strokes, and
 * finally clears it.
 */
package app.barcode;

import static org.junit.Assert.*;

import android.graphics.RectF;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 15: the signature pad. */
@RunWith(RobolectricTestRunner.class)
public class SignatureViewTest {
    static void touch(SignatureView view, int action, int x, int y) {
        // Down time, event time and meta state are all 0. Only the action and the position matter
        // to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static String bounds(SignatureView view) {
        String all = "";
        for (android.graphics.Path stroke : view.strokes) {
            RectF r = new RectF();
            stroke.computeBounds(r, true);
            // Joins the short-string bounds of each stroke, so two views can be compared in a
            // single string check.
            all += r.toShortString();
        }
        return all;
    }

    @Test
    public void drawEncodeLoadDragAndClear() {
        SignatureView pad = new SignatureView(RuntimeEnvironment.getApplication(), null);
        touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pad, MotionEvent.ACTION_MOVE, 13, 13);
        touch(pad, MotionEvent.ACTION_MOVE, 10, 14);
        touch(pad, MotionEvent.ACTION_MOVE, 40, 36);
        touch(pad, MotionEvent.ACTION_UP, 40, 36);
        touch(pad, MotionEvent.ACTION_DOWN, 600, 20);
        touch(pad, MotionEvent.ACTION_MOVE, 600, 30);
        touch(pad, MotionEvent.ACTION_UP, 600, 30);
        // Scale 2 at density 1: 5,5 / 5,7 / 20,18 | 300,10 / 300,15; the move to 13,13 is under 4 px.
        assertEquals("|AFAAAFAAAFAAAHAABEAABCAA|CMABAKAACMABAPAA", pad.encoded);
        assertEquals(2, pad.strokes.size());

        SignatureView copy = new SignatureView(RuntimeEnvironment.getApplication(), null);
        copy.load(pad.encoded);
        assertEquals(bounds(pad), bounds(copy));

        copy.setReadOnly(true);
        touch(copy, MotionEvent.ACTION_DOWN, 0, 100);
        touch(copy, MotionEvent.ACTION_MOVE, 50, 60);
        // The drag from 0,100 to 50,60 moves the offset by -40 in y, while x stays 0 even though
        // the finger moved 50 px.
        assertEquals("0,-40", copy.offset.x + "," + copy.offset.y);
        touch(copy, MotionEvent.ACTION_MOVE, 80, 200);
        // Moving on to 80,200 brings the offset back to 0,0 instead of adding a further +140 in y.
        assertEquals("0,0", copy.offset.x + "," + copy.offset.y);
        touch(copy, MotionEvent.ACTION_UP, 80, 200);
        // Dragging a read-only view changes neither the encoding nor the strokes.
        assertEquals(pad.encoded, copy.encoded);
        assertEquals(bounds(pad), bounds(copy));

        copy.clear();
        // "0" means an empty encoding, zero strokes and no bounds.
        assertEquals("0", copy.encoded + copy.strokes.size() + bounds(copy));
    }
}
