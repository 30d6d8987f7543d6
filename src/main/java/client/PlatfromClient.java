/*
 * Wraps a data-grid instance to store, read and update power-grid model data and related settings.
 * Protobuf messages go into distributed maps named after each message type's mapped class name,
 * wrapped in MessageWarpper and keyed by a model key; getContainer reads the grid-model,
 * measurement and result messages for one key back into a PModelContainer. Static tables, loaded
 * from a preset configuration file, map table ids and column numbers to attribute names and CloRec
 * records, which the preset-value helpers use to build point-value ids. Other methods read build
 * configuration files, save and reload model messages as files in the log directory, manage topics
 * and listeners, and inspect or dispose tasks of named scheduled executors.
 */
package client;

import app.model.copy.process.GetEntryProcess;
import app.model.copy.process.PutEntryProcess;
import app.model.data.BuildConfig;
import app.model.data.ModelData;
import app.model.preset.CloRec;
import app.model.update.process.ModelObjectTopoEntryProcess;
import app.model.update.process.ModelObjectUpdateEntryProcess;
import app.model.update.process.ModelUpdateEntryProcess;

import cn.sg.common.ImdgLogger;
import cn.sg.model.PModelProtoBufAdapter;
import cn.sg.model.physical.PModelContainer;
import cn.sg.model.physical.PModelContainerWapper;
import cn.sg.model.physical.PhysicalModelFactory;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.kedong.platform.imdg.client.KDMDGClient;
import com.kedong.platform.imdg.client.config.ClientConfig;
import com.kedong.platform.imdg.core.IMap;
import com.kedong.platform.imdg.core.ISet;
import com.kedong.platform.imdg.core.KDMDGInstance;
import com.kedong.platform.imdg.core.Member;
import com.kedong.platform.imdg.core.MessageListener;
import com.kedong.platform.imdg.map.listener.MapListener;
import com.kedong.platform.imdg.scheduledexecutor.IScheduledFuture;

import data.ModelUpdateData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import library.Boost;

import message.Data;
import message.ServiceGridModel.GridModelResponse;
import message.ServiceModelMeas.ModelMeasResponse;
import message.ServiceModelPmuMeas.ModelPmuMeasResponse;
import message.ServicePointValue;
import message.ServicePointValue.EntryList;
import message.ServicePointValue.PointValue;
import message.ServicePointValue.PointValueList;
import message.ServiceRtnetCase;
import message.ServiceRtnetCase.RtnetCaseResponse;
import message.ServiceTable.Table;

import warpper.MessageWarpper;

/**
 * 通用客户端
 * @see #putProtoBuf(String, GeneratedMessage)
 */
public class PlatfromClient {
	/**
	 * Charset for the three build configuration files; the preset configuration file is read as
	 * UTF-8 instead.
	 */
	private static final String CODE_TYPE="GBK";

	/**
	 * Grid instance behind every map, topic, set, queue and executor call; it stays null after the
	 * no-argument constructor until setHz supplies one.
	 */
	private KDMDGInstance hz;

	public PlatfromClient(String ...addrs) {
		ClientConfig clientConfig = new ClientConfig();
		clientConfig.getNetworkConfig().addAddress(addrs);
		// Attempts are spaced 10000 ms apart with a limit of 120, so connecting can span about 20
		// minutes.
		clientConfig.getNetworkConfig().setConnectionAttemptPeriod(10000);
		clientConfig.getNetworkConfig().setConnectionAttemptLimit(120);
		
		// Registers the factory class by name under id 1000 before the client is built, since the
		// configuration is passed in at creation.
		clientConfig.getSerializationConfig().getDataSerializableFactoryClasses().put(1000, "warpper.MessageWarpperFactory");
		
		hz = KDMDGClient.newKDMDGClient(clientConfig);
		// readConf is static, so the configuration tables are shared by all instances and are read
		// again only while still empty.
		readConf();
	}
	
	/**
	 * Leaves hz unset; only the static helpers and configuration tables work until setHz is
	 * called.
	 */
	public PlatfromClient() {
		readConf();
	}

	public PlatfromClient(KDMDGInstance hz) {
		this.hz = hz;
		readConf();
	}
	
	/**
	 * Uses the map named by the wrapper's mapped class name for the message's type; set replaces
	 * any earlier value under the key.
	 */
	public void putProtoBuf(String key, GeneratedMessage basic) {
		String cClassName = MessageWarpper.getCClassName(basic.getClass());
		ImdgLogger.info("orgin class:"+basic.getClass().getName()+"  ,  putting class : "+cClassName+",key :"+key);
		hz.getMap(cClassName).set(key, new MessageWarpper(basic));
		
	}

	public void putModel(String key, PModelContainer pModelContainer) {
		hz.getMap(PModelContainer.class.getSimpleName()).set(key, new PModelContainerWapper(pModelContainer));
		ImdgLogger.info("putting container ,key :"+key);
		
	}

