// Stand-in for ru.noties:scrollable (OnScrollChangedListener), a plain replacement because the real library cannot be had here.
package ru.noties.scrollable;

public interface OnScrollChangedListener {
    void onScrollChanged(int y, int oldY, int maxY);
}
