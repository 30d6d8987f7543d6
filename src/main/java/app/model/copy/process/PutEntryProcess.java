package app.model.copy.process;

import com.kedong.platform.imdg.map.EntryBackupProcessor;
import com.kedong.platform.imdg.map.EntryProcessor;

import java.io.Serializable;
import java.util.Map;

import warpper.MessageWarpper;

/**
 * The partner of GetEntryProcess: sets the entry to the message of that wire name built from the
 * bytes.
 */
public class PutEntryProcess implements
		EntryProcessor<String, MessageWarpper>, EntryBackupProcessor<String, MessageWarpper>, Serializable {

	private static final long serialVersionUID = -5192398342577135812L;

	String className;

	byte[] byteArray;

	public PutEntryProcess(String className, byte[] byteArray) {
		this.className = className;
		this.byteArray = byteArray;
	}

	@Override
	public Object process(Map.Entry<String, MessageWarpper> e) {
		MessageWarpper warpper = new MessageWarpper();
		warpper.build(className, byteArray);
		e.setValue(warpper);
		return null;
	}

	@Override
	public EntryBackupProcessor<String, MessageWarpper> getBackupProcessor() {
		// The backups set the same message.
		return this;
	}

	@Override
	public void processBackup(Map.Entry<String, MessageWarpper> e) {
		process(e);
	}

}
