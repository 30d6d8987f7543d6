/*
 * Extracts one slice of a protobuf response held in a distributed map entry and returns it as a
 * serialized byte array. For grid-model and rtnet-case responses, tableName picks the single
 * repeated list copied into a fresh response. For measurement and PMU-measurement responses,
 * keySet picks device entries from the wrapper's device model map, and an empty set returns the
 * whole message. Both fields travel with the processor through writeData and readData, which must
 * keep the same order: tableName, then the key count, then each key as a long.
 */
package app.model.table.process;

import cn.sg.common.ImdgLogger;

import com.google.protobuf.GeneratedMessage;
import com.kedong.platform.imdg.map.EntryBackupProcessor;
import com.kedong.platform.imdg.map.EntryProcessor;
import com.kedong.platform.imdg.nio.ObjectDataInput;
import com.kedong.platform.imdg.nio.ObjectDataOutput;
import com.kedong.platform.imdg.nio.serialization.DataSerializable;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import message.ServiceGridModel;
import message.ServiceModelMeas;
import message.ServiceModelPmuMeas;
import message.ServiceRtnetCase;

import warpper.MessageWarpper;

public class ModelTableProtoEntryProcess implements EntryProcessor<String, MessageWarpper>, DataSerializable {

	/**
	 * Compared with exact, case-sensitive strings, so "GridModelDCWAVETRAPPER" only matches that
	 * spelling; only the grid-model and rtnet-case branches read it.
	 */
	String tableName;
	
	/**
	 * Device ids used to filter measurement responses; the empty default means no filtering.
	 */
	Set<Long> keySet = new HashSet<>();
	
	/**
	 * Leaves tableName null and keySet empty; readData fills both from the stream.
	 */
	public ModelTableProtoEntryProcess() {
		
	}

	public ModelTableProtoEntryProcess(String tableName) {
		this.tableName = tableName;
	}
	
	/**
	 * Leaves tableName null, which suits the measurement branches because they never read it.
	 */
	public ModelTableProtoEntryProcess(Set<Long> keySet) {
		this.keySet = keySet;
	}
	
	@Override
	public EntryBackupProcessor<String, MessageWarpper> getBackupProcessor() {
		return null;
	}

