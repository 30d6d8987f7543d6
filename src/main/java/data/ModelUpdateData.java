/*
 * Carries one device update between members, writing and reading its four fields itself through
 * writeData and readData; the tests hand lists of these to PlatfromClient.updateModel and
 * updateModelObject.
 */
package data;

import app.model.data.BaseData;

import com.kedong.platform.imdg.nio.ObjectDataInput;
import com.kedong.platform.imdg.nio.ObjectDataOutput;
import com.kedong.platform.imdg.nio.serialization.DataSerializable;

import java.io.IOException;

/**
 * One measured value of a device: the device id (id1 + id2 of the device), the attribute's name,
 * its value and its status.
 */
public class ModelUpdateData extends BaseData implements DataSerializable {
    private static final long serialVersionUID = -3571936628045129413L;

    long deviceId;

    String attributeName;

    float value;

    int status;

    /**
     * readData fills an instance made by this constructor, so it has to stay when other
     * constructors are added.
     */
    public ModelUpdateData() {
    }

    public ModelUpdateData(long deviceId, String attributeName, float value, int status) {
        this.deviceId = deviceId;
        this.attributeName = attributeName;
        this.value = value;
        this.status = status;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public float getValue() {
        return value;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        // Fields are read in the order writeData writes them: long, UTF string, float, int.
        // Changing one side alone misreads every later field.
        deviceId = in.readLong();
        attributeName = in.readUTF();
        value = in.readFloat();
        status = in.readInt();
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        out.writeLong(deviceId);
        out.writeUTF(attributeName);
        out.writeFloat(value);
        out.writeInt(status);
    }
}
