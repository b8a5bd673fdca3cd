/*
 * Buffer that, once written text reaches its capacity, hands off to the dumper if one is set, and
 * otherwise discards everything it holds.
 */
package com.dalnorix.ui.performance.io.buffer;

import com.dalnorix.ui.performance.utils.ZLog;

import java.util.List;

public class CatchedBuffer extends StackBufferImpl {
	private static final String TAG = "CatchedBuffer";

	public CatchedBuffer(int bufferSize) {
		super(bufferSize);
	}

	public CatchedBuffer(int bufferSize, List<byte[]> list) {
		super(bufferSize, list);
	}

	@Override
	public void addData(int len) {
		super.addData(len);
		synchronized (lockObject) {
			ZLog.d(TAG, " addData currentBufferSize = " + currentBufferSize + ";bufferSize = " + bufferSize);
			// Counts characters: with bufferSize 100 and 90 held, a 15-character message reaches
			// 105 and takes the full branch, where the dumper path leaves the count unchanged.
			if (currentBufferSize + len >= bufferSize) {

				if (dumper != null) {
					ZLog.d(TAG, "缓冲数据已满 dump file");
					dumper.dump();
				} else {
					ZLog.d(TAG, " No dumper, just clear");
					currentBufferSize = 0;
					list.clear();
				}

			} else {
				currentBufferSize += len;
			}
		}
	}

	@Override
	public void reset() {
		ZLog.d(TAG, "Buffer reset !");
		super.reset();
	}

	@Override
	public void write(String message) {
		ZLog.d(TAG, "出现掉帧 Buffer appent ----> buffer size:" + currentBufferSize);
		super.write(message);
	}
}
