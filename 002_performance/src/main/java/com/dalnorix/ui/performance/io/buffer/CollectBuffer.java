/*
 * Buffer that keeps collecting messages and drops all of them once a message would reach its
 * capacity.
 */
package com.dalnorix.ui.performance.io.buffer;

import com.dalnorix.ui.performance.utils.ZLog;

import java.util.List;

public class CollectBuffer extends StackBufferImpl {
	private static final String TAG = "CollectBuffer";

	public CollectBuffer(int bufferSize) {
		super(bufferSize);
	}

	public CollectBuffer(int bufferSize, List<byte[]> list) {
		super(bufferSize, list);
	}

	@Override
	public void addData(int len) {
		super.addData(len);
		synchronized (lockObject) {
			// The triggering message was already added to list by write, so it is cleared too.
			if (currentBufferSize + len >= bufferSize) {
				ZLog.d(TAG, "Clear collectting Buffer");
				currentBufferSize = 0;
				list.clear();

			} else {
				currentBufferSize += len;
			}
		}
	}

	@Override
	public void reset() {
		super.reset();
	}


}
