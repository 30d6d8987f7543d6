/*
 * Builds point-value lists from the model, calculation results, measurements and topology colour
 * data, and writes each list to the preset map under one model key. The key-and-instance
 * constructor creates the client and then the generator. The no-argument constructor leaves key,
 * client and generator null, so the instance update methods need the other constructor. Each
 * update method fills a fresh builder through the generator, logs timings and the value count, and
 * then writes the builder with updatePreSetMap.
 */
package app.model.preset;

import client.PlatfromClient;

import cn.sg.common.ImdgLogger;
import cn.sg.model.physical.PModelContainer;

import com.kedong.platform.imdg.core.KDMDGInstance;

import message.ServiceGridModel.GridModelResponse;
import message.ServiceModelMeas.ModelMeasResponse;
import message.ServicePointValue.PointValueList;
import message.ServiceRtnetCase.NasCaseInfo;
import message.ServiceRtnetCase.RtnetCaseResponse;

public class PreSetUpdateHelper {

	/**
	 * Used both to read each protobuf from the client and as the key written to the preset map.
	 */
	private String key;
	private PreSetValueGenerator generator;
	private PlatfromClient client;

	public PreSetUpdateHelper(String modelKey, KDMDGInstance hz) {
		this.key = modelKey;
		intiate(hz);
	}

	public PreSetUpdateHelper() {
	}

	/**
	 * 更新计算状态
	 */
	public void updateResultPreSetValue() {

		PointValueList.Builder presetValueList = PointValueList
				.newBuilder();
		long t = System.currentTimeMillis();
		// All three messages are read under the same key. Only the result is checked below, so the
		// model and measurements reach the generator exactly as they were read.
		GridModelResponse model = (GridModelResponse) client.getProtoBuf(key,
				GridModelResponse.class);
		RtnetCaseResponse result = (RtnetCaseResponse) client.getProtoBuf(
				key, RtnetCaseResponse.class);
		ModelMeasResponse rtu = (ModelMeasResponse) client.getProtoBuf(
				key, ModelMeasResponse.class);

		ImdgLogger.info("[model get]  : " + (System.currentTimeMillis() - t)
				+ "(ms)   ");
		// The timer restarts here, so the generate and total times leave out the reads above. The
		// total time also covers the map update.
		t = System.currentTimeMillis();

		if (result != null) {
			generator.mapModel(model, presetValueList);

			NasCaseInfo info = result.getCaseInfo();
			generator.mapResult(info, presetValueList);

			// Measurements are mapped here with the "_pre" suffix, while both measurement-only
			// updates pass an empty suffix.
			generator.mapRtu(rtu, presetValueList, "_pre");
		} else {
			ImdgLogger.info("model miss : " + key);
		}
		ImdgLogger.info("[update key]  : " + key);
		ImdgLogger.info("[generate time] : "
				+ (System.currentTimeMillis() - t) + "(ms)   ");
		ImdgLogger.info("[prto size] :" + presetValueList.getValueCount());
		// This write also happens when the result was missing; in that case the key receives an
		// empty list.
		client.updatePreSetMap(key, presetValueList);
		ImdgLogger.info("[total time] : " + (System.currentTimeMillis() - t)
				+ "(ms)   ");
	}

	/**
	 * 更新遥测数据
	 */
	public void updateRtuPreSetValue() {
		PointValueList.Builder presetValueList = PointValueList
				.newBuilder();
		long t = System.currentTimeMillis();
		GridModelResponse model = (GridModelResponse) client.getProtoBuf(key,
				GridModelResponse.class);
		ModelMeasResponse rtu = (ModelMeasResponse) client.getProtoBuf(
				key, ModelMeasResponse.class);

		ImdgLogger.info("[model get]  : " + (System.currentTimeMillis() - t)
				+ "(ms)   ");
		t = System.currentTimeMillis();
		// Here the presence of measurements decides whether any mapping happens. Topology colour
		// is then mapped from the model and measurements together.
		if (rtu != null) {
			generator.mapModel(model, presetValueList);
			generator.mapRtu(rtu, presetValueList, "");
			generator.mapTopoColor(model, rtu, presetValueList);
		} else {
			ImdgLogger.info("model miss : " + key);
		}
		ImdgLogger.info("[update key]  : " + key);
		ImdgLogger.info("[generate time] : "
				+ (System.currentTimeMillis() - t) + "(ms)   ");
		ImdgLogger.info("[prto size] :" + presetValueList.getValueCount());
		client.updatePreSetMap(key, presetValueList);
		ImdgLogger.info("[total time] : " + (System.currentTimeMillis() - t)
				+ "(ms)   ");
	}

	/**
	 * Takes the model and measurements from the caller instead of reading them through the client,
	 * and maps no topology colour.
	 */
	public void updateRtuPreSetValue(GridModelResponse model,
			ModelMeasResponse rtu) {
		PointValueList.Builder presetValueList = PointValueList
				.newBuilder();
		long t = System.currentTimeMillis();
		if (rtu != null) {
			generator.mapModel(model, presetValueList);
			generator.mapRtu(rtu, presetValueList, "");
		} else {
			ImdgLogger.info("model miss : " + key);
		}
		ImdgLogger.info("[update key]  : " + key);
		ImdgLogger.info("[generate time] : "
				+ (System.currentTimeMillis() - t) + "(ms)   ");
		ImdgLogger.info("[prto size] :" + presetValueList.getValueCount());
		client.updatePreSetMap(key, presetValueList);
		ImdgLogger.info("[total time] : " + (System.currentTimeMillis() - t)
				+ "(ms)   ");
	}

	/**
	 * Maps topology colour from an already built container, with no read from the client and no
	 * null check before writing.
	 */
	public void updateColorPreSetValue(PModelContainer container) {

		PointValueList.Builder presetValueList = PointValueList
				.newBuilder();
		long t = System.currentTimeMillis();

		generator.mapTopoColor(container, presetValueList);

		ImdgLogger.info("[update key]  : " + key);

		ImdgLogger.info("[generate time] : "
				+ (System.currentTimeMillis() - t) + "(ms)   ");
		ImdgLogger.info("[prto size] :" + presetValueList.getValueCount());
		client.updatePreSetMap(key, presetValueList);
		ImdgLogger.info("[total time] : " + (System.currentTimeMillis() - t)
				+ "(ms)   ");

	}

	/**
	 * Static, so it needs no client or key. It returns the generator's builder without writing it
	 * anywhere, and the logged time covers only the mapping.
	 */
	public static PointValueList.Builder mapRtneResponse(
			PModelContainer container) {

		long t = System.currentTimeMillis();
		PointValueList.Builder valueList = PreSetValueGenerator.mapTopoColor(container);

		ImdgLogger.info("[total time] : " + (System.currentTimeMillis() - t)
				+ "(ms)   ");
		return valueList;
	}

	/**
	 * The client is created first because the generator is constructed with it.
	 */
	private void intiate(KDMDGInstance hz) {
		client = new PlatfromClient(hz);
		long t = System.currentTimeMillis();
		ImdgLogger.info("[read presetValueMap_conf time] : "
				+ (System.currentTimeMillis() - t) + "(ms)   ");

		generator = new PreSetValueGenerator(client);
	}
}
