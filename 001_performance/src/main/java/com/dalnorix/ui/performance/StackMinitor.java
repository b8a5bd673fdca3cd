/*
 * Samples the main thread's call stack and keeps the samples around a reported frame drop, writing
 * them to a log file. A collect thread appends a stack snapshot to collectBuffer every 70 ms.
 * dumpDrop only records the drop details and raises findDrop, which a catched thread polls. On
 * seeing the flag, that thread writes a header with the drop times into catchedBuffer, passes both
 * buffers to StackBufferImpl.coverBuffer, then lowers the flag. StackDumper, set as
 * catchedBuffer's dumper, writes catchedBuffer to a new file on external storage and empties it.
 * The two buffer objects double as the locks the threads share.
 */
package com.dalnorix.ui.performance;

import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.dalnorix.ui.performance.io.buffer.CatchedBuffer;
import com.dalnorix.ui.performance.io.buffer.CollectBuffer;
import com.dalnorix.ui.performance.io.buffer.StackBufferImpl;
import com.dalnorix.ui.performance.utils.DateUtils;
import com.dalnorix.ui.performance.utils.ZLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 描述:捕获任务的实现。</br>
 *
 */
public class StackMinitor {
    private static final String TAG = StackMinitor.class.getSimpleName();

    //VIP 大缓存。
    private final CollectBuffer collectBuffer;
    //抓拍缓存，和调度器实现了耦合。
    private final CatchedBuffer catchedBuffer;
    //抓拍器
    private StackHunter mStackHunter = new StackHunter();

    public StackMinitor() {
        //VIP 大缓存最大值 5M , 别小器 600KB。
        collectBuffer = new CollectBuffer(5242880);
        // 5242880 bytes is 5 * 1024 * 1024, while the catched buffer starts at 600 * 1024 = 614400
        // bytes.
        catchedBuffer = new CatchedBuffer(600 * 1024);

        //给抓拍缓存设置dump器。
        catchedBuffer.setDumper(new StackDumper());
    }

    public void setCatchedBufferSize(int size) {
        // size is in kilobytes: setCatchedBufferSize(300) passes 307200 bytes.
        catchedBuffer.setBufferSize(size * 1024);
    }

    /**
     * 开启抓拍，将采数据注入Collect_Buffer</br>
     */
    public void start() {
        mStackHunter.Start();
    }


    /**
     * 根据通知去监测接口采数据</br>
     */
    public void dumpDrop(long startTime, long endTime, long droppedCount) {
        if (mStackHunter != null) {
            // The numbers become decimal strings here because the hunter keeps the drop details
            // only as text for its header lines.
            mStackHunter.dumpDrop(String.valueOf(startTime), String.valueOf(endTime), String.valueOf(droppedCount));
        }
    }

    /**
     * 描述:跳过一次阈值周期计算产生缓存的堆栈数据。 同时重新初始化Collect主缓存的标志位。</br>
     */
    public void clearStackBuffer() {
        if (mStackHunter != null) {
            mStackHunter.clearCollectBuffer();
        }
    }

    //--------------Inner Class------------------

    class StackHunter {

        private Thread collectThread;
        private Thread pullThread;

        /**
         * isWatching keeps both worker loops alive, and findDrop hands a drop from dumpDrop to the
         * catched thread. Both are volatile, so each loop sees updates made on other threads.
         */
        volatile Boolean isWatching = false;
        volatile Boolean findDrop = false;
        private String dropStartTime;
        private String dropEndTime;
        private String dropCount;

