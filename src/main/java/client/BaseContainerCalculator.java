package client;

import cn.sg.model.physical.PModelContainer;

import java.util.List;

import message.ServicePointValue.PointValueList;

/**
 * A calculation over the containers of several model keys, handed in by the caller through
 * PlatfromClient.addContainerCalculator. Its results are written as preset values of each key.
 */
public abstract class BaseContainerCalculator {

	public abstract List<String> getKeyList();

	public abstract PointValueList.Builder calculate(PModelContainer container);
}
