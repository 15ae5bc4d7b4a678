package com.pelbefen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelbefen.R;
import com.pelbefen.interfaces.IDragListener;
import com.pelbefen.interfaces.IDropListener;

/**
 * <p>
 * Drag and drop list view
 * </p>
 */
public class DragAndDropListView extends ListView {

    // Drop Listener for a drop action
    private IDropListener mDropListener;
    // Drag listener for drag action
    private IDragListener mDragListener;
    // Position of an element in the list
    private int mStartPosition;
    // Offset of the touch point used to place the drag image
    private int mYDragPointOffset;
    private int mXDragPoint;
    // Drag image view
    private ImageView mDragView;
    // Boolean for drag state
    private boolean mDragMode;

    /**
     * Constructor for the drag list view
     * @param context the current context
     * @param attributeSet the attributes from the layout
     */
    public DragAndDropListView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Setter for the drop listener
     * @param dropListener the drop listener
     */
    public void setDropListener(final IDropListener dropListener) {
        mDropListener = dropListener;
    }

    /**
     * Setter for the drag listener
     * @param dragListener the drag listener
     */
    public void setDragListener(final IDragListener dragListener) {
        mDragListener = dragListener;
    }

    /**
     * Touch listener
     * @param motionEvent the motion event created by the touch
     */
    @Override
    public boolean onTouchEvent(final MotionEvent motionEvent) {
        boolean res = true;
        final int action = motionEvent.getAction();
        final int x = (int) motionEvent.getRawX();
        final int touchX = (int) motionEvent.getX();
        final int touchY = (int) motionEvent.getY();
        // Get the views
        final int[] location = new int[2];
        final int[] location2 = new int[2];
        // Both ids are looked up from the list itself, so the first matching row is used; a
        // missing id leaves v1 or v2 null, and a missing icon keeps drag mode off.
        final View v1 = findViewById(R.id.listSingleLineIcon);
        final View v2 = findViewById(R.id.listSingleLineText);
        // Drag the widget only when the finger is right of the icon's left edge
        if (v1 != null) {
            v1.getLocationOnScreen(location);
        }
        if (v2 != null) {
            v2.getLocationOnScreen(location2);
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // Drag mode starts only on a down event whose raw x lies right of the icon's left
            // edge; otherwise the list scrolls as usual.
            if (v1 != null && x > location[0]) {
                mDragMode = true;
            }
        }
        if (!mDragMode) {
            // In drag mode the list never sees the event, so it does not scroll or select while an
            // item is dragged.
            return super.onTouchEvent(motionEvent);
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN :
                // Starting position of the finger
                mStartPosition = pointToPosition(touchX, touchY);
                if (mStartPosition != INVALID_POSITION) {
                    // getChildAt takes an index among the visible children, not an adapter
                    // position, hence the subtraction.
                    final int mItemPosition = mStartPosition - getFirstVisiblePosition();
                    // Get the coordinate Y for dragging
                    mYDragPointOffset = touchY - getChildAt(mItemPosition).getTop();
                    // Subtracting the gap between raw and local y turns the offset into one in
                    // screen coordinates, since the drag window is placed by screen y.
                    mYDragPointOffset -= ((int) motionEvent.getRawY()) - touchY;
                    final View rightFragmentScreen = getRootView().findViewById(R.id.fragment_right_screen);
                    if (rightFragmentScreen != null) {
                        // With a right-hand pane present, the drag image sits halfway to that
                        // pane's left edge; e.g. a pane at x=800 puts it at x=400.
                        mXDragPoint = (int) (rightFragmentScreen.getX() / 2);
                    } else {
                        // Position of the drag item, x for front
                        mXDragPoint = 0;
                    }
                    // Start the drag action
                    startDrag(mItemPosition, touchY);
                    drag(mXDragPoint, touchY);
                }
                break;
            case MotionEvent.ACTION_MOVE :
                drag(mXDragPoint, touchY);
                break;
            // Up, cancel and any other action all end the drag, so a cancel still reports a drop
            // if both positions are valid.
            default :
                // Leave drag mode
                mDragMode = false;
                // Selected position while the finger is released
                final int mDropPosition = pointToPosition(touchX, touchY);
                // Stop dragging the item
                stopDrag(mStartPosition - getFirstVisiblePosition());
                if ((mDropListener != null)
                    && (mStartPosition != INVALID_POSITION)
                    && (mDropPosition != INVALID_POSITION)) {
                    mDropListener.onDrop(mStartPosition, mDropPosition);
                }
                break;
        }
        return res;
    }

    /**
     * Dragging operation
     * @param parameterX x position, parameterY y point from touch
     */
    private void drag(final int parameterX, final int parameterY) {
        if (mDragView != null) {
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams)mDragView.getLayoutParams();
            layoutParams.x = parameterX;
            layoutParams.y = parameterY - mYDragPointOffset;
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.updateViewLayout(mDragView, layoutParams);

            if (mDragListener != null) {
                // The x passed on is the fixed drag column, not the finger's x.
                mDragListener.onDrag(parameterX, parameterY, null);
            }
        }
    }

    /**
     * Start dragging operation
     * @param itemIndex the index of the element, y position
     */
    private void startDrag(final int itemIndex, final int y) {
        // Clears any earlier floating image so at most one drag window exists at a time.
        stopDrag(itemIndex);
        final View item = getChildAt(itemIndex);
        if (item == null) {
            return;
        }
        item.setDrawingCacheEnabled(true);
        item.buildDrawingCache(true);
        if (mDragListener != null) {
            mDragListener.onStartDrag(item);
        }
        // Create a copy of the drawing cache so that it does not get recycled
        // by the framework when the list tries to clean up memory
        final Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());
        final WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        windowParams.gravity = Gravity.TOP;
        windowParams.x = 0;
        windowParams.y = y - mYDragPointOffset;

        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not focusable and not touchable, so the list keeps receiving the touch events that move
        // the image.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.windowAnimations = 0;

        final Context context = getContext();
        final ImageView v = new ImageView(context);
        v.setImageBitmap(bitmap);

        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.addView(v, windowParams);
        mDragView = v;
        // The bitmap was copied above, so the drawing cache can be turned off without losing the
        // image.
        item.setDrawingCacheEnabled(false);
    }

    /**
     * Stop the drag action
     * @param item the item position
     */
    private void stopDrag(final int item) {
        if (mDragView != null) {
            if (mDragListener != null) {
                mDragListener.onStopDrag(getChildAt(item));
            }
            mDragView.setVisibility(GONE);
            final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            // Must be removed from the window manager; the image lives in its own window, not in
            // the list.
            wm.removeView(mDragView);
            mDragView.setImageDrawable(null);
            mDragView = null;
        }
    }
}
