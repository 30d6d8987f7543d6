/*
 * Converts YX event and YC measurement packets, parsed with protobuf, into ModelUpdateData lists
 * and puts those lists on a blocking queue. A worker thread drains the queue into a batch. Once
 * more than a second has passed since the last flush, it applies the batch to each model in
 * keyList, keeping only the events whose device id is in that model's cached device id set. The
 * client reports changes back; these are written to the local model object, cached per model, and
 * published on the topic named by the model key. Map listeners reload a model's device id set when
 * the model is added or updated, then replay its cached changes into it. keyList must be set
 * before start().
 */
package app.model.update;

import app.model.update.process.ModelDeviceIdSetEntryProcess;

import client.PlatfromClient;

import cn.sg.common.ImdgLogger;
import cn.vellavo.adapter.bus.Message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.kedong.platform.imdg.core.EntryEvent;
import com.kedong.platform.imdg.map.listener.EntryAddedListener;
import com.kedong.platform.imdg.map.listener.EntryUpdatedListener;

import data.ModelUpdateData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import message.ScadaEvent;
import message.ServiceGridModel;
import message.YcTrans;

import warpper.MessageWarpper;

public class RtuUpdateHelper {

    PlatfromClient client;
    List<String> keyList;

    public RtuUpdateHelper(String... addresses) {
        this.client = new PlatfromClient(addresses);
    }

    public RtuUpdateHelper(PlatfromClient client) {
        this.client = client;
    }

    public PlatfromClient getClient() {
        return client;
    }

    public void setClient(PlatfromClient client) {
        this.client = client;
    }

    public List<String> getKeyList() {
        return keyList;
    }

    public void setKeyList(List<String> keyList) {
        this.keyList = keyList;
    }

    /**
     * Runs on map listener callbacks. Events for keys outside keyList are ignored.
     */
    private void updateDeviceIdSet(EntryEvent<String, MessageWarpper> event) {

        if (keyList.contains(event.getKey())) {
            updateDeviceIdSet(event.getKey());

            // After the device ids are reloaded, the cached YX changes for this model are applied
            // again so the new model entry carries them. The cache is then emptied.
            List<ModelUpdateData> yxCacheList = yxCacheDataListMap.get(event.getKey());

            if (yxCacheList != null) {
                // The worker adds to this list under the same lock.
                synchronized (yxCacheList) {
                    client.updateModel(event.getKey(), yxCacheList);
                    yxCacheList.clear();
                }
            }

        }
    }

    /**
     *  实时更新模型的线程
     */
    Thread thread = new Thread() {

        // Batch built up across several takes. Only this worker thread touches it.
        ArrayList<ModelUpdateData> eventList = new ArrayList<>();

        public void run() {
            // The device id sets for every key are loaded synchronously first, so updateModel
            // finds a set for each key in keyList. The listeners are registered only after that.
            ImdgLogger.info("rtu helper running!");

            //获取此时的模型列表
            keyList.forEach(key -> updateDeviceIdSet(key));

            //监听模型的变化  有新模型加入
            client.getMap(ServiceGridModel.GridModelResponse.class).addEntryListener(new EntryAddedListener<String, MessageWarpper>() {
                @Override
                public void entryAdded(EntryEvent<String, MessageWarpper> event) {
                    updateDeviceIdSet(event);
                }
            }, false);

            //监听模型的变化  旧模型更新
            client.getMap(ServiceGridModel.GridModelResponse.class).addEntryListener(new EntryUpdatedListener<String, MessageWarpper>() {
                @Override
                public void entryUpdated(EntryEvent<String, MessageWarpper> event) {
                    updateDeviceIdSet(event);
                }
            }, false);

            // Starting at 0 makes the first list taken flush at once, because the current time is
            // far more than 1000 ms past 0.
            long time = 0;
            while (!stopped) {

                try {
                    // Blocks until a producer adds a list. An interrupt from stop() leaves run()
                    // here.
                    eventList.addAll(getEventListQueue().take());
                } catch (InterruptedException e) {
                    // stop() ends the worker
                    return;
                }

                // A flush happens only when a list arrives. With a flush at t=5000, lists taken at
                // 5400 and 5900 stay in the batch and go out together with a list taken at 6100.
                // Lists taken after the last flush wait until another list arrives.
                if (System.currentTimeMillis() - time > 1000) {
                    time = System.currentTimeMillis();
                    updateModel(eventList);
                    eventList.clear();
                }
            }


        }
    };

