/*
 * Holds written messages as byte arrays under one lock, counting characters in currentBufferSize
 * against the bufferSize capacity. write stores a message and passes its length to addData, where
 * subclasses decide what happens when the buffer is full; here addData does nothing. coverBuffer
 * moves contents between buffers and empties the source.
 */
package com.dalnorix.ui.performance.io.buffer;

import com.dalnorix.ui.performance.utils.ZLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/** 简单缓冲池 */
public class StackBufferImpl extends AbsStackBuffer {
	private static final String TAG = "FC-StackBufferImpl";
	private static final boolean DE_BUG = true;

	/**
	 * Guards list and currentBufferSize; subclass addData overrides lock it again inside write,
	 * which works because Java monitors are reentrant.
	 */
	protected final Object lockObject = new Object();
	protected List<byte[]> list;
	protected int currentBufferSize;
	/**
	 * Only the size-checking constructor sets this, so buffers built from an existing list ignore
	 * write.
	 */
	protected boolean canChange = false;

	public StackBufferImpl(int bufferSize) {
		super(bufferSize);
		if (bufferSize <= 0) {
			throw new IllegalArgumentException("buffer size is <= 0: " + bufferSize);
		}
		list = new ArrayList<>(bufferSize);
		deleteSize = bufferSize / 10;
		if (DE_BUG) {
			canChange = true;
		}
	}

	public StackBufferImpl(int bufferSize, List<byte[]> list) {
		super(bufferSize);
		this.list = list;
	}

	public int getBufferSize() {
		return currentBufferSize;
	}

	public int getTotalSize() {
		return bufferSize;
	}

	@Override
	public void write(String message) {
		synchronized (lockObject) {
			if (DE_BUG) {
				if (!canChange) {
					return;
				}
			}
			if (message == null || message.length() == 0) {
				return;
			}
			list.add(message.getBytes());
			addData(message.length());
		}
	}

	@Override
	public void reset() {
		synchronized (lockObject) {
			list.clear();
			currentBufferSize = 0;
		}
	}

	private int deleteSize;
	@Override
	public void addData(int len) {
	}

	@Override
	public AbsStackBuffer copy() {
		// The copy shares the same byte arrays and takes the current fill level as its capacity,
		// e.g. 300 characters held gives a copy with bufferSize 300.
		synchronized (lockObject) {
			List<byte[]> newList = new ArrayList<>();
			newList.addAll(list);
			return new StackBufferImpl(currentBufferSize, newList);
		}
	}

	public List<byte[]> getList() {
		synchronized (lockObject) {
			return list;
		}
	}

	@Override
	public byte[] cover() {
		synchronized (lockObject) {
			if (list.size() == 0) {
				return null;
			}
			return null;
		}
	}

	@Override
	public boolean isOver(String message) {
		return false;
	}

	public static void coverBuffer(StackBufferImpl dst, StackBufferImpl src) {
		if (dst == null || src == null) {
			return;
		}

		if (src.dumper != null) {
			dst.dumper = src.dumper;
		}

		// Moves at most as many entries as the destination capacity, and no more than the source
		// holds.
		if (dst.bufferSize <= src.currentBufferSize) {
			for (int i = 0; i <= dst.bufferSize - 1 && i < src.list.size(); i++) {
				dst.list.add(src.list.get(i));
			}

			// Example: dst.bufferSize 500 and src holding 800 characters copies up to 500 entries
			// and sets the count to 400.
			dst.currentBufferSize = dst.bufferSize - 100;
		} else {
			for (int i = 0; i <= src.list.size() - 1; i++) {
				dst.list.add(src.list.get(i));
			}

			dst.currentBufferSize += src.currentBufferSize;
			ZLog.d(TAG, "Lv-2 CurrentBufferSize:" + dst.currentBufferSize);
		}

		dst.deleteSize = dst.list.size() / 10;
		// src ends empty with a zero count, so its entries remain only in dst.
		src.reset();
	}

	/** 深拷贝 */
	public static <T> List<T> deepCopyList(List<T> src) {
		// Round-trips src through Java serialization to copy its elements; non-serializable
		// elements or read failures print the error and return null.
		List<T> dest = null;
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(byteOut);
			out.writeObject(src);
			ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
			ObjectInputStream in = new ObjectInputStream(byteIn);
			dest = (List<T>) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
		}
		return dest;
	}

}
