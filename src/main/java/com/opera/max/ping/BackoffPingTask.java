/*
 * Base ping task with exponential retry: each failure schedules the next try after the current
 * delay and then doubles it (20 s, 40 s, 80 s). A success resets the delay and sets the next ping
 * a day later, or -1 (never) when isRecurring is false.
 */
package com.opera.max.ping;

public abstract class BackoffPingTask extends PingTask {

    protected int failureCount;

    protected long nextPingTime = 0;

    private long backoffMillis = 2 * 10 * 1000; // 20 sec

    @Override
    public void onFailure() {
        increaseBackoff();
    }

    @Override
    public void onSuccess() {
        reset();
    }

    @Override
    public boolean isDue() {
        // A negative nextPingTime means no further ping; the initial value 0 makes the task due at
        // once.
        return nextPingTime >= 0 && nextPingTime <= System.currentTimeMillis();
    }

    @Override
    public boolean isRecurring() {
        return true;
    }

    @Override
    public long getNextTime() {
        return nextPingTime;
    }

    private void reset() {
        long now = System.currentTimeMillis();
        failureCount = 0;
        backoffMillis = 2 * 10 * 1000; // 20 sec
        nextPingTime = isRecurring() ? now + 24 * 60 * 60 * 1000 : -1;
    }

    private void increaseBackoff() {
        ++failureCount;
        nextPingTime = System.currentTimeMillis() + backoffMillis;
        backoffMillis *= 2; // increase backoff after a failure
    }
}
