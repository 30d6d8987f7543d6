package app.model.data;

/**
 * A value of the output map.
 */
public class ModelData extends BaseData {
	private static final long serialVersionUID = 2961254283125637740L;
}
