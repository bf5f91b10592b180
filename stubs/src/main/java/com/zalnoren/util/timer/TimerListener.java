/*
 * Replacement for the maker's unpublished TimerListener (stubs/): called by Timer with the event
 * number it was added with.
 */
package com.zalnoren.util.timer;

public interface TimerListener {

    void timer(int event);
}
