package com.kedong.platform.imdg.nio;

import java.io.IOException;

/**
 * Stand-in for the grid product's serialization input: reads from Hazelcast's.
 */
public class ObjectDataInput {

	private final com.hazelcast.nio.ObjectDataInput in;

	public ObjectDataInput(com.hazelcast.nio.ObjectDataInput in) {
		this.in = in;
	}

	public String readUTF() throws IOException {
		return in.readUTF();
	}

	public int readInt() throws IOException {
		return in.readInt();
	}

	public long readLong() throws IOException {
		return in.readLong();
	}

	public float readFloat() throws IOException {
		return in.readFloat();
	}

	public void readFully(byte[] b) throws IOException {
		in.readFully(b);
	}

	public byte[] readByteArray() throws IOException {
		return in.readByteArray();
	}
}
