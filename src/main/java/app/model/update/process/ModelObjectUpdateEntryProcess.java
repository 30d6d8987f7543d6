/*
 * Applies a list of measurement updates to the physical model container stored in a cluster map
 * entry, on the owner and, through the same object, on each backup. The update list travels with
 * the processor through writeData and readData, which write a count followed by each item and read
 * them back in the same order. For each update, updateContainer looks up the device by ID and sets
 * the named measurement's integer value, skipping updates whose device is not in the container.
 */
package app.model.update.process;

import cn.sg.model.physical.PModelContainer;
import cn.sg.model.physical.PModelContainerWapper;
import cn.sg.model.physical.common.BasePModelObject;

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

/**
 * model的一个业务
 *
 */
public class ModelObjectUpdateEntryProcess
        implements EntryProcessor<String, PModelContainerWapper>, EntryBackupProcessor<String, PModelContainerWapper>, DataSerializable {
    private static final long serialVersionUID = 5281077126420394741L;

    /**
     * Updates to apply, set by the constructor or filled by readData; process and writeData need
     * it non-null.
     */
    List<ModelUpdateData> dataList;

    /**
     * Leaves dataList null until readData fills it.
     */
    public ModelObjectUpdateEntryProcess() {

    }

    public ModelObjectUpdateEntryProcess(List<ModelUpdateData> dataList) {
        this.dataList = dataList;
    }

    @Override
    public EntryBackupProcessor<String, PModelContainerWapper> getBackupProcessor() {
        // The backups apply the same updates.
        return this;
    }

    @Override
    public void processBackup(Map.Entry<String, PModelContainerWapper> entry) {
        // The backup copy runs the same updates on its own entry.
        process(entry);
    }

    @Override
    public Object process(Map.Entry<String, PModelContainerWapper> entry) {

        // 获取到集群中的数据
        PModelContainerWapper wrapper = entry.getValue();

        if (wrapper != null) {

            PModelContainer container = wrapper.getContainer();


            updateContainer(dataList, container);

            // Writes the mutated wrapper back so the map keeps the changed container.
            entry.setValue(wrapper);

        }

        return null;
    }

    public static void updateContainer(List<ModelUpdateData> dataList, PModelContainer container) {
        dataList.forEach(data -> {
            BasePModelObject<?, ?> obj = container.getDevice(data.getDeviceId());


            if (obj != null) {

                // The update's value is narrowed to int by the cast before it is stored.
                obj.getMeas(data.getAttributeName())
                        .setIntValue((int) data.getValue());
            }
        });
    }


    @Override
    public void readData(ObjectDataInput in) throws IOException {
        int size = in.readInt();

        // A fresh list replaces any earlier one, sized by the count that writeData put first.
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
                // The forEach lambda cannot throw the checked IOException, so it is wrapped and
                // rethrown unchecked.
                throw new UncheckedIOException(e);
            }
        });
    }
}
