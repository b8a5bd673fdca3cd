package com.dalnorix.ui.performance;

import com.dalnorix.ui.performance.utils.ZLog;

public class STCFrameChecker {

    private static final String TAG = STCFrameChecker.class.getSimpleName();
    private StackMinitor stackMinitor = new StackMinitor();
    private GrapherFramesCallback framesCallback = new GrapherFramesCallback();

    /**
     * The holder class creates the instance on the first getInstance() call. Class initialization
     * makes that creation thread-safe.
     */
    private static class StackMinitorHolder {
        private static final STCFrameChecker INSTANCE = new STCFrameChecker();
    }

    public static STCFrameChecker getInstance() {
        return StackMinitorHolder.INSTANCE;
    }

    private STCFrameChecker() {
        // Exists only to defeat instantiation.
    }

    /**
     * 设置提供堆栈信息的应用空间
     *
     * @param size KB
     */
    public STCFrameChecker setLogFileSize(int size) {
        stackMinitor.setCatchedBufferSize(size);
        return this;
    }

    public STCFrameChecker setLogPrint(boolean enabled) {
        ZLog.isDebug = enabled;
        return this;
    }

    public STCFrameChecker setFrameThreshold(int target) {
        framesCallback.setCheckStandard(target);
        return this;
    }

    /**
     * 开始监控
     */
    public void start() {
        // The null checks let start() become a no-op after removeMonitor().
        if (framesCallback != null) framesCallback.start();
        if (stackMinitor != null) stackMinitor.start();
    }

    /**
     * The frame callback is taken off the Choreographer first, so no later frame calls dumpDrop()
     * or clearStackBuffer() on the dropped StackMinitor.
     */
    public void removeMonitor() {
        if (framesCallback != null) framesCallback.stop();
        stackMinitor = null;
        framesCallback = null;
    }


    /**
     * 当Choreographer监测到有掉帧的情况，调用此方法，携带StartTime 、EndTime、 选择性打印输出
     * 当Choreographer感知不到掉帧的时候，应当调用 clearStackBuffer() 去清除一下第一缓存空间的数据，防止累
     * 计满了出现系统卡顿
     */
    protected void dumpDrop(final long dropFrame_StartTime, final long dropFrame_EndTime, final long dropCount) {
        // This is called from the frame-callback worker thread, not from the main thread.
        stackMinitor.dumpDrop(dropFrame_StartTime, dropFrame_EndTime, dropCount);
    }

    protected void clearStackBuffer() {
        stackMinitor.clearStackBuffer();
    }


}
