/*
 * Watches the main-thread frame clock through Choreographer and flags stretches where too many
 * frames were skipped. start() creates a one-thread executor and posts this callback. Each doFrame
 * stores the frame time, queues a CalcuRunnable on that executor and reposts itself, because a
 * posted frame callback fires only once. CalcuRunnable fills in first-time baselines.
 * calculateFrameDrop then compares the gap since the previous frame against upperLimit frame
 * periods and tells STCFrameChecker either to dump a drop or to clear its stack buffer. start()
 * must come before the first doFrame, since doFrame uses the executor that start() creates.
 */
package com.dalnorix.ui.performance;

import android.view.Choreographer;

import com.dalnorix.ui.performance.utils.ZLog;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * <p/>
 * Main core business.
 */
public class GrapherFramesCallback implements Choreographer.FrameCallback {

    //向系统注册监听，通过Choregrapher判断绘制时刻
    private Choreographer choreographer = Choreographer.getInstance();
    private ScheduledThreadPoolExecutor poolExecutor;

    private static final int updateLimit = 17;
    private long _FpsLastUpdateTime = 0;
    private int mFramesRendered = 0;

    /**
     * Frame timestamps from Choreographer, in nanoseconds.
     */
    private long mFrameLastTime_ns = 0;
    private long mFrameCurrentTime_ns = 0;

    /**
     * System time at which the frames were rendered, in milliseconds.
     */
    private long mLastFrameRenderedSysTime_ms = 0;
    private long mCurrentFrameRenderedSysTime_ms = 0;

    //默认时间刷新间隔： 500 ms
    private int interval = 500;

    /**
     * 默认界定掉帧阈值： 丢帧 >= 5
     */
    private int upperLimit = 5;

    public void start() {
        poolExecutor = new ScheduledThreadPoolExecutor(1);
        choreographer.postFrameCallback(this);
    }

    public void stop() {
        // Zeroing the frame baselines makes the first CalcuRunnable after the next start() see a
        // zero gap rather than one spanning the stopped time.
        _FpsLastUpdateTime = 0;
        mFrameLastTime_ns = 0;
        mFrameCurrentTime_ns = 0;
        mFramesRendered = 0;
        upperLimit = 5;

        choreographer.removeFrameCallback(this);
        // The next start() makes a new executor, so this one is shut down.
        if (poolExecutor != null) poolExecutor.shutdown();
    }

    /**
     * 描述:设置采样间隔。
     *
     * @param interval
     */
    public void setInterval(int interval) {
        //用户设置的周期不足一个绘制周期周期。
        if (interval < updateLimit) {
            // Example: setInterval(10) stores 17, while setInterval(500) stores 500.
            this.interval = updateLimit;
        } else {
            this.interval = interval;
        }
    }

    /**
     * 描述:设置判断掉帧的</br>
     * </br>
     *
     * @param standard standard >= 1
     */
    public void setCheckStandard(int standard) {
        // Values below 1 are logged and ignored, so upperLimit keeps its previous value.
        if (standard < 1) {
            ZLog.e("Invalid argument of setCheckStandard().");
            return;
        }
        upperLimit = standard;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        mFrameCurrentTime_ns = frameTimeNanos;
        // The calculation runs off the frame thread, and with a single worker the runnables
        // execute one at a time in submission order.
        poolExecutor.execute(new CalcuRunnable());
        choreographer.postFrameCallback(this);
    }

    /**
     * FPS 计算线程。
     */
    private class CalcuRunnable implements Runnable {
        @Override
        public void run() {
            long l_uptime = TimeUnit.NANOSECONDS.toMillis(mFrameCurrentTime_ns);

            //替换FPS的Last time，若没进行过赋值。
            if (_FpsLastUpdateTime == 0) {
                _FpsLastUpdateTime = l_uptime;
            }

            //替换 FrameLastTime ，若没进行过赋值。
            if (mFrameLastTime_ns == 0) {
                // On the first run each baseline equals the current value, so the gap is zero and
                // calculateFrameDrop takes the clearing branch.
                mFrameLastTime_ns = mFrameCurrentTime_ns;
            }

            //系统时间作为系统记录帧判定时间的原始变量。
            mCurrentFrameRenderedSysTime_ms = System.currentTimeMillis();
            if (mLastFrameRenderedSysTime_ms == 0) {
                mLastFrameRenderedSysTime_ms = mCurrentFrameRenderedSysTime_ms;
            }

            //计算当前时间和上次绘制事件的绘制耗时，并与标准耗时阈值比较。
            calculateFrameDrop();
            // Current becomes last only after calculateFrameDrop, so each gap is measured between
            // consecutive handled frames.
            mFrameLastTime_ns = mFrameCurrentTime_ns;

            //更新frame渲染的系统时间
            mLastFrameRenderedSysTime_ms = mCurrentFrameRenderedSysTime_ms;
        }
    }

    /**
     * 描述:计算当前绘帧和之前绘帧是否掉帧。</br>
     * </br>
     * 算法：</br>
     * difftime_ms = 当前帧绘制的《帧时间间隔》。 注意：是时间间隔 ！</br>
     * if difftime_ms > 掉帧的标准阈值
     */
    private void calculateFrameDrop() {

        long l_difftime_ms;
        // Worked example with upperLimit 5: the threshold is 16.6 * 5 = 83 ms. A 100 ms gap
        // exceeds it and gives dropCount 100 / 16.6 = 6.02, truncated to 6. A 50 ms gap clears the
        // stack buffer instead.
        l_difftime_ms = TimeUnit.NANOSECONDS.toMillis(mFrameCurrentTime_ns - mFrameLastTime_ns);

        //若绘帧时间间隔 超过预定阈值。
        if (l_difftime_ms > 16.6f * upperLimit) {

            //计算出帧率丢失个数。
            long dropCount = (int) (l_difftime_ms / 16.6);

            // 触发StackHunter进行本地运行栈 快照。
            STCFrameChecker.getInstance().dumpDrop(mLastFrameRenderedSysTime_ms, mCurrentFrameRenderedSysTime_ms, dropCount);
        } else {
            //清除StackHunter栈缓存器。
            STCFrameChecker.getInstance().clearStackBuffer();
        }
    }
}