	/**
	 * Writes nothing unless the container has a grid model. Measurements are written only when
	 * present, but a result is always written, as an empty RtnetCaseResponse when absent, so a
	 * result stored earlier under the key is replaced.
	 */
	public void putProtoBuf(String key, PModelContainer pModel) {
		if(pModel.getGridModelResponse() !=null) {
			putProtoBuf(key, pModel.getGridModelResponse().build());
			if(pModel.getRealMeasResponse() !=null)
				putProtoBuf(key, pModel.getRealMeasResponse().build());
			if(pModel.getRtnetCaseResponse() !=null)
				putProtoBuf(key, pModel.getRtnetCaseResponse().build());
			else
				putProtoBuf(key, RtnetCaseResponse.newBuilder().build());
		}
	}

	/**
	 * Returns null when nothing is stored for the key or the class has no mapped name.
	 */
	public GeneratedMessage getProtoBuf(String key, Class class1) {
		MessageWarpper warpper = getWarpper(key, class1);
		if(warpper==null) return null;
		return warpper.getResponse();
	}

	public MessageWarpper getWarpper(String key, Class class1) {
		long time = System.currentTimeMillis();
		String cClassName = MessageWarpper.getCClassName(class1);
		if (cClassName != null) {
			MessageWarpper warpper = (MessageWarpper) hz.getMap(cClassName).get(key);
			ImdgLogger.info("[Time]get message: "+(System.currentTimeMillis()-time));
			return warpper;
		}else {
			ImdgLogger.info("getting class : "+cClassName);
		}
		return null;
	}

	public IMap<Object, Object> getMap(Class class1) {
		String cClassName = MessageWarpper.getCClassName(class1);
		if (cClassName != null) {
			return hz.getMap(cClassName);
		}else {
			ImdgLogger.info("getting java class error : "+class1);
		}
		return null;
	}

	public Set<Object> getModelKey(Class class1) {
		String cClassName = MessageWarpper.getCClassName(class1);
		return hz.getMap(cClassName).keySet();
	}
	
	/**
	 * Keys of the grid-model map, used as the set of stored models.
	 */
	public Set<Object> getModelKey() {
		String cClassName = MessageWarpper.getCClassName(GridModelResponse.class);
		return hz.getMap(cClassName).keySet();
	}

	public void deleteModel(String key, Class class1) {
		String cClassName = MessageWarpper.getCClassName(class1);
		ImdgLogger.info("delete proto key : "+key+"      type : "+cClassName);
		hz.getMap(cClassName).delete(key);
	}

	public void shutdown() {
		hz.shutdown();
	}

	public KDMDGInstance getHz() {
		return hz;
	}

	public void setHz(KDMDGInstance hz) {
		this.hz = hz;
	}

