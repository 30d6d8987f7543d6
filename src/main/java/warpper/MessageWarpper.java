/*
 * Serialises a protobuf message through IdentifiedDataSerializable: writeData sends a name, a
 * length and the message bytes, and readData reads the same three items back in that order. A
 * static two-way table pairs Java message class names with wire names, so getClassName turns
 * either one into the other. For four response types, build parses the bytes by reflection, keeps
 * the message's builder, and indexes its nested device builders by id into deviceModelMap and, for
 * entries whose id1 is 418, into eqLoadModelMap. A payload whose name is not in the table is kept
 * raw in byteArrayRes, and a wrapper holding only bytes writes them under the name byteArray.
 */
package warpper;

import client.PlatfromClient;

import cn.sg.common.ImdgLogger;

import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Message;
import com.kedong.platform.imdg.nio.ObjectDataInput;
import com.kedong.platform.imdg.nio.ObjectDataOutput;
import com.kedong.platform.imdg.nio.serialization.IdentifiedDataSerializable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import message.ServiceGridModel;
import message.ServiceModelMeas;
import message.ServiceModelPmuMeas;
import message.ServiceRtnetCase;

public class MessageWarpper implements IdentifiedDataSerializable {
	/**
	 * Builder of the message given to the constructor or parsed by build; getResponse builds from
	 * it, and the nested builders stored in the two maps belong to it.
	 */
	Message.Builder builder;
	/**
	 * Two-way name table filled once in the static block: each Java class name maps to its wire
	 * name, and each wire name maps back to the Java class name.
	 */
	private static final Map<String, String> map = new HashMap<>();
	/**
	 * Raw payload supplied through the byte[] constructor; writeData sends it only when builder is
	 * null.
	 */
	byte[] byteArray;
    /**
     * Payload of a readData call whose name was not in the table, or one set directly; writeData
     * sends it when both builder and byteArray are null.
     */
    public byte[] byteArrayRes;
    //key=id1+id2
    Map<Long,Message.Builder> deviceModelMap=new ConcurrentHashMap<>();
    //key=load device id
    Map<Long,Message.Builder> eqLoadModelMap=new ConcurrentHashMap<>();

	static {
		map.put("message.ServiceGridModel$GridModelResponse", "N14PowerGridModel17GridModelResponseE");
		map.put("message.ServiceRtnetCase$RtnetCaseResponse", "N16ServiceRtnetCase17RtnetCaseResponseE");
		map.put("message.ServiceModelMeas$ModelMeasResponse", "N7message17ModelMeasResponseE");
		map.put("message.ServicePointValue$PointValueList", "N17ServicePointValue14PointValueListE");
		map.put("message.Data$Configure", "N7message9ConfigureE");
		map.put("message.TransientModel$TransientModelResponse", "N7message22TransientModelResponseE");
		map.put("message.ServiceModelPmuMeas$ModelPmuMeasResponse", "N19ServiceModelPmuMeas20ModelPmuMeasResponseE");
		// make the mapping bidirectional
		Set<String> keySet = map.keySet().stream().collect(Collectors.toSet());
		// Reverse entries are added while iterating a copied key set, because putting into map
		// while iterating its own keySet would throw ConcurrentModificationException.
		keySet.forEach(key -> {
			map.put(map.get(key), key);
		});

	}

	/**
	 * Wraps an existing message; only builder is set, so the device maps stay empty and writeData
	 * sends this message.
	 */
	public MessageWarpper(GeneratedMessage response) {
		this.builder = response.toBuilder();
	}

	/**
	 * Leaves every field unset, so the instance is filled by readData; if it is written before
	 * that, writeData sends the name byteArray with an empty payload.
	 */
	public MessageWarpper() {

	}
	
