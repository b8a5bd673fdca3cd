/*
 * Base for buffers that collect stack text: subclasses store messages from write, track fill
 * through addData against bufferSize, and may call the shared dumper when full.
 */
package com.dalnorix.ui.performance.io.buffer;

import com.dalnorix.ui.performance.StackMinitor;

public abstract class AbsStackBuffer {
	protected static final String RETURN_STR = "%s\n";
	protected StackMinitor.StackDumper dumper;
	protected int bufferSize;

	public AbsStackBuffer(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	/**
	 * Non-positive sizes are ignored, so the previous capacity stays.
	 */
	public void setBufferSize(int bufferSize) {
		if (bufferSize <= 0) {
			return;
		}

		this.bufferSize = bufferSize;
	}

	public void setDumper(StackMinitor.StackDumper dumper) {
		this.dumper = dumper;
	}

	public abstract void write(String message);

	public abstract void reset();

	public abstract void addData(int len);

	public abstract AbsStackBuffer copy();

	public abstract byte[] cover();

	public abstract boolean isOver(String message);
}
