/*
 * Lets the user draw strokes and keeps a text encoding of them that load can turn back into the
 * same strokes. Touches and load both go through moveTo, lineTo and finishStroke. These grow the
 * current Path, move it into strokes when it ends and, when asked, append to encoded. In read-only
 * mode touches drag the drawing vertically instead.
 */
package app.barcode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.meltanix.dgradio.R;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class SignatureView extends View {


    /**
     * Pixels per stored coordinate unit; the constructor sets it to twice the screen density.
     */
    public float  scale = 2.0f;
    /**
     * Translation used when drawing and subtracted from touches; in this class only y moves, by
     * dragging, and it stays at or below 0.
     */
    public Point  offset = new Point();
    public Point  dragStart = new Point();
    /**
     * Last point added to the current path, after offset subtraction and clamping.
     */
    public int penX, penY;


    public Path               path;
    public Paint              paint;
    public Paint              textPaint;
    public ArrayList<Path>    strokes;
    /**
     * Text form of the drawing: each stroke is '|' followed by 8 characters per point, x then y.
     */
    public String      encoded;
    public String             title;
    public boolean     dragging;
    public boolean            readOnly;
    public boolean            modified;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, null);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        scale = 2.0f * metrics.density;
        // 3·densityDpi/160 is 3 dp, and the text size below is 15 dp; at densityDpi 320 they are 6
        // px and 30 px.
        int lineWidth = 3 * metrics.densityDpi;

        path      = new Path();
        paint     = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(getResources().getColor(R.color.colorRed));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth((float)lineWidth / 160f);

        textPaint     = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(getResources().getColor(R.color.colorText));
        textPaint.setTextSize((float)(15 * metrics.densityDpi) / 160f);


        encoded = new String();
        strokes = new ArrayList<>();
        dragging = false;
        readOnly = false;
        modified = false;
    }

    public void clear() {
        modified = false;
        encoded = "";
        path = new Path();
        strokes.clear();
        invalidate();
    }

    /**
     * Parsing starts after the first '|', and any text before it is only kept in encoded. Each
     * point takes 8 characters. A '|' ends the current stroke if it has a point, and a point cut
     * short stops parsing.
     */
    public void load(String string) {
        clear();
        if (string == null || string.isEmpty()) {
            return;
        }
        int sop = string.indexOf('|');
        if (sop < 0) {
            return;
        }
        boolean move = true;
        int idx = sop + 1;
        while (idx < string.length()) {
            if (string.charAt(idx) == '|') {
                if (!move) {
                    finishStroke();
                }
                idx += 1;
                move = true;
                continue;
            }
            int x = decodeCoord(string, idx);
            idx += 4;
            int y = decodeCoord(string, idx);
            idx += 4;
            if (idx > string.length()) {
                break;
            }
            if (move) {
                moveTo(x, y, false);
                move = false;
            } else {
                // force skips the 4-pixel threshold so every stored point comes back.
                lineTo(x, y, true, false);
            }
        }
        if (!move) {
            finishStroke();
        }
        // Set last because clear emptied it and the replay above runs with encoding off.
        encoded = string;
    }

    /**
     * Each character is 'A' plus a 4-bit value, for bits 4-7, 0-3, 12-15 and 8-11 in that order.
     * "BCAB" gives 16 + 2 + 0 + 256 = 274, which becomes 548 with scale 2.0. With fewer than four
     * characters left it returns 0.
     */
    public final int decodeCoord(String src, int start) {
        int coord = 0;
        if (src.length() >= (start + 4)) {
            coord = 0;
            coord += (src.charAt(start++) - 'A') << 4 ;
            coord += (src.charAt(start++) - 'A');
            coord += (src.charAt(start++) - 'A') << 12;
            coord += (src.charAt(start++) - 'A') << 8;
            coord *= scale;
        }
        return coord;
    }

    /**
     * Negative values become 0. Unless force is set, a move under 4 pixels on both axes is
     * dropped, neither drawn nor encoded. Each segment is a quadratic curve with the previous pen
     * point as control and the integer midpoint as end, which rounds off corners.
     */
    public final void lineTo(int xn, int yn, boolean force, boolean encode) {
        if (xn < 0) { xn = 0; };
        if (yn < 0) { yn = 0; };

        if (force || (Math.abs(xn - penX) >= 4f) || (Math.abs(yn - penY) >= 4f)) {
            path.quadTo(penX, penY, (penX + xn) / 2, (penY + yn) / 2);
            penX = xn; penY = yn;

            if (encode) {
                encoded += encodeCoord(xn);
                encoded += encodeCoord(yn);
            }
        }
    }

    /**
     * Starts a new Path; a current path not yet passed to finishStroke is dropped.
     */
    public final void moveTo(int xn, int yn, boolean encode) {
        if (xn < 0) { xn = 0; };
        if (yn < 0) { yn = 0; };
        path = new Path();
        path.moveTo(xn, yn);
        penX = xn; penY = yn;

        if (encode) {
            encoded += '|';
            encoded += encodeCoord(xn);
            encoded += encodeCoord(yn);
        }
    }

    public final void finishStroke() {
        strokes.add(path);
        path = new Path();
    }

    /**
     * Reverse of decodeCoord: divides by scale, truncating, and keeps only the low 16 bits, so
     * values of 65536 units or more wrap. With scale 2.0, 548 becomes 274, which is 0x0112,
     * written "BCAB".
     */
    public final String encodeCoord(int unscaledValue) {
        int value = (int)(unscaledValue / scale);
        String string = new String();
        string += (char)((value & 0x000000F0) / (1 <<  4) + 'A');
        string += (char)((value & 0x0000000F) + 'A');
        string += (char)((value & 0x0000F000) / (1 << 12) + 'A');
        string += (char)((value & 0x00000F00) / (1 <<  8) + 'A');
        return string;
    }

    @Override
    public void onDraw(Canvas c) {
        c.drawColor(getResources().getColor(readOnly ? R.color.colorBG2 : R.color.colorBG));
        // The title is drawn after the translate, so it scrolls with the strokes.
        c.translate(offset.x, offset.y);
        for (int k = 0; k < strokes.size(); k++) {
            c.drawPath(strokes.get(k), paint);
        }
        c.drawPath(path, paint);
        if (title != null) {
            c.drawText(title, 5, 5 + textPaint.getTextSize(), textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int     xn = (int) event.getX();
        int     yn = (int) event.getY();
        int eventAction = event.getAction();

        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
                if (readOnly) {
                    dragging = true; dragStart.x = xn; dragStart.y = yn;
                } else {
                    // Touches are mapped into drawing coordinates by subtracting offset.
                    moveTo(xn - offset.x, yn - offset.y, true);
                    invalidate();
                    modified = true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Only vertical movement is applied. Capping offset.y at 0 keeps the drawing's
                    // top from moving below the view's top.
                    offset.y += yn - dragStart.y; if (offset.y > 0) { offset.y = 0; }
                    dragStart.x = xn; dragStart.y = yn;
                } else {
                    lineTo(xn - offset.x, yn - offset.y, false, true);
                }
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                if (readOnly) {
                    dragging = false; break;
                } else {
                    finishStroke();
                }
                invalidate();
                break;
        }
        // Returning true keeps the move and up events of each gesture coming.
        return true;
    }

    public void setReadOnly(boolean value) {
        readOnly = value;
        offset.x = 0; offset.y = 0;
        invalidate();
    }
    public void setTitle(String string) {
        // No invalidate here, so the title shows on the next redraw.
        title = string;
    }

}
