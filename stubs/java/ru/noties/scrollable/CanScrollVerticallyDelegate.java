// Stand-in for ru.noties:scrollable (CanScrollVerticallyDelegate), a plain replacement because the real library cannot be had here.
package ru.noties.scrollable;

public interface CanScrollVerticallyDelegate {
    boolean canScrollVertically(int direction);
}
