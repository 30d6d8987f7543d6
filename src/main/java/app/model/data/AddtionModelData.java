package app.model.data;

import com.google.protobuf.ByteString;

import java.util.HashMap;
import java.util.Map;

/**
 * Additional point values kept beside a model: id1 to id2 to the value's text.
 */
public class AddtionModelData extends BaseData {
	private static final long serialVersionUID = 6415380741953329164L;

	Map<Integer, Map<Long, ByteString>> dataValue = new HashMap<>();

	public Map<Integer, Map<Long, ByteString>> getDataValue() {
		return dataValue;
	}
}