	@Override
	public Object process(Map.Entry<String, MessageWarpper> entry) {
		// A null value skips every branch, so the empty array below is returned.
		MessageWarpper warpper = entry.getValue();
		long start = System.currentTimeMillis();
		// Returned unchanged when the value is null or the stored response is none of the four
		// handled types.
		byte[] result = {};
		if(warpper != null) {
			GeneratedMessage message = warpper.getResponse();			
			if(message instanceof ServiceGridModel.GridModelResponse) {
				// Starts from an empty response, so only the one list copied below appears in the
				// result and every other list is absent.
				ServiceGridModel.GridModelResponse.Builder builder = ServiceGridModel.GridModelResponse.newBuilder();
				ServiceGridModel.GridModelResponse grid = (ServiceGridModel.GridModelResponse)message;					
				// A tableName matching no branch leaves the builder empty, giving the bytes of an
				// empty GridModelResponse.
				if(tableName.equals("GridModelSubstation")) {
					builder.addAllStinfo(grid.getStinfoList());					
				} else if(tableName.equals("GridModelAcline")) {
					builder.addAllAclninfo(grid.getAclninfoList());						
				} else if(tableName.equals("GridModelAclineend")) {
					builder.addAllAclnendinfo(grid.getAclnendinfoList());						
				}  else if(tableName.equals("GridModelBaseValue")) {
					builder.addAllBasevl(grid.getBasevlList());	
				} else if(tableName.equals("GridModelBreaker")) {
					builder.addAllBreakinfo(grid.getBreakinfoList());	
				} else if(tableName.equals("GridModelDis")) {
					builder.addAllDisinfo(grid.getDisinfoList());	
				} else if(tableName.equals("GridModelCp")) {
					builder.addAllCpinfo(grid.getCpinfoList());	
				} else if(tableName.equals("GridModelCvt")) {
					builder.addAllCvtinfo(grid.getCvtinfoList());	
				} else if(tableName.equals("GridModelDcDis")) {
					builder.addAllDcdisinfo(grid.getDcdisinfoList());	
				} else if(tableName.equals("GridModelDcfilter")) {
					builder.addAllDcfilter(grid.getDcfilterList());	
				} else if(tableName.equals("GridModelDclineend")) {
					builder.addAllDclineendinfo(grid.getDclineendinfoList());	
				} else if(tableName.equals("GridModelDcline")) {
					builder.addAllDclineinfo(grid.getDclineinfoList());	
				} else if(tableName.equals("GridModelDcpole")) {
					builder.addAllDcpoleinfo(grid.getDcpoleinfoList());	
				} else if(tableName.equals("GridModelDcsmoothingreactor")) {
					builder.addAllDcsmoothingreactor(grid.getDcsmoothingreactorList());	
				}  else if(tableName.equals("GridModelDCWAVETRAPPER")) {
					builder.addAllDcwavetrapper(grid.getDcwavetrapperList());	
				}  else if(tableName.equals("GridModelDcsys")) {
					builder.addAllDcsysinfo(grid.getDcsysinfoList());	
				} else if(tableName.equals("GridModelDcBreaker")) {
					builder.addAllDisbrkinfo(grid.getDisbrkinfoList());	
				} else if(tableName.equals("GridModelArea")) {
					builder.addAllDivinfo(grid.getDivinfoList());	
				} else if(tableName.equals("GridModelElcBus")) {
					builder.addAllElcbusinfo(grid.getElcbusinfoList());	
				} else if(tableName.equals("GridModelHVDCGroundStation")) {
					builder.addAllHvdcgroundstation(grid.getHvdcgroundstationList());	
				} else if(tableName.equals("GridModelHVDCGroundSYS")) {
					builder.addAllHvdcgroundsys(grid.getHvdcgroundsysList());	
				} else if(tableName.equals("GridModelLoad")) {
					builder.addAllLoadinfo(grid.getLoadinfoList());	
				} else if(tableName.equals("GridModelScp")) {
					builder.addAllScpinfo(grid.getScpinfoList());	
				} else if(tableName.equals("GridModelUnit")) {
					builder.addAllUnitinfo(grid.getUnitinfoList());	
				} else if(tableName.equals("GridModelTransfm")) {
					builder.addAllXfmrinfo(grid.getXfmrinfoList());	
				} else if(tableName.equals("GridModelTransfmwd")) {
					builder.addAllXfwdinfo(grid.getXfwdinfoList());	
				} else if(tableName.equals("GridModelDCGROUND")) {
					builder.addAllDcground(grid.getDcgroundList());	
				} else if(tableName.equals("GridModelDcPolesys")) {
					builder.addAllDcpolesysinfo(grid.getDcpolesysinfoList());	
				} else if(tableName.equals("GridModelDisptch")) {
					builder.addAllDisptchinfo(grid.getDisptchinfoList());	
				}

				result = builder.build().toByteArray();
			} else if(message instanceof ServiceRtnetCase.RtnetCaseResponse) {
				ServiceRtnetCase.RtnetCaseResponse.Builder builder = ServiceRtnetCase.RtnetCaseResponse.newBuilder();
				// Edits the case info nested inside builder, so the lists added below are part of
				// what builder.build() serializes.
				ServiceRtnetCase.NasCaseInfo.Builder casebuilder = builder.getCaseInfoBuilder();
				ServiceRtnetCase.NasCaseInfo nasCaseInfo = ((ServiceRtnetCase.RtnetCaseResponse) message).getCaseInfo();
				// Fewer names are handled here than in the grid-model chain; for example
				// "GridModelSubstation" matches nothing and adds no list.
				if(tableName.equals("GridModelAclineend")) {					
					casebuilder.addAllCaseAcdot(nasCaseInfo.getCaseAcdotList());					
				} else if(tableName.equals("GridModelBreaker")) {					
					casebuilder.addAllCaseBreak(nasCaseInfo.getCaseBreakList());					
				} else if(tableName.equals("GridModelDis")) {					
					casebuilder.addAllCaseDis(nasCaseInfo.getCaseDisList());					
				} else if(tableName.equals("GridModelCp")) {					
					casebuilder.addAllCaseCp(nasCaseInfo.getCaseCpList());					
				} else if(tableName.equals("GridModelCvt")) {					
					casebuilder.addAllCaseCvt(nasCaseInfo.getCaseCvtList());					
				} else if(tableName.equals("GridModelDcDis")) {					
					casebuilder.addAllCaseDcdis(nasCaseInfo.getCaseDcdisList());					
				} else if(tableName.equals("GridModelDclineend")) {					
					casebuilder.addAllCaseDcdot(nasCaseInfo.getCaseDcdotList());					
				} else if(tableName.equals("GridModelDcBreaker")) {					
					casebuilder.addAllCaseDcbreak(nasCaseInfo.getCaseDcbreakList());					
				} else if(tableName.equals("GridModelElcBus")) {					
					casebuilder.addAllCaseBus(nasCaseInfo.getCaseBusList());					
				} else if(tableName.equals("GridModelLoad")) {					
					casebuilder.addAllCaseLoad(nasCaseInfo.getCaseLoadList());					
				} else if(tableName.equals("GridModelScp")) {					
					casebuilder.addAllCaseScp(nasCaseInfo.getCaseScpList());					
				} else if(tableName.equals("GridModelUnit")) {					
					casebuilder.addAllCaseUnit(nasCaseInfo.getCaseUnitList());					
				} else if(tableName.equals("GridModelTransfmwd")) {					
					casebuilder.addAllCaseTrwd(nasCaseInfo.getCaseTrwdList());					
				}

				result = builder.build().toByteArray();
			} else if(message instanceof ServiceModelMeas.ModelMeasResponse) {
				ServiceModelMeas.ModelMeasResponse.Builder builder = ServiceModelMeas.ModelMeasResponse.newBuilder();
				// With no keys there is nothing to filter, so the stored message is serialized as
				// it is.
				if(keySet.size() == 0) {
					//直接全部返回
					result = message.toByteArray();
				} else {
					// Output order follows HashSet iteration, not the order the keys were
					// supplied. The cast expects the device map to hold RTMeas builders for this
					// response type, and keys missing from the map are skipped without error.
					keySet.forEach(key -> {
						ServiceModelMeas.RTMeas.Builder rtMeasBuilder = (ServiceModelMeas.RTMeas.Builder)warpper.getDeviceModelMap().get(key);
						if(rtMeasBuilder != null) {
							// Adding a builder stores what it holds at this moment, so later
							// changes to the map's builder do not reach this result.
							builder.addRtMeasinfo(rtMeasBuilder);
						}
					});
					result = builder.build().toByteArray();
				}
			} else if(message instanceof ServiceModelPmuMeas.ModelPmuMeasResponse) {					
				ServiceModelPmuMeas.ModelPmuMeasResponse.Builder builder = ServiceModelPmuMeas.ModelPmuMeasResponse.newBuilder();
				if(keySet.size() == 0) {
					//直接全部返回
					result = message.toByteArray();
				} else {
					// Same filtering as the measurement branch, but the map values are cast to PMU
					// measurement builders; with keys {5, 9} where only 9 is in the map, the
					// result holds one entry.
					keySet.forEach(key -> {
						ServiceModelPmuMeas.PMMeas.Builder pmuMeasBuilder = (ServiceModelPmuMeas.PMMeas.Builder)warpper.getDeviceModelMap().get(key);
						if(pmuMeasBuilder != null) {
							builder.addPmMeasinfo(pmuMeasBuilder);
						}
					});
					
					result = builder.build().toByteArray();
				}
			}
		}
		long end = System.currentTimeMillis();
		// Elapsed time covers only the slicing and serialization done in this call.
		ImdgLogger.info("table task time(ms)" + (end - start));
		return result;
	}

	@Override
	public void readData(ObjectDataInput input) throws IOException {
        // Must read in the same order writeData writes: tableName first, then the count, then the
        // longs.
        tableName = input.readUTF();
        // A count of zero or less means no keys follow, leaving keySet empty so the measurement
        // branches return the whole message.
        int size = input.readInt();
        if(size > 0) {
        	for(int i = 0; i < size; i++) {
        		// Adds to the existing set, so duplicate ids in the stream collapse into one
        		// entry.
        		keySet.add(input.readLong());
        	}
        	
        } else {
        	return;
        }
	}

	@Override
	public void writeData(ObjectDataOutput output) throws IOException {
		// Written first because readData reads tableName before the count.
		output.writeUTF(tableName);
		// The count goes before the keys so readData knows how many longs to read.
		int size = keySet.size();
		output.writeInt(size);
		// The lambda cannot throw the checked IOException, so each write catches its own failure
		// and prints the stack trace.
		keySet.forEach(key -> {
			try {
				output.writeLong(key);
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		
	}

}
