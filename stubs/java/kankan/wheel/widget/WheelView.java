// Stand-in for android-wheel's WheelView: a column of visibleItems rows centred on the current item (bold).
// The current item changes by setCurrentItem, by a tap on a row above or below the centre, or by a drag
// (one item per row height). Changing listeners hear every change; scrolling listeners hear the start and
// the end of each change made by touch.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.CustomArrayWheelAdapter;

/**
 * Built from plain TextView rows, unlike android-wheel, which draws its items on a canvas with top
 * and bottom shadows and a centre highlight.
 */
public class WheelView extends LinearLayout {

    private int visibleItems = 5;
    private int currentItem = 0;
    private CustomArrayWheelAdapter viewAdapter;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

    private final int touchSlop;
    private float lastTouchY;
    private boolean scrolling;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        buildRows();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        buildRows();
    }

    public void setViewAdapter(CustomArrayWheelAdapter adapter) {
        viewAdapter = adapter;
        int count = getItemsCount();
        if (currentItem >= count) {
            currentItem = Math.max(0, count - 1);
        }
        showItems();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** An index outside the adapter's items is ignored. */
    public void setCurrentItem(int index) {
        if (index < 0 || index >= getItemsCount() || index == currentItem) {
            return;
        }
        int oldValue = currentItem;
        currentItem = index;
        showItems();
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
            listener.onChanged(this, oldValue, index);
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                scrolling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - lastTouchY;
                if (!scrolling && Math.abs(dy) > touchSlop) {
                    scrolling = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    notifyScrollingStarted();
                }
                int rowHeight = getChildCount() == 0 ? 0 : getChildAt(0).getHeight();
                // A drag moves the wheel only in whole rows and stops when the finger lifts,
                // unlike android-wheel, which scrolls smoothly and flings on with momentum after
                // release.
                if (scrolling && rowHeight > 0) {
                    int steps = (int) (dy / rowHeight);
                    if (steps != 0) {
                        // A finger moving down brings the items above into the centre.
                        setCurrentItem(clamp(currentItem - steps));
                        lastTouchY += steps * rowHeight;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (scrolling) {
                    scrolling = false;
                    // Finishing is reported as soon as the finger lifts, whereas android-wheel
                    // reports it only after the fling and the snap to the nearest item end.
                    notifyScrollingFinished();
                } else {
                    int target = clamp(currentItem + rowAt(event.getY()) - visibleItems / 2);
                    if (target != currentItem) {
                        notifyScrollingStarted();
                        setCurrentItem(target);
                        notifyScrollingFinished();
                    }
                    performClick();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (scrolling) {
                    scrolling = false;
                    notifyScrollingFinished();
                }
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private int clamp(int index) {
        return Math.max(0, Math.min(index, getItemsCount() - 1));
    }

    /** The row under y; the centre row while the rows have no size yet. */
    private int rowAt(float y) {
        if (getHeight() == 0) {
            return visibleItems / 2;
        }
        for (int i = 0; i < getChildCount(); i++) {
            if (y < getChildAt(i).getBottom()) {
                return i;
            }
        }
        return getChildCount() - 1;
    }

    private void notifyScrollingStarted() {
        for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
            listener.onScrollingStarted(this);
        }
    }

    private void notifyScrollingFinished() {
        for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
            listener.onScrollingFinished(this);
        }
    }

    private void buildRows() {
        removeAllViews();
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < visibleItems; i++) {
            TextView row = new TextView(getContext());
            row.setGravity(Gravity.CENTER);
            row.setPadding(0, padding, 0, padding);
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        showItems();
    }

    private void showItems() {
        int center = visibleItems / 2;
        int count = getItemsCount();
        for (int i = 0; i < getChildCount(); i++) {
            TextView row = (TextView) getChildAt(i);
            int index = currentItem - center + i;
            // Rows beyond either end stay blank because this stub has no cyclic mode, which
            // android-wheel offers through setCyclic.
            row.setText(index >= 0 && index < count ? viewAdapter.getItemText(index) : "");
            row.setTypeface(null, i == center ? Typeface.BOLD : Typeface.NORMAL);
            row.setTextColor(i == center ? 0xFF333333 : 0xFF999999);
        }
    }
}
