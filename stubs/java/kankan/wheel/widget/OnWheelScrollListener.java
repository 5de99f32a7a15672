// Stand-in for android-wheel's OnWheelScrollListener: told when a touch on a WheelView starts and ends
// moving it.
package kankan.wheel.widget;

public interface OnWheelScrollListener {

    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
