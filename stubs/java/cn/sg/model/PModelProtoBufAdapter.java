package cn.sg.model;

import cn.sg.model.physical.PModelContainer;

import message.ServiceGridModel.GridModelResponse;
import message.ServiceModelMeas.ModelMeasResponse;
import message.ServiceRtnetCase.RtnetCaseResponse;

/**
 * Stand-in for the physical model library's adapter: maps the protobuf responses into a
 * container.
 */
public class PModelProtoBufAdapter {

	private final PModelContainer container;

	public PModelProtoBufAdapter(PModelContainer container) {
		this.container = container;
	}

	public void mapData(GridModelResponse.Builder model) {
		container.setGridModelResponse(model);
	}

	/**
	 * The AC lines and their ends alone.
	 */
	public void mapDataMin(GridModelResponse.Builder model) {
		container.setGridModelResponse(GridModelResponse.newBuilder().addAllAclninfo(model.getAclninfoList())
				.addAllAclnendinfo(model.getAclnendinfoList()));
	}

	public void mapRTUData(ModelMeasResponse.Builder rtu) {
		container.setRealMeasResponse(rtu);
	}

	public void mapResultData(RtnetCaseResponse.Builder result) {
		container.setRtnetCaseResponse(result);
	}
}
