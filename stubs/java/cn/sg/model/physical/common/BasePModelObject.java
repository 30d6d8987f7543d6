package cn.sg.model.physical.common;

import com.google.protobuf.ByteString;

import message.ServiceModelMeas.RTMeas;
import message.ServiceModelMeas.RTMeasValue;

/**
 * Stand-in for the physical model library's device object: a measured device of the container,
 * whose measurements are those of its RTMeas.
 */
public class BasePModelObject<K, V> {

	private final RTMeas.Builder meas;

	public BasePModelObject(RTMeas.Builder meas) {
		this.meas = meas;
	}

	/**
	 * The value of the named attribute, changed in place through its setters, or null.
	 */
	public RTMeasValue.Builder getMeas(String name) {
		ByteString attribute = ByteString.copyFrom(name.getBytes());
		for (int i = 0; i < meas.getAttributeNameCount(); i++) {
			if (meas.getAttributeName(i).equals(attribute)) {
				return meas.getValueBuilder(i);
			}
		}
		return null;
	}
}
