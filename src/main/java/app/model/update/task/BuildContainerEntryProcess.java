/*
 * Builds a physical model container for the key of a cluster map entry and stores it as the
 * entry's value. process fetches the grid model and its measurements by that key through a client
 * bound to the injected instance, so setKDMDGInstance must run first; if either is missing, the
 * entry is left unchanged. Otherwise an adapter maps the model, then the measurements, into a new
 * container. The built wrapper is kept in a serialized field, and the backup processor just stores
 * it, so backups do not fetch or build again.
 */
package app.model.update.task;

import client.PlatfromClient;

import cn.sg.common.ImdgLogger;
import cn.sg.model.PModelProtoBufAdapter;
import cn.sg.model.physical.PModelContainer;
import cn.sg.model.physical.PModelContainerWapper;
import cn.sg.model.physical.PhysicalModelFactory;

import com.kedong.platform.imdg.core.KDMDGInstance;
import com.kedong.platform.imdg.core.KDMDGInstanceAware;
import com.kedong.platform.imdg.map.EntryBackupProcessor;
import com.kedong.platform.imdg.map.EntryProcessor;

import java.io.Serializable;
import java.util.Map;

import message.ServiceGridModel;
import message.ServiceModelMeas;

/**
 * 构造模型
 *
 */
public class BuildContainerEntryProcess
        implements EntryProcessor<String, PModelContainerWapper>, EntryBackupProcessor<String, PModelContainerWapper>,
        KDMDGInstanceAware, Serializable {
    private static final long serialVersionUID = 1423859249777675285L;
    /**
     * Transient, so it is not serialized with the processor and has to be set through
     * setKDMDGInstance where process runs.
     */
    private transient KDMDGInstance hz;

    /**
     * The container that process built, which the backups take as it is.
     */
    private PModelContainerWapper built;

    @Override
    public void setKDMDGInstance(KDMDGInstance hz) {
        this.hz = hz;
    }

    @Override
    public Object process(Map.Entry<String, PModelContainerWapper> entry) {

        ImdgLogger.info("ContainerBuildTask  running : " + entry.getKey());

        long time = System.currentTimeMillis();

        // Elapsed build time is measured from here and logged only when a container is built.
        PlatfromClient client = new PlatfromClient(hz);

        ServiceGridModel.GridModelResponse model = (ServiceGridModel.GridModelResponse)
                client.getProtoBuf(entry.getKey(), ServiceGridModel.GridModelResponse.class);

        ServiceModelMeas.ModelMeasResponse rtu = (ServiceModelMeas.ModelMeasResponse)
                client.getProtoBuf(entry.getKey(), ServiceModelMeas.ModelMeasResponse.class);


        if (model == null || rtu == null) {
            ImdgLogger.info("model is not exit : " + entry.getKey());
        } else {
            // 构造模型
            PModelContainer container = PhysicalModelFactory.eINSTANCE.createPModelContainer();

            PModelProtoBufAdapter adapter = new PModelProtoBufAdapter(container);

            adapter.mapData(model.toBuilder());
            adapter.mapRTUData(rtu.toBuilder());

            // to replace
            built = new PModelContainerWapper(container);
            entry.setValue(built);

            ImdgLogger.info("ContainerBuildTask ended(ms) : " + (System.currentTimeMillis() - time));
        }

        return null;
    }

    @Override
    public EntryBackupProcessor<String, PModelContainerWapper> getBackupProcessor() {
        // Nothing was built when the model or the measurements were missing.
        return built == null ? null : this;
    }

    @Override
    public void processBackup(Map.Entry<String, PModelContainerWapper> entry) {
        // Stores the owner's built wrapper directly instead of rebuilding it from the platform.
        entry.setValue(built);
    }
}