    /**
     *  打印队列中事件的线程
     */
    Thread prtintThread = new Thread() {


        public void run() {
            ImdgLogger.info("rtu helper running!");

            // Takes from the same queue as the worker, so with both threads running each list
            // reaches only one of them. An interrupt is printed and the loop goes on.
            while (true) {

                try {
                    List<ModelUpdateData>  eventList = getEventListQueue().take();
                    eventList.forEach(event -> System.out.println(event));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    };

    /**
     * A Thread can be started only once, so a second call here, or to start(), throws
     * IllegalThreadStateException.
     */
    public void startPrint(){
        prtintThread.start();
    }

    public void start() {
        thread.start();
    }

    // Set by stop(), so the worker ends even where a call it makes has taken the interrupt.
    volatile boolean stopped;

    public void stop() {
        // The flag is set before the interrupt so that the loop check sees it once take() returns
        // or throws.
        stopped = true;
        thread.interrupt();
    }


    /**
     * Per-model YX change lists. cacheYxDataList fills them and the listener replay drains them.
     * Each list is guarded by synchronizing on the list itself.
     */
    Map<String, List<ModelUpdateData>> yxCacheDataListMap = new ConcurrentHashMap<>();

    public void updateModel(List<ModelUpdateData> eventList) {
        // Models are handled in parallel on the common pool. forEach returns only when every model
        // is done, so the worker clears eventList only after all models have read it.
        keyList.parallelStream().forEach(modelKey -> {

            // run() stores a set for each key before the loop, and a failed load stores an empty
            // set, so a key present at start has a set here.
            Set<Object> deviceIdSet = getDeviceIdSet(modelKey);
            //过滤出 那些存在与本次模型中的deviceId 并组成新的列表
            List<ModelUpdateData> dataList = eventList.stream().filter(event -> deviceIdSet.contains(event.getDeviceId())).collect(Collectors.toList());
            if (dataList.size() > 0) {
                ImdgLogger.info("old szie :" + eventList.size() + "," + "new szie :" + dataList.size());
                //更新模型 并生成 遥信变位信息
                List<ModelUpdateData> changeYXDataList = (List<ModelUpdateData>) client.updateModel(modelKey, dataList);
                if (changeYXDataList.size() > 0) {
                    //第一步 将变位的遥信 更新到本地的 模型实体中
                    client.updateModelObject(modelKey, changeYXDataList);
                    //第二步 将遥信变位数据，放入缓存列表（不够10000这个值的情况下 遭如缓存列表，超过10000这个值的情况，则清空缓存列表）
                    cacheYxDataList(modelKey, changeYXDataList);
                    //第三步 将 变为后的遥信信息 发送到 topic中
                    publishYxDataList(modelKey, changeYXDataList);
                }
            }

        });


    }

    private void publishYxDataList(String modelKey, List<ModelUpdateData> changeYXDataList) {
        // Each model key is also the name of the topic that its changes are published to.
        client.getHz().getTopic(modelKey).publish(changeYXDataList);
    }

    Map<String, List<ModelUpdateData>> yxDataListMap = new ConcurrentHashMap<>();

    Map<String, Long> lastTimeMap = new ConcurrentHashMap<>();

    private void cacheYxDataList(String modelKey, List<ModelUpdateData> changeYXDataList) {
        // putIfAbsent followed by get lets the parallel model tasks and the listener share one
        // list per key in the concurrent map.
        yxCacheDataListMap.putIfAbsent(modelKey, new ArrayList<>());
        List<ModelUpdateData> yxDataList = yxCacheDataListMap.get(modelKey);
        if (yxDataList != null) {
            synchronized (yxDataList) {
                yxDataList.addAll(changeYXDataList);
                ImdgLogger.info("yx cache size:" + yxDataList.size());
                // The cap counts events. A list holding 9,990 entries that receives 20 more
                // reaches 10,010 and is emptied entirely, which drops every cached change for that
                // model.
                if (yxDataList.size() > 10000) {
                    System.err.println("[ERRO] : yx cache list over load!!!!!!");
                    yxDataList.clear();
                }
            }
        }
    }

    public void updateModelYx(Message msg) {
        updateModelYx(msg.Msg_buf);
    }

    /**
     * Producer side for YX packets. It is called from the receive threads, so several calls can
     * add to the queue at the same time.
     */
    public void updateModelYx(byte[] buf) {

        List<ModelUpdateData> eventList = getYxModelUpdateDataList(buf);

        getEventListQueue().add(eventList);
        // The size counts queued lists, not events. Past 10000 lists the whole queue is cleared,
        // which drops every pending list for all models.
        if (getEventListQueue().size() > 10000) {
            ImdgLogger.info("[erro , overload !, cache queue size]: " + getEventListQueue().size());
            getEventListQueue().clear();
        }

    }

    /**
     * A parse failure is logged and yields an empty list, which callers still enqueue. Events
     * whose keyId1 is 418 are left out.
     */
    public List<ModelUpdateData> getYxModelUpdateDataList(byte[] buf){

        try {
            ScadaEvent.TransEventPkgProto eventPackage = ScadaEvent.TransEventPkgProto.parseFrom(buf);

            List<ModelUpdateData> eventList = eventPackage.getEventInfoList().stream().
                    filter( event -> event.getKeyId1() != 418).map(event -> {

                // Uses the same id split as PmuUpdateHelper. For example, keyId2 = 2000035 gives
                // column 35, id2 2000000, and id = keyId1 + 2000000.
                int column_id = (int)(event.getKeyId2() % 10000);
                long id2 =  event.getKeyId2() - column_id ;
                long id = event.getKeyId1()  + id2;

                String attributteName = getAttributeName(event.getKeyId1(), column_id);
                System.out.println(attributteName);
                return new ModelUpdateData(id, attributteName, event.getValue(), event.getStatus());

            }).collect(Collectors.toList());
            return eventList;
        } catch (InvalidProtocolBufferException e) {
            System.err.println("[YX]TransEventPkgProto.parseFrom filed!!!!!");
        }
        return new ArrayList<>();
    }

    /**
     * Applies the same parsing, the same 418 exclusion on the first key id and the same id split
     * to YC measurement packets.
     */
    public List<ModelUpdateData> getYcModelUpdateDataList(byte[] buf){
        try {
            YcTrans.RealDataPkg realDataPkg = YcTrans.RealDataPkg.parseFrom(buf);
            List<ModelUpdateData> eventList = realDataPkg.getMesList().stream().
                    filter( event -> event.getKeyidFirstLong() != 418).map(event -> {

                int column_id = (int)(event.getKeyidSecondLong() % 10000);
                long id2 =  event.getKeyidSecondLong() - column_id ;
                long id = event.getKeyidFirstLong()  + id2;

                String attributteName = getAttributeName(event.getKeyidFirstLong(),column_id);
                return new ModelUpdateData(id, attributteName, event.getValue(), event.getStatus());

            }).collect(Collectors.toList());
            return eventList;
        } catch (InvalidProtocolBufferException e) {
            System.err.println("[YC]TransEventPkgProto.parseFrom filed!!!!!");
        }
        return new ArrayList<>();
    }

    public void updateModelYc(Message msg) {
        updateModelYc(msg.Msg_buf);
    }

    /**
     * Unlike the YX path, this path only logs once the queue passes 7000 lists; nothing is
     * dropped.
     */
    public void updateModelYc(byte[] buf) {

        List<ModelUpdateData> eventList = getYcModelUpdateDataList(buf);
        getEventListQueue().add(eventList);
        if (getEventListQueue().size() > 7000) {
            ImdgLogger.info("[overload !, queue size]: " + getEventListQueue().size());
        }

    }

    public String getAttributeName(long id1, int columnId) {
        return PlatfromClient.getAttributeName(id1,columnId);
    }

    Map<String, Set<Object>> deviceIdSetMap = new ConcurrentHashMap<>();

    /**
     * Returns null for a key that was never loaded.
     */
    public Set<Object> getDeviceIdSet(String modelKey) {
        return deviceIdSetMap.get(modelKey);
    }

    /**
     *  从模型中取出设备ID集合并缓存（同步等待结果）
     */
    public void updateDeviceIdSet(String modelKey) {
        try {
            // submitToKey runs the entry processor against the stored model. get() blocks the
            // calling thread, which is either the worker at start or a listener callback, until
            // the device id set comes back.
            Set<Object> localSet = (Set<Object>) client.getMap(ServiceGridModel.GridModelResponse.class).submitToKey(modelKey, new ModelDeviceIdSetEntryProcess()).get();
            deviceIdSetMap.put(modelKey, localSet);
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            // Until a load succeeds, no event is applied to this model.
            deviceIdSetMap.putIfAbsent(modelKey, new HashSet<>());
        }

    }

    /**
     * The queue is unbounded, so add() never blocks producers. Producers and consumers call the
     * getter on each use, so a queue set later is used from the next call on. A take() that is
     * already waiting stays on the old queue.
     */
    private BlockingQueue<List<ModelUpdateData>> eventListQueue = new LinkedBlockingQueue<>();

    public BlockingQueue<List<ModelUpdateData>> getEventListQueue() {
        return eventListQueue;
    }

    public void setEventListQueue(BlockingQueue<List<ModelUpdateData>> eventListQueue) {
        this.eventListQueue = eventListQueue;
    }
    

}
