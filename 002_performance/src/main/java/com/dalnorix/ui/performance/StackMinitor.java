/*
 * Samples the main thread's stack into a collect buffer and, when a drop is reported, moves that
 * data into a catched buffer that StackDumper can write to a file on external storage. StackHunter
 * runs two pool tasks. collectingRunnable appends a main-thread stack trace about every 70 ms
 * while isWatching is true, and catchedRunnable loops waiting for findDrop. dumpDrop stores the
 * drop window and sets findDrop, and clearStackBuffer empties the collect buffer. Locks on
 * collectBuffer and catchedBuffer coordinate sampling, moving, clearing and dumping across
 * threads, and nothing is sampled until start() is called.
 */
package com.dalnorix.ui.performance;

import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.dalnorix.ui.performance.io.buffer.CatchedBuffer;
import com.dalnorix.ui.performance.io.buffer.CollectBuffer;
import com.dalnorix.ui.performance.io.buffer.StackBufferImpl;
import com.dalnorix.ui.performance.utils.FileUtils;
import com.dalnorix.ui.performance.utils.ZLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class StackMinitor {

    private static final String TAG = StackMinitor.class.getSimpleName();

    /**
     * The runnables inside it touch the buffers only after Start(), by which point the constructor
     * has assigned them.
     */
    private StackHunter mStackHunter = new StackHunter();

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    public static final int DEFAULT_BUFFER_SIZE = 1024 * 5 * 1024;          // 5M
    /**
     * 600 * 1024 = 614,400 bytes.
     */
    public static final int CATCHED_BUFFER_SIZE = 1024 * 600;               // 600K

    private final CollectBuffer collectBuffer;

    private final CatchedBuffer catchedBuffer;

    public StackMinitor() {
        collectBuffer = new CollectBuffer(DEFAULT_BUFFER_SIZE);
        catchedBuffer = new CatchedBuffer(CATCHED_BUFFER_SIZE);
        // The dumper is handed to catchedBuffer; its dump() writes that buffer to a file.
        catchedBuffer.setDumper(new StackDumper());
    }

    public void setCatchedBufferSize(int buffer_size) {
        // The size is given in KB; for example, 600 becomes 614,400 bytes, the same as the
        // default.
        this.catchedBuffer.setBufferSize(buffer_size * 1024);
    }

    public void start() {
        mStackHunter.Start();
    }

    /**
     * @param sTime      start time (ms)
     * @param eTime      end time (ms)
     * @param dropCounts number of dropped frames
     */
    public void dumpDrop(long sTime, long eTime, long dropCounts) {
        if (mStackHunter != null)
            mStackHunter.dumpDrop(String.valueOf(sTime), String.valueOf(eTime), String.valueOf(dropCounts));
    }

    public void clearStackBuffer() {
        if (mStackHunter != null) mStackHunter.clearCollectBuffer();
    }


    class StackHunter {
        /**
         * 状信标记，为true则启动采集 ，false 则挂起
         */
        volatile Boolean isWatching = Boolean.valueOf(false);
        /**
         * Set by dumpDrop on the frame-checking thread and cleared by catchedRunnable once the
         * drop has been handled.
         */
        volatile Boolean findDrop = Boolean.valueOf(false);
        private static final String HUNTER_TAG = "StackMinitor-Catched";

        /**
         * These values are written before the volatile findDrop is set, so a thread that reads
         * findDrop as true also sees them.
         */
        private String dropStartTime;
        private String dropEndTime;
        private String dropCount;

        private ThreadPoolExecutor hunterPool;

        public StackHunter() {

            ThreadFactory mStackThreadFactory = new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(null, r, "Stack-Hunter");
                }
            };

            // The two core threads carry the two long-running loops; the queue holds up to 16
            // waiting tasks.
            hunterPool = new ThreadPoolExecutor(2,
                    16,
                    10,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(16),
                    mStackThreadFactory);
        }

        private Runnable collectingRunnable = new Runnable() {
            @Override
            public void run() {
                ZLog.d(HUNTER_TAG, "collectingRunnable run() isWatching=" + isWatching);
                while (isWatching) {
                    try {
                        // The lock is held for a whole trace, so a clear or a move never sees half
                        // a sample.
                        synchronized (collectBuffer) {
                            StackTraceElement stackTrace[] = Looper.getMainLooper().getThread().getStackTrace();
                            // A blank line separates consecutive samples.
                            appenCollectData("\n");
                            for (StackTraceElement stack : stackTrace) {
                                appenCollectData(stack.toString() + "\r\n");
                            }
                        }
                        // An interrupt or any other exception is printed, and sampling carries on
                        // while isWatching stays true.
                        TimeUnit.MILLISECONDS.sleep(70);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                ZLog.d(TAG, "停止采集");
            }
        };

        /*栈头部插入，增加Dump 出来的标识 以及drop Frames 信息，便于后面输出的可读性*/
        private String buildPrefixData(String start, String end, String droppedCount) {
            // This header comes before the copied stacks, marking each dump with its window and
            // drop count.
            return "\n== STACK START == \n"
                    + "== Frame Start :" + start + "\n"
                    + "== Frame End   :" + end + "\n"
                    + "== DropCounts  :" + droppedCount;
        }

        private Runnable catchedRunnable = new Runnable() {

            @Override
            public void run() {
                ZLog.d(HUNTER_TAG, "catchedRunnable run() isWatching=" + isWatching);
                // The loop has no sleep; it polls findDrop for as long as watching lasts.
                while (isWatching) {
                    synchronized (findDrop) {
                        if (findDrop) {
                            // The lock order is catchedBuffer, then collectBuffer; dump() takes
                            // only catchedBuffer.
                            synchronized (catchedBuffer) {

                                ZLog.d(HUNTER_TAG, String.format("Collect Lv-1 Buffer data" + " >>>>>>>>> dropStartTime=%s ;dropEndTime=%s " +
                                        " dropCount=%s", dropStartTime, dropEndTime, dropCount));

                                synchronized (collectBuffer) {
                                    // With nothing collected, no data is moved, but findDrop is
                                    // still cleared below.
                                    if (collectBuffer.getBufferSize() == 0) {
                                        Log.w(HUNTER_TAG, " Lv-1 Buffer data is Empty.  Pass.");
                                    } else if (collectBuffer.getBufferSize() + catchedBuffer.getBufferSize() > catchedBuffer.getTotalSize()) {
                                        catchedBuffer.addData(collectBuffer.getBufferSize());
                                    } else {
                                        // The header is written to catchedBuffer before
                                        // coverBuffer runs on the two buffers.
                                        addCatchedData(buildPrefixData(dropStartTime, dropEndTime, dropCount));
                                        StackBufferImpl.coverBuffer(catchedBuffer, collectBuffer);
                                    }
                                }
                                // Cleared after every branch, so each report is handled once; a
                                // second dumpDrop before this point overwrites the stored window.
                                findDrop = false;
                            }
                        }
                    }
                }
            }
        };

        /**
         * Clears the collect buffer and sets isWatching, but submits no collecting task.
         */
        private void resetCollect() {
            ZLog.d(TAG,"resetCollect()");
            this.clearCollectBuffer();
            synchronized (isWatching) {
                isWatching = true;
            }
        }

        public void Start() {
            ZLog.d(TAG, ">>>>>>>>>>>>>>>>>>> Start Collect!");
            synchronized (isWatching) {
                // The guard keeps repeated Start calls from launching a second sampling loop;
                // catchedRunnable is submitted again on every call.
                if (!isWatching) {
                    isWatching = true;
                    hunterPool.execute(collectingRunnable);
                }
            }
            hunterPool.execute(catchedRunnable);
        }

        /**
         * Runs on the caller's thread and only records the drop; catchedRunnable does the buffer
         * work.
         */
        public void dumpDrop(String sTime, String eTime, String dropCounts) {
            ZLog.d(TAG, "drop frames happend!!");
            dropStartTime = sTime;
            dropEndTime = eTime;
            dropCount = dropCounts;
            findDrop = true;
        }

        public void clearAllBuffer() {
            clearCollectBuffer();
            clearCatchedBuffer();
        }

        private void appenCollectData(String data) {
            collectBuffer.write(data);
        }

        private void addCatchedData(String data) {
            catchedBuffer.write(data);
        }

        public void clearCollectBuffer() {
            synchronized (collectBuffer) {
                collectBuffer.reset();
            }
        }

        public void clearCatchedBuffer() {
            synchronized (catchedBuffer) {
                catchedBuffer.reset();
            }
        }
    }

    /**
     * Dump 出来的文件位于  sdcard路径下 的 LOG_FILE_DIR_NAME 目录下
     */
    public class StackDumper {

        public static final String TAG = "StackDumper";

        public static final String LOG_FILE_DIR_NAME = "frame-performance-log";
        private File stackLogDir;
        private File stackLogFile;

        ExecutorService executorService = Executors.newFixedThreadPool(1);

        public StackDumper() {
            stackLogDir = new File(Environment.getExternalStorageDirectory().toString() + File.separator + LOG_FILE_DIR_NAME);
            // The directory is created when it is missing.
            if (!stackLogDir.isDirectory() || !stackLogDir.exists()) {
                ZLog.d(TAG, "Dir id not exists,Create it.");
                stackLogDir.mkdirs();
            }
        }

        /**
         * Stack Dump 到文件
         */
        public void dump() {
            // The single-thread executor makes dumps write one after another.
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Each dump takes a name from FileUtils.createFileName; the stream opens in
                    // append mode, so a file with the same name is added to.
                    stackLogFile = new File(stackLogDir, FileUtils.createFileName());
                    ZLog.d(TAG, "Dump a stack file!  FileName：" + stackLogFile.getName());

                    if (!stackLogFile.exists()) {
                        try {
                            stackLogFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // The lock stops catchedRunnable from adding data mid-write; the buffer is
                    // reset after writing, and also in finally when writing fails.
                    synchronized (catchedBuffer) {
                        try (FileOutputStream outputStream = new FileOutputStream(stackLogFile, true)) {
                            List<byte[]> list =catchedBuffer.getList();
                            for (byte[] bytes : list) {
                                outputStream.write(bytes);
                            }
                            outputStream.flush();
                            outputStream.close();
                            catchedBuffer.reset();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            catchedBuffer.reset();
                        }
                    }
                }
            });
        }


    }

}
