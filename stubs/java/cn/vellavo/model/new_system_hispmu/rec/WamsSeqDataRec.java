package cn.vellavo.model.new_system_hispmu.rec;

import cn.sg.model.physical.common.rec.BasePModelRec;

/**
 * Stand-in for the PMU history library's sample record: one value of the point (id1, id2).
 */
public class WamsSeqDataRec extends BasePModelRec {

	private final long id1;
	private final long id2;
	private final float value;

	public WamsSeqDataRec(long id1, long id2, float value) {
		this.id1 = id1;
		this.id2 = id2;
		this.value = value;
	}

	public long getId1() {
		return id1;
	}

	public long getId2() {
		return id2;
	}

	public float getValue() {
		return value;
	}
}
