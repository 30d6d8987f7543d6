/*
 * Applies measurement updates to the protobuf builders held in a cluster map entry's wrapper and
 * returns the updates that changed an integer value. updateMes walks the list in parallel; for
 * each update it runs compute on the device model map, which edits that device's RTMeas builder in
 * place, then edits the eq-load builder with the same device ID when its first ID part is 418.
 * mapData matches attribute slots by name, with "pac" and "qac" also matching "p" and "q". The
 * same processor serves backups, and the list is serialized as a count followed by each item.
 */
package app.model.update.process;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.kedong.platform.imdg.map.EntryBackupProcessor;
import com.kedong.platform.imdg.map.EntryProcessor;
import com.kedong.platform.imdg.nio.ObjectDataInput;
import com.kedong.platform.imdg.nio.ObjectDataOutput;
import com.kedong.platform.imdg.nio.serialization.DataSerializable;

import data.ModelUpdateData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import message.ServiceModelMeas;

import warpper.MessageWarpper;

/**
 * model的一个业务
 *
 */
public class ModelUpdateEntryProcess
        implements EntryProcessor<String, MessageWarpper>, EntryBackupProcessor<String, MessageWarpper>, DataSerializable {
    private static final long serialVersionUID = 2475256447825014687L;

    List<ModelUpdateData> dataList;

    public ModelUpdateEntryProcess() {

    }

    public ModelUpdateEntryProcess(List<ModelUpdateData> dataList) {
        this.dataList = dataList;
    }

    @Override
    public EntryBackupProcessor<String, MessageWarpper> getBackupProcessor() {
        // The backups apply the same updates.
        return this;
    }

    @Override
    public void processBackup(Map.Entry<String, MessageWarpper> entry) {
        process(entry);
    }

    @Override
    public Object process(Map.Entry<String, MessageWarpper> entry) {

        // 获取到集群中的数据
        MessageWarpper wrapper = entry.getValue();

        if (wrapper != null) {
            // Holds only integer-valued updates that differed from the stored value; a missing
            // value returns an empty list.
            List<ModelUpdateData> changeYXList = updateMes(wrapper, dataList);

            // Writes the wrapper back so the map keeps the edited builders.
            entry.setValue(wrapper);

            return changeYXList;
        } else {
            return new ArrayList<>();
        }
    }

    public static List<ModelUpdateData> updateMes(MessageWarpper wrapper, List<ModelUpdateData> dataList) {
        Map<Long, Message.Builder> map = wrapper.getDeviceModelMap();

        Map<Long, Message.Builder> eqloadMap = wrapper.getEqLoadModelMap();

        // A thread-safe list, since the parallel stream appends to it from several threads.
        List<ModelUpdateData> changeYXList = new CopyOnWriteArrayList<>();


        // 并发处理
        dataList.parallelStream().forEach(data -> {

            // The remapping edits builders in place and returns the same builder, so the map's
            // keys never change: a device absent from the map stays absent, because compute adds
            // no mapping for a null result.
            BiFunction<? super Long, ? super Message.Builder, ? extends Message.Builder>
                    remapping = (key, meas) -> {
                if (meas != null) {
                    mapData(data, (ServiceModelMeas.RTMeas.Builder) meas, changeYXList);
                }

                // The eq-load builder is updated even when the device has no entry in the device
                // model map.
                Message.Builder base = eqloadMap.get(data.getDeviceId());

                if (base != null) {
                    ServiceModelMeas.RTMeas.Builder eqLoadMeas = (ServiceModelMeas.RTMeas.Builder) base;

                    if (eqLoadMeas != null && eqLoadMeas.getId().getId1() == 418L) {
                        mapData(data, eqLoadMeas, changeYXList);

                    }
                }

                return meas;
            };

            map.compute(data.getDeviceId(), remapping);
        });

        // Copies the collected updates into a plain list for the caller.
        return changeYXList.stream().collect(Collectors.toList());
    }

    /**
     * Every attribute slot whose name matches gets the update's status; integer slots (value type
     * 0) take the value cast to int and record the update only if it differed, e.g. stored 1 and
     * incoming 0 sets 0 and records it, while incoming 1 records nothing. Other slots take the
     * value as a float.
     */
    private static void mapData(ModelUpdateData data, ServiceModelMeas.RTMeas.Builder meas,
                                List<ModelUpdateData> changeYXList) {
        String name = data.getAttributeName();

        if (name != null) {

            // 遍历属性
            int size = meas.getAttributeNameCount();

            // The name is turned into bytes with the platform default charset, and ByteString
            // equality compares those bytes.
            ByteString byteStringName = ByteString.copyFrom(name.getBytes());

            for (int i = 0; i < size; i++) {

                // 判断更新的值
                if (meas.getAttributeName(i).equals(byteStringName)
                        ||
                        attributeEquals(meas.getAttributeName(i), byteStringName)) {

                    ServiceModelMeas.RTMeasValue.Builder value = meas.getValueBuilder(i);

                    value.setStatus(data.getStatus());

                    if (value.getValueType() == 0) { // 整型更新

                        // 判断是否发生了变化
                        if ((int) data.getValue() != value.getIntValue()) {
                            value.setIntValue((int) data.getValue());
                            changeYXList.add(data);
                        }

                    } else {

                        /**
                         * 数据的反向
                         */
                        if (value.getIntValue() == -1) {
                            // A float slot whose int field holds -1 stores the negated value, so
                            // an update of 5 is stored as -5.
                            value.setFloatValue(-data.getValue());
                        } else {
                            value.setFloatValue(data.getValue());
                        }
                    }
                }
            }
        }
    }

    static final ByteString pac = ByteString.copyFrom("pac".getBytes());
    static final ByteString qac = ByteString.copyFrom("qac".getBytes());

    static final ByteString p = ByteString.copyFrom("p".getBytes());
    static final ByteString q = ByteString.copyFrom("q".getBytes());

    /**
     * An update named "pac" matches a stored "p", and "qac" matches "q"; the reverse pairing does
     * not match.
     */
    private static boolean attributeEquals(ByteString attributeName, ByteString byteStringName) {
        if (byteStringName.equals(pac) && attributeName.equals(p)) {
            return true;
        } else if (byteStringName.equals(qac) && attributeName.equals(q)) {
            return true;
        }

        return false;
    }


    @Override
    public void readData(ObjectDataInput in) throws IOException {
        // Reads the count written by writeData, then that many items in order, into a fresh list.
        int size = in.readInt();

        dataList = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            ModelUpdateData data = new ModelUpdateData();
            data.readData(in);


            dataList.add(data);
        }

    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        out.writeInt(dataList.size());

        dataList.forEach(data -> {
            try {
                data.writeData(out);
            } catch (IOException e) {
                // Wrapped because the forEach lambda cannot throw the checked IOException.
                throw new UncheckedIOException(e);
            }
        });
    }
}
