/*
 * Reads the wrapped protobuf response of a map entry and returns it serialized as bytes, logging
 * how long serialization took; no backup processor is supplied.
 */
package app.model.copy.process;

import cn.sg.common.ImdgLogger;

import com.google.protobuf.GeneratedMessage;
import com.kedong.platform.imdg.map.EntryBackupProcessor;
import com.kedong.platform.imdg.map.EntryProcessor;

import java.io.Serializable;
import java.util.Map;

import warpper.MessageWarpper;

public class GetEntryProcess implements
		EntryProcessor<String, MessageWarpper>, Serializable {

	private static final long serialVersionUID = 2382414618176570803L;

	@Override
	public Object process(Map.Entry<String, MessageWarpper> e) {
		long t = System.currentTimeMillis();
		MessageWarpper warpper = e.getValue();
		if (warpper != null) {
			GeneratedMessage response = warpper.getResponse();
			byte[] data = response.toByteArray();
			ImdgLogger.info("warpper.getResponse().toByteArray() time :"
					+ (System.currentTimeMillis() - t));

			return data;
		}
		// A missing value gives callers an empty array rather than null.
		return new byte[0];
	}

	@Override
	public EntryBackupProcessor<String, MessageWarpper> getBackupProcessor() {
		return null;
	}

}
