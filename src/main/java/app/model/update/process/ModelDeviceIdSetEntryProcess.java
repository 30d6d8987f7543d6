/*
 * Reads a cluster map entry without changing it and returns the set of device IDs it holds, the
 * union of the keys of the wrapper's device model map and its eq-load model map. A missing value
 * or a wrapper with no builder yields an empty set, and the set's size is logged with the entry
 * key.
 */
package app.model.update.process;

import cn.sg.common.ImdgLogger;

import com.google.protobuf.Message;
import com.kedong.platform.imdg.map.EntryBackupProcessor;
import com.kedong.platform.imdg.map.EntryProcessor;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import warpper.MessageWarpper;

/**
 * model的一个业务
 *
 */
public class ModelDeviceIdSetEntryProcess implements EntryProcessor<String, MessageWarpper> {
    private static final long serialVersionUID = 6789430176637500876L;

    @Override
    public EntryBackupProcessor<String, MessageWarpper> getBackupProcessor() {
        // No backup processor is given because process never writes the entry.
        return null;
    }

    @Override
    public Object process(Map.Entry<String, MessageWarpper> entry) {

        // 获取到集群中的数据
        MessageWarpper wrapper = entry.getValue();

        if (wrapper != null) {

            Message.Builder builder = wrapper.getBuilder();

            Set<Long> localSet = new HashSet<>();

            if (builder != null) {

                localSet.addAll(wrapper.getDeviceModelMap().keySet());

                localSet.addAll(wrapper.getEqLoadModelMap().keySet());
            }

            ImdgLogger.info("modelKey :" + entry.getKey() + ", device size : " + localSet.size());

            return localSet;

        } else {
            return new HashSet<>();

        }
    }
}