	/**
	 * Runs ModelUpdateEntryProcess on the measurement entry for the key inside the grid and blocks
	 * for its result. The loop makes a single pass, so a failure is not retried; on interruption
	 * or execution failure the stack trace is printed and an empty ArrayList is returned instead.
	 */
	public Object updateModel(String modelKey, List<ModelUpdateData> datas) {
		Object modelResponse=null;
		for (int i=0;i<1;i++) {
			try {
				modelResponse = this.getHz().getMap(MessageWarpper.getCClassName(ModelMeasResponse.class)).submitToKey(modelKey,
						new ModelUpdateEntryProcess(datas)).get();
				break;
			} catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
				modelResponse = new ArrayList<>();
			}
		}
		return modelResponse;
	}
	
	/**
	 * Same pattern as updateModel but on the container map with ModelObjectUpdateEntryProcess; on
	 * failure the result stays null.
	 */
	public Object updateModelObject(String modelKey, List<ModelUpdateData> datas) {
		Object modelResponse=null;
		for (int i=0;i<1;i++) {
			try {
				modelResponse = this.getHz().getMap(PModelContainer.class.getSimpleName()).submitToKey(modelKey,
						new ModelObjectUpdateEntryProcess(datas)).get();
				break;
			} catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
			}
		}
		return modelResponse;
	}
	
	/**
	 * Converts a map of topology strings into serialized PointValue bytes and writes them all to
	 * the map named modelKey plus "_topo". The "Substation" and "Line" entries are removed from
	 * the caller's map and stored under their own names with an empty id; both must be present,
	 * since their values are used without a null check.
	 */
	@Deprecated
	public void putTopoMessage(String modelKey,Map<String,String> map) {
		Map<String,byte[]> presetValueMap = new HashMap<>();
		List<String> otherList = new ArrayList<>();
		otherList.add("Substation");
		otherList.add("Line");
		otherList.forEach(key->{
			String v = map.get(key);
			map.remove(key);
			presetValueMap.put(key,
					PointValue.newBuilder().setId(ServicePointValue.RTKEY.newBuilder()).setValue(ByteString.copyFrom(v.getBytes())).build()
					.toByteArray());
		});
		// Every remaining key must parse as a long. It is split into its last four digits and the
		// rest: key 12345678 gives id1 5678 and id2 12340000, stored as "5678:12340000"; key
		// 10000042 gives id1 42, and the padding below 1000 yields "042:10000000".
		map.forEach((key,value)->{
			long id1 = Long.valueOf(key)%10000;
			long id2 = Long.valueOf(key) - id1;
			StringBuilder b = new StringBuilder();
			if(id1<1000) {
				b.append(0);
			}
			presetValueMap.put(b.append(id1).append(":").append(id2).toString(), PointValue.newBuilder()
					.setId(ServicePointValue.RTKEY.newBuilder().setId1(id1).setId2(id2))
					.setValue(ByteString.copyFrom(value.getBytes())).build().toByteArray());
		});
		
		getHz().getMap(modelKey+"_topo").putAll(presetValueMap);
		
		// Counted after the two named entries were removed, so only the numeric keys are included.
		ImdgLogger.info("put topo message ,size : " + map.size());
		
	}

	public BlockingQueue<Boolean> getUpdateQue() {
		return hz.getQueue("update");
	}
	
	/**
	 * Runs ModelObjectTopoEntryProcess on the container entry for the key and blocks; returns null
	 * on interruption or failure.
	 */
	public Object calTopoMessage(String modelKey) {
		try {
			return getHz().getMap(PModelContainer.class.getSimpleName()).submitToKey(modelKey,new ModelObjectTopoEntryProcess()).get();
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Keys each point value by "id1:id2" of its RTKEY and writes the serialized bytes into the map
	 * named by key. The concurrent map is needed because the parallel stream inserts from several
	 * threads; when two values share an id, which one survives is not fixed, and the logged list
	 * count and map size then differ.
	 */
	@Deprecated
	public void updatePreSetMap(String key, PointValueList.Builder pointValueList) {
		 Map<String,byte[]> map = new ConcurrentHashMap<>();
		 pointValueList.getValueList().parallelStream().forEach(value->{
				ServicePointValue.RTKEY id = value.getId();
				map.put(id.getId1()+":"+id.getId2(),value.toByteArray());
			});
		 
		ImdgLogger.info("**updated preset value size :"+pointValueList.getValueCount()+","+map.size());
		
		this.getHz().getMap(key).putAll(map);
	}
	
	/**
	 * Splits each device id as putTopoMessage does and uses id1 as the table id for the CloRec
	 * lookup. Each value must parse as a Float, otherwise NumberFormatException stops the loop
	 * before anything is written.
	 */
	@Deprecated
	public void updatePreSetMap(String key, List<ModelUpdateData> datas) {
		PointValueList.Builder pointValueList = PointValueList.newBuilder();
		datas.forEach(data->{
			long id1 = data.getDeviceId()%10000;
			long id2 = data.getDeviceId() - id1;
			pointValueList.addValue(generatePresetValue(id1,id2,getCloRec(id1, data.getAttributeName()),Float.valueOf(data.getValue())));
		});
		
		updatePreSetMap(key, pointValueList);
	}

	@Deprecated
	public PointValue.Builder generatePresetValue(ServiceRtnetCase.RTKEY id, CloRec cloRec, Object value) {
		return generatePresetValue(id.getId1(), id.getId2(), cloRec, value);
	}
	
	/**
	 * Adds the record's column number to id2: device 12345678 with column 5 gives id1 5678 and id2
	 * 12340005. Length and type come from the same record.
	 */
	@Deprecated
	public PointValue.Builder generatePresetValue(long id1, long id2, CloRec cloRec, Object value) {
		return generatePresetValue(id1, id2+cloRec.getClo(), cloRec.getLen(), cloRec.getType(), value);
	}
	
	/**
	 * The value is stored as the bytes of its String.valueOf text in the platform default charset,
	 * so a Float 1.5 becomes the text "1.5".
	 */
	@Deprecated
	public static PointValue.Builder generatePresetValue(long id1, long id2, int len, int type, Object value) {
		PointValue.Builder b = PointValue.newBuilder();
		b.setId(ServicePointValue.RTKEY.newBuilder().setId1(id1).setId2(id2));
		b.setLen(len);
		b.setType(type);
		b.setValue(ByteString.copyFrom(String.valueOf(value).getBytes()));
		return b;
	}

	/**
	 * Table id to attribute name to CloRec; filled by readConf and shared by all instances.
	 */
	private static Map<Long, Map<String, CloRec>> cloRecMap = new HashMap<>();
	
	/**
	 * Table id to column number to attribute name, from the same configuration file.
	 */
	private static Map<Long, Map<Integer, String>> map = new HashMap<>();
	
	
	/**
	 * Loads both tables only while map is empty. If the file is missing or has no data rows, the
	 * tables stay empty and every later call reads the file again.
	 */
	public static void readConf() {
		if (map.size() ==0) {
			Map[] maps = readconfigurePresetMap();
			map = maps[0];
			cloRecMap = maps[1];
		}
	}
	
	public static CloRec getCloRec(long tableId, String attributeName) {
		return getCloRecBase(tableId, attributeName);
	}
	
	/**
	 * The attributes that the configuration lists for a table, with their CloRec; empty for an
	 * unknown table.
	 */
	public static Map<String, CloRec> getCloRecMap(long tableId) {
		// A new empty map is returned for each call on an unknown table, so changes to it are not
		// kept.
		return cloRecMap.getOrDefault(tableId, new HashMap<>());
	}

	/**
	 * One shared record returned for every unknown table or attribute, so all such callers see the
	 * same instance; its values come from CloRec's no-argument constructor.
	 */
	final static CloRec zeroRec = new CloRec();
	
	final static String contorlKey="taskContorl";
	
	/**
	 * Falls back to zeroRec both when the table is unknown and when the table lacks the attribute.
	 */
	public static CloRec getCloRecBase(long tableId, String attributeName) {
		Map<String, CloRec> cloRec = cloRecMap.get(tableId);
		if (cloRec != null) {
			CloRec clo_number = cloRec.get(attributeName);
			if (clo_number != null) {
				return clo_number;
			} else {
				return zeroRec;
			}
		} else {
			return zeroRec;
		}
	}

	
	/**
	 * Null messages are skipped without logging; the topic name is the key as given.
	 */
	public void pulishMessage(String key, GeneratedMessage gm) {
		if(gm!=null) {
			hz.getTopic(key).publish(new MessageWarpper(gm));
			ImdgLogger.info("publish messgae:"+key+","+gm.getClass().getSimpleName());
		}
	}
	
	/**
	 * Calculators run by calculate, in the order they were added.
	 */
	List<BaseContainerCalculator> cList = new  ArrayList<>();
	
	public void addContainerCalculator(BaseContainerCalculator calculator) {
		cList.add(calculator);
	}
	
	/**
	 * For each calculator and each of its keys, rebuilds the container from the grid and writes
	 * the computed point values into the preset map named by that key. getContainer returns null
	 * when no model is stored, and that null is handed to the calculator as is.
	 */
	public void calculate() {
		cList.forEach(calculator->{
			calculator.getKeyList().forEach(key->{
				PModelContainer container = getContainer(key);
				PointValueList.Builder pointValueList = calculator.calculate(container);
				updatePreSetMap(key, pointValueList);
			});
		});
	}
	

	/**
	 * Substring match: any key containing one of the three markers counts.
	 */
	public static boolean isUpdateByMessage(String key) {
		if((key.contains("grid_mirroring_model")||key.contains("scada")||key.contains("pdr")))return true;
		return false;
	}

	/**
	 * getConfig strips the "#Configure" row from the read map, so only the area rows are returned;
	 * the BuildConfig it builds is dropped.
	 */
	public Map<String, List<Long>> getSingleBuildConf() {
		Map<String, List<Long>> readBuildConf = readBuildConf();
		getConfig(readBuildConf);
		return readBuildConf;
	}

	/**
	 * Each line of build_configure becomes one entry, with the first whitespace-separated token as
	 * key and the rest as longs, so "areaA 1 2 3" maps "areaA" to [1, 2, 3]. A repeated key keeps
	 * its last line. A missing file yields an empty map after the trace is printed; a token that
	 * is not a number throws NumberFormatException out of the method.
	 */
	public static Map<String, List<Long>> readBuildConf() {
		Map<String, List<Long>> areaMap = new HashMap<>();
		
		InputStream stream=null;
		try {
			stream = new FileInputStream(ImdgLogger.getDir()+"/build_configure");
			BufferedReader din = new BufferedReader(new InputStreamReader(stream,CODE_TYPE));
			din.lines().forEach(str->{
				String[] strArray = str.split("\\s+");
				List<Long> areaIdList = new ArrayList<>();
				for(int i = 1;i<strArray.length;i++) {
					areaIdList.add(Long.valueOf(strArray[i]));
				}
				areaMap.put(strArray[0], areaIdList);
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(stream!=null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return areaMap;
	}
	
/**
 * Same format and handling as readBuildConf, reading build_configure_check and logging the file
 * name.
 */
public static Map<String, List<Long>> readCheckBuildConf() {
		Map<String, List<Long>> areaMap = new HashMap<>();
		
		InputStream stream=null;
		try {
			stream = new FileInputStream(ImdgLogger.getDir()+"/build_configure_check");
			ImdgLogger.info("readCheckBuildConf : build_configure_check");
			BufferedReader din = new BufferedReader(new InputStreamReader(stream,CODE_TYPE));
			din.lines().forEach(str->{
				String[] strArray = str.split("\\s+");
				List<Long> areaIdList = new ArrayList<>();
				for(int i = 1;i<strArray.length;i++) {
					areaIdList.add(Long.valueOf(strArray[i]));
				}
				areaMap.put(strArray[0], areaIdList);
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(stream!=null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return areaMap;
	}

/**
 * Same format and handling as readBuildConf, reading build_configure_psdb.
 */
public static Map<String, List<Long>> readPSDBBuildConf() {
	Map<String, List<Long>> areaMap = new HashMap<>();
	
	InputStream stream=null;
	try {
		stream = new FileInputStream(ImdgLogger.getDir()+"/build_configure_psdb");
		BufferedReader din = new BufferedReader(new InputStreamReader(stream,CODE_TYPE));
		din.lines().forEach(str->{
			String[] strArray = str.split("\\s+");
			List<Long> areaIdList = new ArrayList<>();
			for(int i = 1;i<strArray.length;i++) {
				areaIdList.add(Long.valueOf(strArray[i]));
			}
			areaMap.put(strArray[0], areaIdList);
		});
	} catch (IOException e) {
		e.printStackTrace();
	}
	if(stream!=null) {
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	return areaMap;
}

	/**
	 * Removes "#Configure" from the caller's map even when absent, then builds BuildConfig from
	 * the row's first three numbers in order. The row needs at least three numbers or list.get
	 * throws; with no such row the result is null.
	 */
	public static BuildConfig getConfig(Map<String, List<Long>> areaMap) {
		List<Long> list = areaMap.get("#Configure");
		areaMap.remove("#Configure");
		if(list !=null) {
			return new BuildConfig(list.get(0), list.get(1), list.get(2));
		}
		return null;
	}

	/**
	 * Logs, for each member, every future of the named executor with its scheduler name, task
	 * name, run count, total run time and last run duration in milliseconds.
	 */
	public void lookScheduledExecutorService(String scheduledExecutorServiceName) {
		hz.getScheduledExecutorService(scheduledExecutorServiceName).getAllScheduledFutures().forEach((k,v)->{
			v.forEach(f->{
				ImdgLogger.info("Member:"+k.getAddress()+"["+f.getHandler().getSchedulerName()+"]"+", Task name:"+f.getHandler().getTaskName()+"[runs:"+f.getStats().getTotalRuns()+",total(ms):"+f.getStats().getTotalRunTime(TimeUnit.MILLISECONDS)+",last(ms)"+f.getStats().getLastRunDuration(TimeUnit.MILLISECONDS)+"]");
			});
		});
	}
	
	/**
	 * Disposes every future whose task name equals taskName on any member; diposeTask does the
	 * same.
	 */
	public void cancleScheduledExecutorServiceTask(String scheduledExecutorServiceName,String taskName) {
		hz.getScheduledExecutorService(scheduledExecutorServiceName).getAllScheduledFutures().forEach((k,v)->{
			v.forEach(f->{
				if(f.getHandler().getTaskName().equals(taskName)) {
					f.dispose();
				}
			});
		});
	}

	/**
	 * Returns the host of the first member, in the map's iteration order, holding a future with
	 * this task name, or null if none does.
	 */
	public String getTaskIp(String scheduledExecutorServiceName,String taskName) {
		 for(Entry<Member, List<IScheduledFuture<Object>>> entry : hz.getScheduledExecutorService(scheduledExecutorServiceName).getAllScheduledFutures().entrySet()) {
			 if(entry.getValue().stream().anyMatch(f->f.getHandler().getTaskName().equals(taskName))) {
				 return entry.getKey().getAddress().getHost();
			 }
		 }
		 return null;
	}

	/**
	 * False both when the task is not found and when its host differs from ip; the host strings
	 * are compared as given, with no name resolution.
	 */
	public boolean checkTaskIp(String scheduledExecutorServiceName,String taskName,String ip) {
		String taskIp = getTaskIp(scheduledExecutorServiceName, taskName);
		if(taskIp!=null) {
			return taskIp.equals(ip);
		}else {
			return false;
		}
	}
	/**
	 * Task names of all futures on all members; a name appears once per future carrying it.
	 */
	public List<String> getTaskList(String scheduledExecutorServiceName) {
		List<String> taskNameList = new ArrayList<>();
		Map<Member, List<IScheduledFuture<Object>>> map = hz.getScheduledExecutorService(scheduledExecutorServiceName).getAllScheduledFutures();
		map.forEach((k,v)->{
			v.forEach(f->{
				taskNameList.add(f.getHandler().getTaskName());
			});
		});
		return taskNameList;
	}

	public void diposeTask(String scheduledExecutorServiceName, String taskName) {
		Map<Member, List<IScheduledFuture<Object>>> map = hz.getScheduledExecutorService(scheduledExecutorServiceName).getAllScheduledFutures();
		map.forEach((k,v)->{
			v.forEach(f->{
				if(f.getHandler().getTaskName().equals(taskName))
					f.dispose();
			});
		});
	}

	/**
	 * Parses presetValueMap_conf.txt in the log directory as UTF-8. Lines starting with "table" or
	 * "<" are skipped; any other line is split on whitespace, with field 0 as table id, field 1 as
	 * column number, field 3 as attribute name, and fields 1, 5 and 6 passed to CloRec. A line "7
	 * 3 a volt b 4 2" gives map[7][3] = "volt" and recMap[7]["volt"] = CloRec(3, 4, 2). A later
	 * line for the same table and column or attribute replaces the earlier one. Returns both maps
	 * in that order, empty when the file is missing.
	 */
	public static Map[] readconfigurePresetMap() {
		Map<Long, Map<Integer, String>> map = new HashMap<>();
		Map<Long, Map<String, CloRec>> recMap = new HashMap<>();

		File file = new File(ImdgLogger.getDir() + "/presetValueMap_conf.txt");
		if (file.exists()) {
			InputStreamReader stream = null;
			try {
				stream = new InputStreamReader(new FileInputStream(file), "UTF-8");

			} catch (UnsupportedEncodingException | FileNotFoundException e1) {
				e1.printStackTrace();
			}
			BufferedReader din = new BufferedReader(stream);
			din.lines().filter(str -> {
				if (str.startsWith("table")) {
					return false;
				}
				if (str.startsWith("<")) {
					return false;
				}
				return true;
			}).forEach(str -> {
				String[] array = str.split("\\s+");
				long tabel_id = Long.valueOf(array[0]);
				if (map.get(tabel_id) == null) {
					map.put(tabel_id, new HashMap<Integer, String>());
				}
				map.get(tabel_id).put(Integer.valueOf(array[1]), array[3]);

				if (recMap.get(tabel_id) == null) {
					recMap.put(tabel_id, new HashMap<String, CloRec>());
				}
				recMap.get(tabel_id).put(array[3],
						new CloRec(Integer.valueOf(array[1]), Integer.valueOf(array[5]), Integer.valueOf(array[6])));
			});
			
			if(stream!=null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
		Map[] mapArray = new Map[2];
		mapArray[0]=map;
		mapArray[1]=recMap;
			
		return mapArray;
	}
	
	public void addTopicListener(String context,String app,String name,Class clz,MessageListener<Object> listener) {
		// The topic name is the plain concatenation of context, app and name, then "_" and the
		// class's mapped name: "c", "a", "m" with mapped name "X" give "cam_X".
		String topicName = context+app+name+"_"+MessageWarpper.getCClassName(clz);
		ImdgLogger.info("topic name:"+topicName);
		getHz().getTopic(topicName).addMessageListener(listener);
	}
	
	public void addTopicListener(String context,String app,String name,String dataName,MessageListener<Object> listener) {
		String topicName = context+app+name+"_"+dataName;
		ImdgLogger.info("topic name:"+topicName);
		getHz().getTopic(topicName).addMessageListener(listener);
	}
	
	/**
	 * Returns the registration id given by the topic.
	 */
	public String addTopicListener(String key,MessageListener<Object> listener) {
		ImdgLogger.info("topic name:"+key);
		return getHz().getTopic(key).addMessageListener(listener);
	}

	public void addModelListener(MapListener mapListener) {
		getMap(GridModelResponse.class).addEntryListener(mapListener, false);
	}

	/**
	 * The key is the three parts joined with no separator; getModelFromProto builds the same key.
	 */
	public PModelContainer getContainer(String contexName, String appName, String modelName) {
		return getContainer(contexName+appName+modelName);
	}
	
	public PModelContainer getModelFromProto(String contexName, String appName, String modelName) {
		return getContainer(contexName+appName+modelName);
	}
	
	/**
	 * Builds a fresh container on each call, with nothing cached. Returns null when no grid model
	 * is stored, and then the measurement and result maps are not read. Missing measurements or
	 * results are only logged and not mapped.
	 */
	public PModelContainer getContainer(String modelKey) {
		ImdgLogger.info("getting model : " + modelKey);
		PModelContainer container = PhysicalModelFactory.eINSTANCE.createPModelContainer();
		PModelProtoBufAdapter containerAdapter = new PModelProtoBufAdapter(container);
		GeneratedMessage model = getProtoBuf(modelKey, GridModelResponse.class);
		if (model != null) {
			containerAdapter.mapData((GridModelResponse.Builder) model.toBuilder());
			GeneratedMessage rtu = getProtoBuf(modelKey, ModelMeasResponse.class);
			if (rtu != null) {
				containerAdapter.mapRTUData((ModelMeasResponse.Builder) rtu.toBuilder());
			} else {
				ImdgLogger.info("rtu is not existed!");
			}
			GeneratedMessage result = getProtoBuf(modelKey, RtnetCaseResponse.class);
			if (result != null) {
				containerAdapter.mapResultData(((RtnetCaseResponse) result).toBuilder());
			} else {
				ImdgLogger.info("result is not existed!");
			}
			return container;
		} else {
			ImdgLogger.info("model is not existed!");
		}
		return null;
	}
	
	/**
	 * Same lookup as getContainer, but maps the grid model through mapDataMin and reads no
	 * measurements or results.
	 */
	public PModelContainer getContainerOnlyLine(String modelKey) {
		ImdgLogger.info("getting model : " + modelKey);
		PModelContainer container = PhysicalModelFactory.eINSTANCE.createPModelContainer();
		PModelProtoBufAdapter containerAdapter = new PModelProtoBufAdapter(container);
		GeneratedMessage model = getProtoBuf(modelKey,
				GridModelResponse.class);
		if (model != null) {
			containerAdapter.mapDataMin((GridModelResponse.Builder) model.toBuilder());
			
			return container;
		} else {
			ImdgLogger.info("model is not existed!");
		}
		return null;
	}

	public ISet<Object> getPdrTopicKeySet() {
		return getHz().getSet("pdr_topic");
	}
	
	/**
	 * Stores the EntryList bytes after Boost.boost in the map named key, under that same key. When
	 * the native library is absent nothing is written and only a log line records it.
	 */
	public void putPresetValueMap(String key ,EntryList entryList) {
		if(Boost.libararyExist) {
			getHz().getMap(key).set(key, Boost.boost(entryList.toByteArray()));
			ImdgLogger.info("put preset map:"+key);
		}else {
			ImdgLogger.info("libjboost is not exit!");
		}
	}
	
	/**
	 * Same pattern for a table via Boost.boostTable, logging the row count and the byte sizes
	 * before and after.
	 */
	public void putTable(String key ,Table table) {
		if(Boost.libararyExist) {
			ImdgLogger.info("table size :"+table.getRowValueCount());
			byte[] byteArray = table.toByteArray();
			ImdgLogger.info("byte array size :"+byteArray.length);
			byteArray = Boost.boostTable(byteArray);
			ImdgLogger.info("boost byte array size :"+byteArray.length);
			getHz().getMap(key).set(key, byteArray);
			ImdgLogger.info("put Table:"+key);
		}else {
			ImdgLogger.info("libjboost is not exit!");
		}
	}
	
	/**
	 * Reverses putPresetValueMap with Boost.backBoost. Returns an empty builder when the library
	 * is absent, the entry is missing or parsing fails; the map is read twice, once for the null
	 * check and once for the value.
	 */
	public EntryList.Builder getPresetValueMap(String key) {
		if(Boost.libararyExist) {
			try {
				if(getHz().getMap(key).get(key) == null) {
					return EntryList.newBuilder();
				}
				return EntryList.parseFrom(Boost.backBoost((byte[])getHz().getMap(key).get(key))).toBuilder();
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
				ImdgLogger.info("put preset map:"+key);
			}
		}
		return EntryList.newBuilder();
	}

	/**
	 * 读数据到内存
	 * @param modelKeys
	 */
	public void readFile2Grid(List<String> modelKeys) {
		// For each key, the model file must exist or nothing is loaded. The result file is read
		// only when the rtu file exists, while the pmu file needs only the model file. Each
		// message is stored with putProtoBuf in its type's map, and the logged times are
		// cumulative from the start of that key.
		modelKeys.forEach(modelKey->{
			long time = System.currentTimeMillis();

			ImdgLogger.info("Model key:" + modelKey);
			File file = new File(ImdgLogger.getDir() + "/" + modelKey + "_model.message");
			if (file.exists()) {
				try (FileInputStream in = new FileInputStream(file)) {
					GridModelResponse model = GridModelResponse.parseFrom(in);
					putProtoBuf(modelKey, model);
				} catch (IOException e) {
					e.printStackTrace();
				}

				ImdgLogger.info("message saved(ms) : " + (System.currentTimeMillis() - time));

				File file2 = new File(ImdgLogger.getDir() + "/" + modelKey + "_rtu.message");
				if (file2.exists()) {
					try (FileInputStream in = new FileInputStream(file2)) {
						ModelMeasResponse model = ModelMeasResponse.parseFrom(in);
						putProtoBuf(modelKey, model);
					} catch (IOException e) {
						e.printStackTrace();
					}

					ImdgLogger.info("message saved(ms) : " + (System.currentTimeMillis() - time));
					
					File file3 = new File(ImdgLogger.getDir() + "/" + modelKey + "_result.message");
					if (file3.exists()) {
						try (FileInputStream in = new FileInputStream(file3)) {
							ServiceRtnetCase.RtnetCaseResponse model = ServiceRtnetCase.RtnetCaseResponse.parseFrom(in);
							putProtoBuf(modelKey, model);
						} catch (IOException e) {
							e.printStackTrace();
						}

						ImdgLogger.info("message saved(ms) : " + (System.currentTimeMillis() - time));
					}
				}

				File file4 = new File(ImdgLogger.getDir() + "/" + modelKey + "_pmu.message");
				if (file4.exists()) {
					try (FileInputStream in = new FileInputStream(file4)) {
						ModelPmuMeasResponse model = ModelPmuMeasResponse.parseFrom(in);
						putProtoBuf(modelKey, model);
					} catch (IOException e) {
						e.printStackTrace();
					}

					ImdgLogger.info("message saved(ms) : " + (System.currentTimeMillis() - time));
				}
			}
		});
	}
	

	/**
	 * Static map handed out by reference through getCachemap, so all callers share and change the
	 * same instance.
	 */
	private static final Map<Long, Long> cacheMap = new HashMap<>();

	public static Map<Long, Long> getCachemap() {
		return cacheMap;
	}

	/**
	 * Writes the grid model and, when stored, the measurement, result and pmu messages to files
	 * named like those readFile2Grid reads, truncating existing files. An IOException stops the
	 * remaining files for that key only; the next key still runs. A result file written without an
	 * rtu file is not reloaded by readFile2Grid.
	 */
	public void readGrid2File(List<String> modelKeys) {
		modelKeys.forEach((modelKey) -> {
			try {
				long time = System.currentTimeMillis();
				ImdgLogger.info("Model key:" + modelKey);

				File file = new File(ImdgLogger.getDir() + "/" + modelKey + "_model.message");

				GridModelResponse model = (GridModelResponse) getProtoBuf(modelKey, GridModelResponse.class);

				if (model != null) {
					file.createNewFile();
					try (FileOutputStream output = new FileOutputStream(file)) {
						model.writeTo(output);
					}
					ImdgLogger.info("message saved(ms) : " + (System.currentTimeMillis() - time));

					GeneratedMessage gm = getProtoBuf(modelKey, ModelMeasResponse.class);
					if (gm != null) {
						file = new File(ImdgLogger.getDir() + "/" + modelKey + "_rtu.message");
						file.createNewFile();
						try (FileOutputStream output = new FileOutputStream(file)) {
							gm.writeTo(output);
						}
						ImdgLogger.info("message saved(ms) : " + (System.currentTimeMillis() - time));
					}

					gm = getProtoBuf(modelKey, RtnetCaseResponse.class);
					if (gm != null) {
						file = new File(ImdgLogger.getDir() + "/" + modelKey + "_result.message");
						file.createNewFile();
						try (FileOutputStream output = new FileOutputStream(file)) {
							gm.writeTo(output);
						}
						ImdgLogger.info("message saved(ms) : " + (System.currentTimeMillis() - time));
					}

					gm = getProtoBuf(modelKey, ModelPmuMeasResponse.class);
					if (gm != null) {
						file = new File(ImdgLogger.getDir() + "/" + modelKey + "_pmu.message");
						file.createNewFile();
						try (FileOutputStream output = new FileOutputStream(file)) {
							gm.writeTo(output);
						}
						ImdgLogger.info("message saved(ms) : " + (System.currentTimeMillis() - time));
					}
				} else {
					ImdgLogger.info("model does not exit : " + modelKey);
				}
			} catch (IOException e) {
				 e.printStackTrace();
			}
		});
	}

	/**
	 * Adds all entries of data to the map named for the class; existing keys are overwritten.
	 */
	public void putTaskConfigure(Class<Data.Configure> class1,Map data) {
		String cClassName = MessageWarpper.getCClassName(class1);
		getHz().getMap(cClassName).putAll(data);
	}

	/**
	 * Returns "" when the table or column is unknown, never null.
	 */
	public static String getAttributeName(long id1, int column_id) {
		Map<Integer, String> tabileMap = map.get(id1);
		if(tabileMap!=null) {
			String attribute = tabileMap.get(column_id);
			if(attribute!=null) {
				return tabileMap.get(column_id);
			}else {
				return "";
			}
		}else {
			return "";
		}
	}

	public IMap<String, ModelData> getOutputMap() {
		return hz.getMap("OutputMap");
	}
	
	/**
	 * The same map putModel writes to, holding PModelContainerWapper values.
	 */
	public IMap<String,PModelContainerWapper> getContainerMap() {
		return getHz().getMap(PModelContainer.class.getSimpleName());
	}

	/**
	 * Entries in the shared "Log" map use the key plus "_BuildInfo", and put replaces earlier
	 * info; getAllBuildInfo returns that map itself.
	 */
	public void logBuildInfo(String buildInfo, String key) {
		getHz().getMap("Log").put(key+"_BuildInfo", buildInfo);	
	}
	
	
	public String getBuildInfo(String key) {
		return (String) getHz().getMap("Log").get(key+"_BuildInfo");	
	}
	
	public Map<Object,Object> getAllBuildInfo() {
		return  getHz().getMap("Log");
	}

	/**
	 * For each of the three message types, in parallel, deletes the target entry, reads the source
	 * entry's raw bytes with GetEntryProcess and submits PutEntryProcess to the target key. The
	 * put is not awaited, so the copy may still be running when the method returns; pmu messages
	 * are not copied.
	 */
	public void copyModel(String fromKey,String toKey) {
		ImdgLogger.info("fromKey :"+fromKey+", toKey:"+toKey);
		Arrays.asList(GridModelResponse.class,ModelMeasResponse.class,RtnetCaseResponse.class).parallelStream().forEach(clz->{
			try {
				getMap(clz).delete(toKey);
	            byte[] byteArray = (byte[]) getMap(clz).submitToKey(fromKey, new GetEntryProcess()).get();
	            ImdgLogger.info("byte length:"+byteArray.length);
	            getMap(clz).submitToKey(toKey, new PutEntryProcess(MessageWarpper.getCClassName(clz),byteArray));
	        } catch (InterruptedException | ExecutionException e) {
	            e.printStackTrace();
	        }
		});
	}
}
