package app.model.data;

/**
 * The three numbers of the "#Configure" line of a build configuration.
 */
public class BuildConfig extends BaseData {
	private static final long serialVersionUID = -4520866237196150458L;

	long first;

	long second;

	long third;

	public BuildConfig(long first, long second, long third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}
}