	public MessageWarpper(byte[] byteArray) {
		this.byteArray=byteArray;
	}
	/**
	 * Indexes every device builder of the case info by the sum id1 + id2, so id1 3 and id2 7 give
	 * key 10; a later entry with the same sum replaces an earlier one.
	 */
	private void buildObject(ServiceRtnetCase.RtnetCaseResponse ele){
		long st=System.currentTimeMillis();
		this.builder=ele.toBuilder();
		ServiceRtnetCase.NasCaseInfo.Builder caseInfo = ((ServiceRtnetCase.RtnetCaseResponse.Builder)builder).getCaseInfoBuilder();
		//处理devicemap
		//caseacdot==========
		caseInfo.getCaseAcdotBuilderList().forEach((obj)->{
			deviceModelMap.put(obj.getId().getId1()+obj.getId().getId2(),obj);
		});
		caseInfo.getCaseAcdotBuilderList().forEach((obj)->{
			deviceModelMap.put(obj.getId().getId1()+obj.getId().getId2(),obj);
		});
		caseInfo.getCaseBreakBuilderList().forEach((obj)->{
			deviceModelMap.put(obj.getId().getId1()+obj.getId().getId2(),obj);
		});
		caseInfo.getCaseDisBuilderList().forEach((obj)->{
			deviceModelMap.put(obj.getId().getId1()+obj.getId().getId2(),obj);
		});
		caseInfo.getCaseDcbreakBuilderList().forEach((obj)->{
			deviceModelMap.put(obj.getId().getId1()+obj.getId().getId2(),obj);
		});
		caseInfo.getCaseDcdisBuilderList().forEach((obj)->{
			deviceModelMap.put(obj.getId().getId1()+obj.getId().getId2(),obj);
		});
		caseInfo.getCaseTrwdBuilderList().forEach((obj)->{
			deviceModelMap.put(obj.getId().getId1()+obj.getId().getId2(),obj);
		});
		caseInfo.getCaseLoadBuilderList().forEach((obj)->{
			// For loads with id1 418, the device key comes from PlatfromClient's cache, which the
			// grid-model buildObject fills; if no grid model was processed first, the lookup is
			// null and the load is left out of eqLoadModelMap.
			if(obj.getId().getId1()==418) {
				if(PlatfromClient.getCachemap().get(obj.getId().getId1()+obj.getId().getId2())!=null)
					eqLoadModelMap.put(PlatfromClient.getCachemap().get(obj.getId().getId1()+obj.getId().getId2()),obj);
			}
			deviceModelMap.put(obj.getId().getId1()+obj.getId().getId2(),obj);
		});
		caseInfo.getCaseBusBuilderList().forEach((obj)->{
			deviceModelMap.put(obj.getId().getId1()+obj.getId().getId2(),obj);
		});
		caseInfo.getCaseUnitBuilderList().forEach((obj)->{
			deviceModelMap.put(obj.getId().getId1()+obj.getId().getId2(),obj);
		});
		caseInfo.getCaseCvtBuilderList().forEach((obj)->{
			deviceModelMap.put(obj.getId().getId1()+obj.getId().getId2(),obj);
		});
		caseInfo.getCaseScpBuilderList().forEach((obj)->{
			deviceModelMap.put(obj.getId().getId1()+obj.getId().getId2(),obj);
		});
		caseInfo.getCaseCpBuilderList().forEach((obj)->{
			deviceModelMap.put(obj.getId().getId1()+obj.getId().getId2(),obj);
		});
		long et2=System.currentTimeMillis();
		ImdgLogger.info("[Time] build result obj time(ms) :"+(et2-st));
	}
	/**
	 * Indexes the grid model's info lists the same way; the builders come from this.builder, so
	 * changes made through the maps show up in getResponse.
	 */
	private void buildObject(ServiceGridModel.GridModelResponse entry) {
		long st=System.currentTimeMillis();
		this.builder=entry.toBuilder();
		//处理devicemap
		((ServiceGridModel.GridModelResponse.Builder)builder).getAclnendinfoBuilderList().forEach((obj)->{
			deviceModelMap.put(obj.getId().getId1()+obj.getId().getId2(),obj);
		});
		((ServiceGridModel.GridModelResponse.Builder)builder).getAclninfoBuilderList().forEach((obj)->{
			deviceModelMap.put(obj.getId().getId1()+obj.getId().getId2(),obj);
		});
		((ServiceGridModel.GridModelResponse.Builder)builder).getElcbusinfoBuilderList().forEach((obj)->{
			deviceModelMap.put(obj.getId().getId1()+obj.getId().getId2(),obj);
		});
		((ServiceGridModel.GridModelResponse.Builder)builder).getXfwdinfoBuilderList().forEach((obj)->{
			deviceModelMap.put(obj.getId().getId1()+obj.getId().getId2(),obj);
		});
		((ServiceGridModel.GridModelResponse.Builder)builder).getLoadinfoBuilderList().forEach((obj)->{
			deviceModelMap.put(obj.getId().getId1()+obj.getId().getId2(),obj);
			
			// A load with id1 418 is keyed in eqLoadModelMap by its devId sum, and the pair of
			// load key and device key is cached in PlatfromClient for later rtnet case builds.
			if(obj.getId().getId1()==418) {
				eqLoadModelMap.put(obj.getDevId().getId1()+obj.getDevId().getId2(),obj);
				PlatfromClient.getCachemap().put(obj.getId().getId1()+obj.getId().getId2(), obj.getDevId().getId1()+obj.getDevId().getId2());
			}
		});
		((ServiceGridModel.GridModelResponse.Builder)builder).getUnitinfoBuilderList().forEach((obj)->{
			deviceModelMap.put(obj.getId().getId1()+obj.getId().getId2(),obj);
		});
		((ServiceGridModel.GridModelResponse.Builder)builder).getCpinfoBuilderList().forEach((obj)->{
			deviceModelMap.put(obj.getId().getId1()+obj.getId().getId2(),obj);
		});
		((ServiceGridModel.GridModelResponse.Builder)builder).getScpinfoBuilderList().forEach((obj)->{
			deviceModelMap.put(obj.getId().getId1()+obj.getId().getId2(),obj);
		});
		((ServiceGridModel.GridModelResponse.Builder)builder).getCvtinfoBuilderList().forEach((obj)->{
			deviceModelMap.put(obj.getId().getId1()+obj.getId().getId2(),obj);
		});
		((ServiceGridModel.GridModelResponse.Builder)builder).getDisinfoBuilderList().forEach((obj)->{
			deviceModelMap.put(obj.getId().getId1()+obj.getId().getId2(),obj);
		});
		((ServiceGridModel.GridModelResponse.Builder)builder).getBreakinfoBuilderList().forEach((obj)->{
			deviceModelMap.put(obj.getId().getId1()+obj.getId().getId2(),obj);
		});
		((ServiceGridModel.GridModelResponse.Builder)builder).getXfmrinfoBuilderList().forEach((obj)->{
			deviceModelMap.put(obj.getId().getId1()+obj.getId().getId2(),obj);
		});
		long et2=System.currentTimeMillis();
		ImdgLogger.info("[Time] build model obj time(ms) :"+(et2-st));

	}
	
