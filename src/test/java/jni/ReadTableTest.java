/*
 * Checks the native table readers against text tables written into the folder named by
 * RT_TABLE_DIR, which must be set: each file holds a header line, then rows separated by spaces.
 */
package jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.model.data.TableBean;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class ReadTableTest {

	@Test
	public void tablesAreReadByKeyAndColumn() throws Exception {
		File dir = new File(System.getenv("RT_TABLE_DIR"));
		dir.mkdirs();
		Files.write(new File(dir, "device").toPath(), "id name vol\n1 brk 5\n2 load 3\n3 line 7\n".getBytes());
		// Keys "1,3" keep the header and rows 1 and 3; an empty key list keeps every row, and a
		// missing table gives null.
		assertEquals("id name vol\n1 brk 5\n3 line 7\n", ReadTableJNI.readTable("1", "realtime", "device", "1,3"));
		assertEquals("id name vol\n1 brk 5\n2 load 3\n3 line 7\n", ReadTableJNI.readTable("1", "realtime", "device", ""));
		assertNull(ReadTableJNI.readTable("1", "realtime", "none", ""));

		// readTableN returns an instance of the named class holding the chosen columns of row 2.
		TableBean bean = (TableBean) ReadTableJNI.readTableN("1", "device", "2", "app.model.data.TableBean", "id,vol");
		assertEquals(Arrays.asList("id", "vol"), bean.getAttributeNameList());
		assertEquals(Arrays.asList(Arrays.asList("2", "3")), bean.getRowList());
	}

	@Test
	public void rowsAreReadByTableAndPoint() throws Exception {
		File dir = new File(System.getenv("RT_TABLE_DIR"));
		dir.mkdirs();
		Files.write(new File(dir, "his_20261217").toPath(),
				"table point value status\n418 60000001 1.5 0\n418 60000001 2.5 1\n418 60000002 9 0\n".getBytes());
		// The file name is the prefix plus the suffix; the matching values are joined with commas,
		// "status=1" keeps only the second row, and a suffix with no file gives null.
		assertEquals("1.5,2.5", ReadTableRowJNI.readTableRow(dir.getPath(), "his_", "20261217", "418", "60000001", "value", ""));
		assertEquals("2.5", ReadTableRowJNI.readTableRow(dir.getPath(), "his_", "20261217", "418", "60000001", "value", "status=1"));
		assertNull(ReadTableRowJNI.readTableRow(dir.getPath(), "his_", "20261218", "418", "60000001", "value", ""));
	}
}
