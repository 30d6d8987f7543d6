/*
 * Holds the three protobuf builders set through its setters. getDevice returns the first measured
 * entry whose id1 + id2 equals the key: 407 + 50000000 = 50000407 for the breaker. Serialization
 * writes each builder as message bytes, or null, and reads them back in the same order.
 */
package cn.sg.model.physical;

import cn.sg.model.physical.common.BasePModelObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import message.ServiceGridModel.GridModelResponse;
import message.ServiceModelMeas.ModelMeasResponse;
import message.ServiceModelMeas.RTMeas;
import message.ServiceRtnetCase.RtnetCaseResponse;

/**
 * Stand-in for the physical model library's container: it keeps the messages that
 * PModelProtoBufAdapter maps into it, and its measured devices are those of the measurement
 * response. It travels through the grid as the bytes of those messages.
 */
public class PModelContainer implements Serializable {
	private static final long serialVersionUID = 1L;

	private transient GridModelResponse.Builder gridModelResponse;
	private transient ModelMeasResponse.Builder realMeasResponse;
	private transient RtnetCaseResponse.Builder rtnetCaseResponse;

	public GridModelResponse.Builder getGridModelResponse() {
		return gridModelResponse;
	}

	public void setGridModelResponse(GridModelResponse.Builder gridModelResponse) {
		this.gridModelResponse = gridModelResponse;
	}

	public ModelMeasResponse.Builder getRealMeasResponse() {
		return realMeasResponse;
	}

	public void setRealMeasResponse(ModelMeasResponse.Builder realMeasResponse) {
		this.realMeasResponse = realMeasResponse;
	}

	public RtnetCaseResponse.Builder getRtnetCaseResponse() {
		return rtnetCaseResponse;
	}

	public void setRtnetCaseResponse(RtnetCaseResponse.Builder rtnetCaseResponse) {
		this.rtnetCaseResponse = rtnetCaseResponse;
	}

	/**
	 * The measured device whose id1 + id2 is key, or null.
	 */
	public BasePModelObject<?, ?> getDevice(long key) {
		if (realMeasResponse != null) {
			for (RTMeas.Builder meas : realMeasResponse.getRtMeasinfoBuilderList()) {
				if (meas.getId().getId1() + meas.getId().getId2() == key) {
					return new BasePModelObject<>(meas);
				}
			}
		}
		return null;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(gridModelResponse == null ? null : gridModelResponse.build().toByteArray());
		out.writeObject(realMeasResponse == null ? null : realMeasResponse.build().toByteArray());
		out.writeObject(rtnetCaseResponse == null ? null : rtnetCaseResponse.build().toByteArray());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		byte[] bytes = (byte[]) in.readObject();
		gridModelResponse = bytes == null ? null : GridModelResponse.parseFrom(bytes).toBuilder();
		bytes = (byte[]) in.readObject();
		realMeasResponse = bytes == null ? null : ModelMeasResponse.parseFrom(bytes).toBuilder();
		bytes = (byte[]) in.readObject();
		rtnetCaseResponse = bytes == null ? null : RtnetCaseResponse.parseFrom(bytes).toBuilder();
	}
}