        private Runnable collectingRunnable = new Runnable() {
            @Override
            public void run() {
                //不断执行循环
                while (isWatching) {
                    // Sampling every 70 ms gives about 14 snapshots a second, roughly one for
                    // every four 16.6 ms frames.
                    try {
                        // The snapshot is taken and appended while holding collectBuffer, so a
                        // reset or a copy by another thread cannot interleave with a half-written
                        // snapshot.
                        synchronized (collectBuffer) {
                            //Collect_Buffer 不受 Bigger_Buffer溢出重置的影响。
                            StackTraceElement[] stackTraceElements = Looper.getMainLooper().getThread().getStackTrace();

                            //每循环一次 append一个换行符
                            appenCollectData("\n");
                            // Each snapshot is a blank line followed by one stack frame per line,
                            // each ended with \r\n.
                            for (StackTraceElement stckInfo : stackTraceElements) {
                                appenCollectData(stckInfo.toString() + "\r\n");
                            }
                        }
                        //VIP 抓取一次步 一帧。
                        TimeUnit.MILLISECONDS.sleep(70);
                    } catch (Exception e) {
                        // Catching every Exception, including an interrupt of the sleep, keeps
                        // sampling going, and the loop ends only once isWatching is false.
                        e.printStackTrace();
                    }
                }
                ZLog.d(TAG, "停止采集");
            }
        };

        /**
         * 描述: catchedRunnable 条件</br>
         */

        private Runnable catchedRunnable = new Runnable() {
            @Override
            public void run() {
                // Polls findDrop without sleeping for as long as isWatching holds.
                while (isWatching) {
                    synchronized (findDrop) {
                        if (findDrop) {
                            //查到掉帧！ 则重要Catched，这是最重要的流程。

                            synchronized (catchedBuffer) {
                                // This thread takes both buffer locks, always catchedBuffer before
                                // collectBuffer, while every other shown path takes just one.
                                ZLog.d(TAG + "-Catched", "  Collect Lv-1 Buffer data " +
                                        ">>>>>>>>> dropStartTime = " + dropStartTime + " ;" +
                                        "dropEndTime = " + dropEndTime + " dropCount=" + dropCount);
                                //将线程缓存赋值到大缓存


                                synchronized (collectBuffer) {
                                    //若掉帧时堆栈为空，则啥也不做。
                                    if (collectBuffer.getBufferSize() == 0) {
                                        // An empty collect buffer only logs a warning, and
                                        // findDrop is still lowered afterwards, so that drop
                                        // yields no record.
                                        Log.w(TAG + "-Catched", " Lv-1 Buffer data is Empty.  Pass.");
                                    }
                                    //若掉帧时的 栈数据 过大，则丢弃
                                    else if (collectBuffer.getBufferSize() + catchedBuffer.getBufferSize() > catchedBuffer.getTotalSize()) {
                                        // Example with the 614400-byte default: 500000 bytes
                                        // already caught plus a 200000-byte collect buffer is
                                        // 700000, over the limit. No header or copy is written,
                                        // and only the collect size goes to addData.
                                        catchedBuffer.addData(collectBuffer.getBufferSize());
                                    }

                                    //若能正常逻辑处理栈
                                    else {
                                        //将timeline及包信息append到Collect_Buffer中。
                                        appenDropData("\n==STACK START == ");
                                        // The header is written before coverBuffer is called and
                                        // carries the start time, end time and count given to
                                        // dumpDrop.
                                        appenDropData("\n== Frame Start :" + dropStartTime);
                                        appenDropData("\n== Frame End   :" + dropEndTime);
                                        appenDropData("\n==" + " DropCounts  :" + dropCount);

                                        //注意！！  将栈缓冲信息直接拷贝。
                                        StackBufferImpl.coverBuffer(catchedBuffer, collectBuffer);
                                    }

                                }

                                //处理完了Buffer的重要工作，则重设掉帧标志位。
                                findDrop = false;
                            }
                        }
                    }
                }
            }
        };

        /**
         * 描述: 初始StackCollect环境，即清空Collect缓存。</br>
         * <p/>
         * 当发现第一次掉帧，开始Dump。
         * 当Dumper检查到Bigger_Buffer 数据已经记录了一个完整的帧时间周期。或者掉帧超过阈值，产生溢出。触发重置Collect缓存。
         */
        private void resetCollect() {
            ZLog.d(TAG, "resetCollect()");
            clearCollectBuffer();
            synchronized (isWatching) {
                isWatching = true;
            }
        }

