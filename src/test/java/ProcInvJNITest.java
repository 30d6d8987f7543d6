/*
 * Runs ProcInvJNI.main on a daemon thread and expects it still running after one second.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProcInvJNITest {

	@Test
	public void registersAndStaysResident() throws Exception {
		Thread program = new Thread(() -> ProcInvJNI.main(new String[0]));
		program.setDaemon(true);
		program.start();
		program.join(1000);
		assertTrue(program.isAlive());
	}
}
