/*
 * Deprecated helper that collects preset point values, each made by
 * PlatfromClient.generatePresetValue, into one PointValueList builder; setValueList swaps in
 * another builder.
 */
package client;

import message.ServicePointValue;

@Deprecated
public class PointAdapter  {
	private ServicePointValue.PointValueList.Builder valueList = ServicePointValue.PointValueList.newBuilder();

	public void addPoint(long id1, long id2, int len, int type, Object value) {
		
		valueList.addValue(PlatfromClient.generatePresetValue(id1, id2, len, type, value));
	}
	
	public ServicePointValue.PointValueList.Builder getValueList() {
		return valueList;
	}

	public void setValueList(ServicePointValue.PointValueList.Builder valueList) {
		this.valueList = valueList;
	}
	
}