        /**
         * 描述: Catcher工具方法。</br>
         */
        public void Start() {
            ZLog.d(TAG, ">>>>>>>>>>>>>>>>>>> Start Collect!");

            synchronized (isWatching) {
                //调取栈检测。
                if (!isWatching) {
                    // Only a Start that finds isWatching false creates the collect thread, while
                    // every call starts another catched thread.
                    isWatching = true;
                    //开启一次Collect数据
                    collectThread = new Thread(collectingRunnable);
                    collectThread.setName("Thread[collect]");
                    collectThread.start();
                }
            }
            //开启一次catched数据
            pullThread = new Thread(catchedRunnable);
            pullThread.setName("Thread[catched]");
            pullThread.start();
        }

        /**
         * 描述: Catcher工具方法。</br>
         */
        public void dumpDrop(String start, String end, String count) {
            // The three fields are set before findDrop, and the catched thread reads them only
            // after seeing the volatile flag true, so it gets this drop's values. A second call
            // before the catched thread reacts overwrites the first drop's details.
            dropStartTime = start;
            dropEndTime = end;
            dropCount = count;
            findDrop = true;
        }


        /**
         * 描述: Catcher工具方法。</br>
         */
        public void clearAllBuffer() {
            clearCollectBuffer();
            clearCatchedBuffer();
        }

        /**
         * 描述:添加到CollectBuffer</br>
         */
        private void appenCollectData(String data) {
            collectBuffer.write(data);
        }

        /**
         * 描述: appen到DropBuffer.</br>
         */
        private void appenDropData(String data) {
            catchedBuffer.write(data);
        }

        /**
         * 描述:清空CollectBuffer</br>
         */
        public void clearCollectBuffer() {
            synchronized (collectBuffer) {
                // Resetting under the collectBuffer lock keeps the clear from landing midway
                // through a snapshot or a copy.
                collectBuffer.reset();
            }
        }

        /**
         * 描述:清空CatchedBuffer</br>
         */
        public void clearCatchedBuffer() {
            synchronized (catchedBuffer) {
                catchedBuffer.reset();
            }
        }
    }

    //--------------Inner Class------------------

    /**
     * Dump 一个Log File。</br>
     * 实现抓拍数据记录生成――0 时间间隔 文件
     */
    public class StackDumper {

        public static final String TAG = "StackMinitor";
        //外部存储目录
        private File stackLogDir;
        //Log文件
        private File stackLogFile;

        final static public String LOG_FILE_DIR_NAME = "performance-log-stack";

        Thread dumperThread;

        public StackDumper() {
            //设置外部存取目录
            stackLogDir = new File(Environment.getExternalStorageDirectory().toString() + File.separator + LOG_FILE_DIR_NAME);

            if (!stackLogDir.isDirectory() || !stackLogDir.exists()) {
                ZLog.d(TAG, "Dir id not exists,Create it.");
                stackLogDir.mkdirs();
            }
        }

        public void dump() {

            // Each dump runs on its own new thread, so the caller does not wait for file I/O.
            dumperThread = new Thread("LogFile_Dumper") {
                @Override
                public void run() {
                    super.run();

                    //生成新的日志文件。
                    stackLogFile = new File(stackLogDir, DateUtils.createFileName());
                    ZLog.d(TAG, "Dump a stack file!  FileName：" + stackLogFile.getName());
                    if (!stackLogFile.exists()) {
                        try {
                            stackLogFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    //只写到文件中。
                    synchronized (catchedBuffer) {
                        // Holding catchedBuffer while writing keeps the catched thread from adding
                        // to it mid-write. The stream opens in append mode, and the chunks from
                        // getList are written in list order.
                        try (FileOutputStream outputStream = new FileOutputStream(stackLogFile, true)) {
                            List<byte[]> data = catchedBuffer.getList();

                            for (byte[] bytes : data) {
                                outputStream.write(bytes);
                            }
                            outputStream.flush();

                            outputStream.close();
                            catchedBuffer.reset();

                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // The finally block empties catchedBuffer even when an IOException
                            // cuts the write short, so the next drop starts from an empty catched
                            // buffer.
                            catchedBuffer.reset();
                        }
                    }
                }
            };
            dumperThread.start();
        }
    }
}
