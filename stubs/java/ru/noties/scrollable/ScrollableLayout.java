// Stand-in for ru.noties:scrollable (ScrollableLayout), a plain replacement because the real library cannot be had here.
package ru.noties.scrollable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Stacks its children vertically: header, then the views that stay pinned (tabs), then the pager,
 * which gets this layout's height minus the pinned views. The layout scrolls by up to the header's
 * height, so the header scrolls away before the inner list scrolls, and comes back when the list
 * is at its top (asked through the CanScrollVerticallyDelegate).
 * During a touch it is a nested scrolling child of its parents (e.g. a SwipeRefreshLayout, which
 * then gets only the scroll this layout and the inner list leave) and a nested scrolling parent of
 * the inner list.
 */
public class ScrollableLayout extends FrameLayout {

    private CanScrollVerticallyDelegate canScrollVerticallyDelegate;
    private OnScrollChangedListener onScrollChangedListener;

    private int touchSlop;
    private float downX;
    private float downY;
    private float lastY;
    private boolean dragging;
    // whether a child (the inner list) runs a nested scroll in this touch
    private boolean childNested;
    private final int[] parentConsumed = new int[2];

    public ScrollableLayout(Context context) {
        this(context, null);
    }

    public ScrollableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setNestedScrollingEnabled(true);
    }

    public void setCanScrollVerticallyDelegate(CanScrollVerticallyDelegate delegate) {
        canScrollVerticallyDelegate = delegate;
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        onScrollChangedListener = listener;
    }

    private int getMaxScroll() {
        return getChildCount() == 0 ? 0 : getChildAt(0).getMeasuredHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int pinned = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (i < count - 1) {
                measureChildWithMargins(child, widthMeasureSpec, 0, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0);
                if (i > 0)
                    pinned += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            } else {
                int childHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom() - pinned - lp.topMargin - lp.bottomMargin);
                int childWidthSpec = getChildMeasureSpec(widthMeasureSpec,
                        getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin, lp.width);
                child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
            }
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int x = getPaddingLeft() + lp.leftMargin;
            y += lp.topMargin;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            y += child.getMeasuredHeight() + lp.bottomMargin;
        }
        if (getScrollY() > getMaxScroll())
            scrollTo(getScrollX(), getMaxScroll());
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, Math.max(0, Math.min(getMaxScroll(), y)));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangedListener != null)
            onScrollChangedListener.onScrollChanged(t, oldt, getMaxScroll());
    }

    // Moves the header by dy (positive: away) and returns what it took
    private int scrollHeader(int dy) {
        int old = getScrollY();
        scrollTo(getScrollX(), old + dy);
        return getScrollY() - old;
    }

    private boolean canMoveHeader(float fingerDy) {
        int y = getScrollY();
        int max = getMaxScroll();
        if (fingerDy < 0)
            return y < max;
        return y > 0 && (y < max || canScrollVerticallyDelegate == null
                || !canScrollVerticallyDelegate.canScrollVertically(-1));
    }

    private boolean isVerticalDrag(MotionEvent event) {
        float dx = Math.abs(event.getX() - downX);
        float dy = Math.abs(event.getY() - downY);
        return dy > touchSlop && dy > dx;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            lastY = downY;
            dragging = false;
            childNested = false;
        }
        boolean handled = super.dispatchTouchEvent(event);
        // after the dispatch, which stops any nested scroll on a down when this layout takes the touch
        if (action == MotionEvent.ACTION_DOWN)
            startNestedScroll(SCROLL_AXIS_VERTICAL);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            stopNestedScroll();
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging && isVerticalDrag(event)
                && (canMoveHeader(event.getY() - downY) || !childNested)) {
            dragging = true;
            lastY = event.getY();
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && isVerticalDrag(event)) {
                    dragging = true;
                    lastY = event.getY();
                }
                if (dragging) {
                    int dy = (int) (lastY - event.getY());
                    lastY -= dy;
                    drag(dy);
                }
                return true;
            default:
                return true;
        }
    }

    // The parents take back what they showed first (a refresh spinner), then the header moves,
    // then the parents get the rest
    private void drag(int dy) {
        if (dispatchNestedPreScroll(0, dy, parentConsumed, null))
            dy -= parentConsumed[1];
        int consumed = scrollHeader(dy);
        dispatchNestedScroll(0, consumed, 0, dy - consumed, null);
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
        return (axes & SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        super.onNestedScrollAccepted(child, target, axes);
        childNested = true;
        startNestedScroll(SCROLL_AXIS_VERTICAL);
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        if (dispatchNestedPreScroll(dx, dy, parentConsumed, null)) {
            consumed[0] = parentConsumed[0];
            consumed[1] = parentConsumed[1];
        }
        // the header goes away before the list scrolls on
        if (dy - consumed[1] > 0)
            consumed[1] += scrollHeader(dy - consumed[1]);
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // the list is at its top: the header comes back before the parents get the rest
        int consumed = dyUnconsumed < 0 ? scrollHeader(dyUnconsumed) : 0;
        dispatchNestedScroll(dxConsumed, dyConsumed + consumed, dxUnconsumed, dyUnconsumed - consumed, null);
    }

    // The nested scroll with the parents lasts until the touch ends (dispatchTouchEvent)
    @Override
    public void onStopNestedScroll(View child) {
        childNested = false;
    }
}
