package app.model.preset;

/**
 * Column, length and type of one attribute of a table, from presetValueMap_conf.txt. The
 * no-argument form is the empty record returned for an unknown attribute.
 */
public class CloRec {

	int clo;

	int len;

	int type;

	public CloRec() {
	}

	public CloRec(int clo, int len, int type) {
		this.clo = clo;
		this.len = len;
		this.type = type;
	}

	public int getClo() {
		return clo;
	}

	public int getLen() {
		return len;
	}

	public int getType() {
		return type;
	}
}
