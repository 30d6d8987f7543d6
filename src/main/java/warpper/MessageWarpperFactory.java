/*
 * Maps type ids read from the wire to new, empty instances, which then fill themselves from the
 * stream.
 */
package warpper;

import app.model.preset.process.ModelPointValueGetEntryProcess;

import com.kedong.platform.imdg.nio.serialization.DataSerializableFactory;
import com.kedong.platform.imdg.nio.serialization.IdentifiedDataSerializable;

/**
 * The factory registered under id 1000: MessageWarpper (101) and ModelPointValueGetEntryProcess
 * (105).
 */
public class MessageWarpperFactory implements DataSerializableFactory {

	@Override
	public IdentifiedDataSerializable create(int typeId) {
		if (typeId == 101) {
			return new MessageWarpper();
		} else if (typeId == 105) {
			return new ModelPointValueGetEntryProcess();
		}
		// Any other id gives null, so that type cannot be read through this factory.
		return null;
	}
}
