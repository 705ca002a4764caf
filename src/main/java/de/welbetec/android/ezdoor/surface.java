/*
 * Full-screen view that draws a background bitmap scaled to the display size and turns one touch
 * gesture into a door button. set_mode chooses the image for modes 0 to 2 by orientation. It tries
 * a downloaded file named from EZDoor.background plus a suffix and falls back to a bundled
 * drawable. onTouchEvent records the start point and the bounding box of the gesture. On lift,
 * move maps a tap to STOP and a mainly horizontal or vertical swipe to OPEN or CLOSE, following
 * the configured directions. The button goes to EZDoor.hdl as MSG_TOUCH, with optional vibration.
 */
package de.welbetec.android.ezdoor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileInputStream;

public class surface extends View {
    private static final String TAG = "EZDoor/surface";
    /**
     * Distance in pixels that separates a tap from a swipe.
     */
    private static final float MOVETHRESH = 50;
    private Paint paint = null;
    private Bitmap bmp;
    private int mode;
    /**
     * mx and my hold the touch-down point; the min and max fields hold the bounding box of every
     * point since then.
     */
    private float mx, my, minx, maxx, miny, maxy;
    private Vibrator vibe;

    public surface(Context context) {
        this(context, null);
    }

    public surface(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public surface(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // In the layout editor paint and bmp stay unset, and onDraw returns early.
        if (!this.isInEditMode()) {
            paint = new Paint();
            Point size = EZDoor.get_display_size();
            // Landscape only when width exceeds height; a square display counts as portrait.
            if (size.x > size.y)
                bmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.def_0h), size.x, size.y, false);
            else
                bmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.def_0v), size.x, size.y, false);
            mode = 0;
            // EZDoor.vibrate is also the duration passed to vibrate, so a value of zero or less
            // means no vibrator is fetched.
            if (EZDoor.vibrate > 0)
                vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            else
                vibe = null;
        }
    }

    /**
     * Removes all colour, then scales red, green and blue by 1, 0.95 and 0.82. setConcat(mb, ma)
     * applies ma first, which gives a brownish grey with alpha unchanged.
     */
    public static ColorMatrixColorFilter sepia_filter() {
        ColorMatrix ma = new ColorMatrix();
        ma.setSaturation(0.0f);
        ColorMatrix mb = new ColorMatrix();
        mb.setScale(1.0f, 0.95f, 0.82f, 1.0f);
        ma.setConcat(mb, ma);
        return new ColorMatrixColorFilter(ma);
    }

    public void set_gray(boolean gray) {
        // Passing null removes the filter; the change shows on the next draw.
        paint.setColorFilter(gray ? surface.sepia_filter() : null);
    }

    /**
     * A mode of -1 matches no real one, so set_mode always reloads, for example after the
     * background changes.
     */
    public void reload_mode() {
        int opn = mode;
        mode = -1;
        set_mode(opn);
    }

    /**
     * Acts only when the mode changes, and the old bitmap is recycled before the new one is
     * loaded.
     */
    public void set_mode(int opn) {
        Log.d(TAG, "set_mode " + opn);
        if (opn != mode) {
            Log.d(TAG, "set_mode changed to " + opn);
            bmp.recycle();
            mode = opn;
            Point size = EZDoor.get_display_size();
            try {
                // see if there is a downloaded picture for the current background setting
                String fn = EZDoor.background;
                // Landscape uses suffixes _0 to _2 and portrait _3 to _5; for example, background
                // "x" in mode 1 on a portrait display loads "x_4", and other modes use the bare
                // name.
                switch (mode) {
                    case 0:
                        if (size.x > size.y)
                            fn += "_0";
                        else
                            fn += "_3";
                        break;
                    case 1:
                        if (size.x > size.y)
                            fn += "_1";
                        else
                            fn += "_4";
                        break;
                    case 2:
                        if (size.x > size.y)
                            fn += "_2";
                        else
                            fn += "_5";
                        break;
                    default:
                        break;
                }
                Log.d(TAG, "loading " + fn);
                // Reads from the app's private files; a missing file throws and leads to the
                // bundled drawable.
                FileInputStream t = EZDoor.theApp.openFileInput(fn);
                try {
                    bmp = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(t), size.x, size.y, false);
                } finally {
                    t.close();
                }
            } catch (Exception e) {
                // Modes outside 0 to 2 fall back to the landscape mode-0 drawable.
                int id = R.drawable.def_0h;
                switch (mode) {
                    case 0:
                        if (size.x > size.y)
                            id = R.drawable.def_0h;
                        else
                            id = R.drawable.def_0v;
                        break;
                    case 1:
                        if (size.x > size.y)
                            id = R.drawable.def_1h;
                        else
                            id = R.drawable.def_1v;
                        break;
                    case 2:
                        if (size.x > size.y)
                            id = R.drawable.def_2h;
                        else
                            id = R.drawable.def_2v;
                        break;
                    default:
                        break;
                }
                // load default image
                bmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), id), size.x, size.y, false);
            }
        }
    }

    /**
     * Vibrates first, then posts the button to EZDoor.hdl, where MainHandler passes it to
     * process_touch.
     */
    private void send(int button) {
        Log.d(TAG, "send button " + button);
        if (vibe != null)
            vibe.vibrate(EZDoor.vibrate);
        Message msg = Message.obtain();
        msg.what = EZDoor.MSG_TOUCH;
        msg.arg1 = button;
        EZDoor.hdl.sendMessage(msg);
    }

    /**
     * Only the lift counts; moves just grow the box. dx and dy are start minus end, so they are
     * positive when the finger ended left of or above its start.
     */
    private void move(float dx, float dy, boolean up) {
        if (!up)
            return;

        Log.d(TAG, "move " + dx + ", " + dy + ", " + (up ? "LIFT" : "PRESS"));

        // A tap is a box no larger than 50 on both axes, for example 30 by 40, and sends STOP.
        if ((this.maxx - this.minx) <= MOVETHRESH && (this.maxy - this.miny) <= MOVETHRESH) {
            send(EZDoor.BUTTON_STOP);
        } else if (Math.abs(dx) > MOVETHRESH && Math.abs(dx) >= Math.abs(dy) * 2 &&
                (EZDoor.open_left || EZDoor.open_right)) {
            if (dx > 0)
                send(EZDoor.open_right ? EZDoor.BUTTON_OPEN : EZDoor.BUTTON_CLOSE);
            else
                send(EZDoor.open_left ? EZDoor.BUTTON_OPEN : EZDoor.BUTTON_CLOSE);
        } else if (Math.abs(dy) > MOVETHRESH && Math.abs(dy) >= Math.abs(dx) * 2 &&
                (EZDoor.open_up || EZDoor.open_down)) {
            if (dy > 0)
                send(EZDoor.open_up ? EZDoor.BUTTON_OPEN : EZDoor.BUTTON_CLOSE);
            else
                send(EZDoor.open_down ? EZDoor.BUTTON_OPEN : EZDoor.BUTTON_CLOSE);
        }
    }

    private void update_mima(float px, float py) {
        if (px < minx)
            minx = px;
        if (px > maxx)
            maxx = px;
        if (py < miny)
            miny = py;
        if (py > maxy)
            maxy = py;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        float px, py;

        // Masking removes the pointer index, so actions from extra fingers still compare equal;
        // other actions are ignored.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mx = ev.getX();
                my = ev.getY();
                this.minx = this.maxx = mx;
                this.miny = this.maxy = my;
                break;
            case MotionEvent.ACTION_UP:
                px = ev.getX();
                py = ev.getY();
                update_mima(px, py);
                // The end point is added to the box before the tap test.
                move(mx - px, my - py, true);
                break;
            case MotionEvent.ACTION_MOVE:
                px = ev.getX();
                py = ev.getY();
                update_mima(px, py);
                move(mx - px, my - py, false);
                break;
        }
        // Returning true keeps the view receiving the rest of the gesture.
        return true;
    }

    public void onDraw(Canvas canvas) {
        if (this.bmp == null || this.isInEditMode())
            return;

        int dx = this.getMeasuredWidth();
        int dy = this.getMeasuredHeight();
        Log.d(TAG, "drawing");
        // Centres the bitmap; a 1080x1800 view with a 1080x1920 bitmap draws it at y = -60.
        if (!this.isInEditMode())
            canvas.drawBitmap(this.bmp, (dx - this.bmp.getWidth()) / 2.0f, (dy - this.bmp.getHeight()) / 2.0f, paint);
    }
}
