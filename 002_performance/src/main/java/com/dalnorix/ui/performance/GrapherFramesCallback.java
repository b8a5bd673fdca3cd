/*
 * Watches main-thread frame timing through Choreographer and reports stretches where frames were
 * dropped. Each doFrame stores the frame timestamp, hands a CalcuRunnable to a single-thread
 * executor and reposts itself, so it runs on every frame. The runnable compares this frame's time
 * with the previous one. A gap above updateLimit times upperLimit is sent to
 * STCFrameChecker.dumpDrop with a wall-clock window; otherwise clearStackBuffer discards the
 * stacks collected so far. start() must run before the first frame, because doFrame uses the
 * executor it creates.
 */
package com.dalnorix.ui.performance;

import android.util.Log;
import android.view.Choreographer;

import com.dalnorix.ui.performance.utils.ZLog;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 基于Android Project Butter 特性，采用系统级别的方案来计算掉帧情况。
 */
public class GrapherFramesCallback implements Choreographer.FrameCallback {

    /*每隔1/60s 系统调动一次 doFrame()  甘多多、但还是有误差*/
    private static final double updateLimit = 16.6;

    /**
     * Millisecond time of the last frame the runnable measured; 0 means no baseline yet.
     */
    private long frameLastTime = 0L;
    /**
     * Written on the main thread in doFrame and read later on the executor thread.
     */
    private long frameTimeNanos = 0;
    private Choreographer choreographer;
    private ScheduledThreadPoolExecutor poolExecutor;

    /**
     * Wall-clock bounds of the current measuring window.
     */
    private long dropFrame_StartTime = 0L;
    private long dropFrame_EndTime = 0L;

    /**
     * Multiple of updateLimit that a frame gap must exceed to count as a drop; the default 5 gives
     * a threshold of 83.0 ms.
     */
    private int upperLimit = 5;

    public GrapherFramesCallback() {
        choreographer = Choreographer.getInstance();
    }

    public void start() {
        // One worker thread, so the runnables run one at a time, in submit order, over the shared
        // fields.
        poolExecutor = new ScheduledThreadPoolExecutor(1);
        choreographer.postFrameCallback(this);
    }

    /**
     * The counters are reset so a later start() begins with a fresh baseline. The executor from
     * start() is shut down, since the next start() makes a new one.
     */
    public void stop() {
        frameLastTime = 0L;
        frameTimeNanos = 0;
        upperLimit = 5;
        choreographer.removeFrameCallback(this);
        if (poolExecutor != null) poolExecutor.shutdown();
    }


    public void setCheckStandard(int target) {
        // Values below 1 are rejected and upperLimit keeps its old value.
        if (target < 1) {
            ZLog.e("Invalid argument of setCheckStandard().");
            return;
        }
        upperLimit = target;
    }


    private class CalcuRunnable implements Runnable {
        @Override
        public void run() {
            /*结算第一次frame，用以得出dropFrame_StartTime 作为起始*/
            long frameTimeTarget = TimeUnit.NANOSECONDS.toMillis(frameTimeNanos);
            // The first run only sets the window start; nothing is measured yet.
            if (dropFrame_StartTime > 0) {

                // Right after start or stop the baseline is the current frame, so offTime is 0 and
                // nothing is reported.
                if (frameLastTime == 0) frameLastTime = frameTimeTarget;
                dropFrame_EndTime = System.currentTimeMillis();
                //  计算间隔dropFrame_StartTime - dropFrame_EndTime 内，有多少帧被丢掉了，记录规定时间内的掉帧次数
                long offTime = (frameTimeTarget - frameLastTime);
                // Example: with upperLimit 5 the threshold is 83.0 ms; a 100 ms gap gives
                // droppedCount = 100 / 16.6 = 6.02, truncated to 6.
                if (offTime > updateLimit * upperLimit) {
                    long droppedCount = (int) (offTime / updateLimit);
                    Log.d("CalcuRunnable", " droppedCount = " + droppedCount);
                    STCFrameChecker.getInstance().dumpDrop(dropFrame_StartTime, dropFrame_EndTime, droppedCount);
                } else {
                    Log.d("CalcuRunnable", "no drop.");
                    //   剔除无用的数据
                    STCFrameChecker.getInstance().clearStackBuffer();
                }
                frameLastTime = frameTimeTarget;
                // The next window begins where this one ended.
                dropFrame_StartTime = dropFrame_EndTime;
            } else {
                dropFrame_StartTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * 系统每隔16ms调用一次，机制类似Handler.postDelayed() 循环回调
     * 这个函数回调需要在执行完后再调用     choreographer.postFrameCallback(this); 否则无效
     */
    @Override
    public void doFrame(long frameTimeNanos) {
        this.frameTimeNanos = frameTimeNanos;
        // The runnable reads the field when it runs, not this argument, so it may see the time of
        // a later frame.
        poolExecutor.execute(new CalcuRunnable());
        // A posted frame callback fires only once, so it must be posted again to keep the loop
        // going.
        choreographer.postFrameCallback(this);
    }

}
