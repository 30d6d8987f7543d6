package com.kedong.platform.imdg.nio;

import java.io.IOException;

/**
 * Stand-in for the grid product's serialization output: writes to Hazelcast's.
 */
public class ObjectDataOutput {

	private final com.hazelcast.nio.ObjectDataOutput out;

	public ObjectDataOutput(com.hazelcast.nio.ObjectDataOutput out) {
		this.out = out;
	}

	public void writeUTF(String s) throws IOException {
		out.writeUTF(s);
	}

	public void writeInt(int v) throws IOException {
		out.writeInt(v);
	}

	public void writeLong(long v) throws IOException {
		out.writeLong(v);
	}

	public void writeFloat(float v) throws IOException {
		out.writeFloat(v);
	}

	public void write(byte[] b) throws IOException {
		out.write(b);
	}

	public void writeByteArray(byte[] b) throws IOException {
		out.writeByteArray(b);
	}
}
