/*
 * Holds the bus context, application and process names that RecvRtu passes to
 * MessageJNI.messageInit, plus the model keys that it hands to RtuUpdateHelper.setKeyList.
 */
package app.model.update;

import java.util.List;

public class MessageJniConfiguration {
    /**
     *  上下文的名称
     */
    String ctxt;
    /**
     *  文件名称
     */
    String app;
    /**
     *  进程命名
     */
    String proc;

    /**
     * Model map keys. RtuUpdateHelper applies updates to, and reacts to listener events for, only
     * the models whose key is in this list.
     */
    List<String> keyList;

    public MessageJniConfiguration() {
    }

    public MessageJniConfiguration(String ctxt, String app, String proc, List<String> keyList) {
        this.ctxt = ctxt;
        this.app = app;
        this.proc = proc;
        // Stores the caller's list reference as it is given, so later changes to that list show up
        // here.
        this.keyList = keyList;
    }

    public String getCtxt() {
        return ctxt;
    }

    public void setCtxt(String ctxt) {
        this.ctxt = ctxt;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getProc() {
        return proc;
    }

    public void setProc(String proc) {
        this.proc = proc;
    }

    public List<String> getKeyList() {
        return keyList;
    }

    public void setKeyList(List<String> keyList) {
        this.keyList = keyList;
    }
}