	/**
	 * Both getters return the live maps rather than copies; build keeps adding to them and never
	 * clears them, so two builds on one wrapper merge their entries.
	 */
	public Map<Long, Message.Builder> getEqLoadModelMap() {
		return eqLoadModelMap;
	}
	public Map<Long, Message.Builder> getDeviceModelMap() {
		return deviceModelMap;
	}
	/**
	 * Indexes each measurement builder by its id sum; measurements with id1 418 are also indexed
	 * by their deviceId sum in eqLoadModelMap.
	 */
	private void buildObject(ServiceModelMeas.ModelMeasResponse entry) {
		long st=System.currentTimeMillis();
		this.builder=entry.toBuilder();
		((ServiceModelMeas.ModelMeasResponse.Builder)builder).getRtMeasinfoBuilderList().forEach((meas)->{
			ServiceModelMeas.RTKEY id = meas.getId();
			deviceModelMap.put(id.getId1()+id.getId2(),meas);
			if(meas.getId().getId1()==418) {
				ServiceModelMeas.RTKEY deviceId = meas.getDeviceId();
				eqLoadModelMap.put(deviceId.getId1()+deviceId.getId2(), meas);
			}
		});
		long et2=System.currentTimeMillis();
		ImdgLogger.info("[Time] build meas obj time(ms) :"+(et2-st));
	}
	
	/**
	 * Does the same for PMU measurement lists.
	 */
	private void buildObject(ServiceModelPmuMeas.ModelPmuMeasResponse entry) {
		long st=System.currentTimeMillis();
		this.builder=entry.toBuilder();
		((ServiceModelPmuMeas.ModelPmuMeasResponse.Builder)builder).getPmMeasinfoBuilderList().forEach((meas)->{
			ServiceModelPmuMeas.RTKEY id = meas.getId();
			deviceModelMap.put(id.getId1()+id.getId2(),meas);
			if(meas.getId().getId1()==418) {
				ServiceModelPmuMeas.RTKEY deviceId = meas.getDeviceId();
				eqLoadModelMap.put(deviceId.getId1()+deviceId.getId2(), meas);
			}
		});
		long et2=System.currentTimeMillis();
		ImdgLogger.info("[Time] build meas obj time(ms) :"+(et2-st));
	}

	/**
	 * Returns null for a name that appears in neither direction of the table.
	 */
	private static String getClassName(String name) {
		return map.get(name);
	}

