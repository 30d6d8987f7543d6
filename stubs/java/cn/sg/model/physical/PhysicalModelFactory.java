package cn.sg.model.physical;

/**
 * Stand-in for the physical model library's factory.
 */
public class PhysicalModelFactory {

	public static final PhysicalModelFactory eINSTANCE = new PhysicalModelFactory();

	public PModelContainer createPModelContainer() {
		return new PModelContainer();
	}
}
