/*
 * Entry processor that reads a wrapped grid-model response and maps a device id of the form "a:b"
 * to the matching load model's id, formatted "id1:id2". Any mismatch returns an empty string: no
 * wrapper, a builder of another type, an id not in two parts, or no load under the key. Only
 * dev_id travels with the processor, through readData and writeData.
 */
package app.model.preset.process;

import com.google.protobuf.Message;
import com.kedong.platform.imdg.map.EntryBackupProcessor;
import com.kedong.platform.imdg.map.EntryProcessor;
import com.kedong.platform.imdg.nio.ObjectDataInput;
import com.kedong.platform.imdg.nio.ObjectDataOutput;
import com.kedong.platform.imdg.nio.serialization.DataSerializable;

import java.io.IOException;
import java.util.Map;

import message.ServiceGridModel;

import warpper.MessageWarpper;

public class GetEqloadIdEntryProcess implements EntryProcessor<String, MessageWarpper>, DataSerializable {

    String dev_id;

    public GetEqloadIdEntryProcess() {
    }

    public GetEqloadIdEntryProcess(String dev_id) {
        this.dev_id = dev_id;
    }

    @Override
    public EntryBackupProcessor<String, MessageWarpper> getBackupProcessor() {
        // No backup processor; process only reads the entry.
        return null;
    }

    @Override
    public Object process(Map.Entry<String, MessageWarpper> entry) {

        MessageWarpper wrapper = entry.getValue();
        if (wrapper != null) {

            Message.Builder response = wrapper.getBuilder();
            if (response instanceof ServiceGridModel.GridModelResponse.Builder) {

                // For example, "12:34" gives two parts and key 46, while "12" or "1:2:3" falls
                // through. Non-numeric parts make Long.valueOf throw NumberFormatException.
                String[] devIdArray = dev_id.split(":");

                if (devIdArray.length == 2) {

                    // load model map is keyed by the sum of both id parts
                    long id = Long.valueOf(devIdArray[0]) + Long.valueOf(devIdArray[1]);
                    Message.Builder base = wrapper.getEqLoadModelMap().get(id);
                    if (base != null) {
                        // The cast expects every value in the load model map to be a GridModelLoad
                        // builder.
                        ServiceGridModel.GridModelLoad.Builder load = (ServiceGridModel.GridModelLoad.Builder) base;
                        // For example, a load with id1 5 and id2 7 returns "5:7".
                        return new StringBuilder(String.valueOf(load.getId().getId1())).append(":")
                                .append(load.getId().getId2()).toString();
                    }
                }
            }
        }

        return "";
    }

    /**
     * Must read exactly what writeData writes, a single UTF string.
     */
    public void readData(ObjectDataInput in) throws IOException {
        dev_id = in.readUTF();
    }

    public void writeData(ObjectDataOutput out) throws IOException {
        out.writeUTF(dev_id);
    }

}
