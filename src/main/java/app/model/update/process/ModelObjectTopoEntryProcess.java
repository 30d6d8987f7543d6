package app.model.update.process;

import app.model.preset.PreSetValueGenerator;

import client.PlatfromClient;

import cn.sg.model.physical.PModelContainerWapper;

import com.kedong.platform.imdg.map.EntryBackupProcessor;
import com.kedong.platform.imdg.map.EntryProcessor;

import java.util.Map;

/**
 * Returns the topology colours of the stored container as a PointValueList, or null when the
 * entry is empty. It runs on the member, so it loads the preset configuration there first.
 */
public class ModelObjectTopoEntryProcess implements EntryProcessor<String, PModelContainerWapper> {
    private static final long serialVersionUID = -1893712250648035263L;

    @Override
    public EntryBackupProcessor<String, PModelContainerWapper> getBackupProcessor() {
        return null;
    }

    @Override
    public Object process(Map.Entry<String, PModelContainerWapper> entry) {
        PModelContainerWapper wrapper = entry.getValue();

        if (wrapper != null) {
            PlatfromClient.readConf();
            return PreSetValueGenerator.mapTopoColor(wrapper.getContainer()).build();
        }
        return null;
    }
}
