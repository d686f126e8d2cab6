/*
 * Holds a start and an end in milliseconds, set separately with no check between them.
 */
package com.tormetor.videotomp3.model;

/**
 * Keeps the bounds of the selected range in milliseconds.
 */
public class TimeTracker {

    private int start;
    private int end;

    public void setStart(int start) {
        this.start = start;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}