	/**
	 * Reads the name and the length before the payload, matching writeData's order; both branches
	 * consume the payload bytes, so the stream stays aligned for whatever follows.
	 */
	public void readData(ObjectDataInput in) throws IOException {
		String name = in.readUTF();
		int arrayLen = in.readInt();
		String cName = getClassName(name);
		if (cName != null) {
			byte[] byteArr = readBytes(in, arrayLen);
			this.build(name, byteArr);
		} else {
			byte[] byteArr = readBytes(in, arrayLen);
			byteArrayRes=byteArr;
			System.err.println("No configure class !!************************************" + name);
		}
	}
	
	/**
	 * Reads exactly length bytes in chunks of at most 8192, so the buffer grows only as bytes
	 * arrive; for length 20000 it reads 8192, 8192 and then a new 3616-byte chunk. A length of 0
	 * skips the loop and returns an empty array.
	 */
	private static byte[] readBytes(ObjectDataInput in, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid array length: " + length);
		}
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			if (remaining < chunk.length) {
				chunk = new byte[remaining];
			}
			in.readFully(chunk);
			out.write(chunk, 0, chunk.length);
			remaining -= chunk.length;
		}
		return out.toByteArray();
	}

	/**
	 * className must be a wire name: the table turns it into the Java class whose static
	 * parseFrom(byte[]) is invoked. Only the four response types are indexed and kept in builder;
	 * any other parsed message is dropped and builder stays as it was.
	 */
	public void build(String className,byte[] byteArr) {
		try {
			// parseFrom is found by reflection. Failures are thrown on to the caller.
			Class<?> forName = Class.forName(getClassName(className));
			Method declaredMethod = forName.getMethod("parseFrom", new Class<?>[] { byte[].class });
			GeneratedMessage entry = (GeneratedMessage) declaredMethod.invoke(null, byteArr);
			if (entry instanceof ServiceModelMeas.ModelMeasResponse) {
				this.buildObject((ServiceModelMeas.ModelMeasResponse) entry);
			} else if (entry instanceof ServiceGridModel.GridModelResponse) {
				this.buildObject((ServiceGridModel.GridModelResponse) entry);
			} else if (entry instanceof ServiceRtnetCase.RtnetCaseResponse) {
				this.buildObject((ServiceRtnetCase.RtnetCaseResponse) entry);
			}else if (entry instanceof ServiceModelPmuMeas.ModelPmuMeasResponse) {
				this.buildObject((ServiceModelPmuMeas.ModelPmuMeasResponse) entry);
			}
			
			} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
					| IllegalArgumentException | InvocationTargetException e) {
				throw new IllegalArgumentException("cannot build " + className, e);
			}
	}

	public void writeData(ObjectDataOutput out) throws IOException {
		GeneratedMessage response = this.getResponse();
		// response takes precedence over byteArray, then over the raw bytes read in byteArrayRes.
		// If none is set, an empty byte array is written.
		if (response != null) {
			String name = response.getClass().getName();
			// The wire name is written instead of the Java name, so readData on the receiving side
			// can map it back to the class.
			out.writeUTF(MessageWarpper.getClassName(name));
			byte[] target = response.toByteArray();
			out.writeInt(target.length);
			out.write(target);
		}else {
			// The marker name byteArray has no table entry, so a MessageWarpper reading it stores
			// this payload in byteArrayRes.
			out.writeUTF("byteArray");
			byte[] target = byteArray != null ? byteArray : byteArrayRes != null ? byteArrayRes : new byte[0];
			out.writeInt(target.length);
			out.write(target);
		}
	}

	/**
	 * Together with getId, this returns the fixed pair 1000 and 101 that identifies this type to
	 * the IdentifiedDataSerializable mechanism.
	 */
	public int getFactoryId() {
		return 1000;
	}

	public static String getCClassName(Class<?> class1) {
		return getClassName(class1.getName());
	}

	/**
	 * Builds a fresh message from builder on each call, including edits made through the device
	 * maps; returns null when nothing was parsed or wrapped.
	 */
	public GeneratedMessage getResponse() {
		if(builder!=null)
			return (GeneratedMessage) builder.build();
		return null;
	}

	public int getId() {
		return 101;
	}
	

	public Message.Builder getBuilder() {
		return this.builder;
	}
	
	public byte[] getByteArrayRes() {
		return byteArrayRes;
	}
	public void setByteArrayRes(byte[] byteArrayRes) {
		this.byteArrayRes = byteArrayRes;
	}

}
