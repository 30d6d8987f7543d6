/*
 * Starts the model updater and feeds it from the message bus. It initializes the bus with the
 * configuration's context, application and process names. It then subscribes one thread per
 * channel argument and passes YX and YC messages to the queue of RtuUpdateHelper.
 */
package app.model.update.jni;

import app.model.update.MessageJniConfiguration;
import app.model.update.RtuUpdateHelper;

import cn.sg.common.ImdgLogger;
import cn.vellavo.adapter.bus.Message;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class RecvRtu {
    /**
     * Each argument is a channel number. Every channel is subscribed and then served by a receive
     * loop of its own thread, with a Message of its own, that never returns.
     */
    public static void main(String[] args) throws InterruptedException, FileNotFoundException, UnsupportedEncodingException {

        MessageJniConfiguration config = new MessageJniConfiguration("pdr", "public", "JNI_recv_pdr",
                Arrays.asList("pdrscadaHZ_PModel"));

        RtuUpdateHelper helper = new RtuUpdateHelper("127.0.0.1");
        helper.setKeyList(config.getKeyList());
        // The worker starts before the bus is set up, so it can load device id sets while the
        // receive threads start.
        helper.start();

        int ret = MessageJNI.messageInit(config.getCtxt(), config.getApp(), config.getProc());
        if (ret < 0) {
            ImdgLogger.info("messageInit failed! ret=" + ret);
            // System.exit ends the whole JVM, including the helper's worker. The status is 0 even
            // on this failure.
            System.exit(0);
        }

        Arrays.asList(args).forEach(channel -> new Thread(() -> {
            // A channel argument that is not a number throws NumberFormatException on that thread
            // only, so the other channels keep running.
            short channelNumber = new Short(channel);
            Message msg = new Message();
            //订阅消息
            int retR = MessageJNI.messageSubscribe(channelNumber, config.getCtxt());
            if (retR < 0) {
                ImdgLogger.info("messageSubscribe failed! ret=" + retR);
                System.exit(0);
            }

            while (true) {
                // Each receive fills the same Message object. A failed receive is logged and
                // retried at once.
                retR = MessageJNI.messageReceive(msg);
                if (retR < 0) {
                    ImdgLogger.info("recv failed! ret=" + retR);
                    continue;
                }

                // Event 1041 carries YX packets and event 1040 carries YC packets. Any other event
                // is logged and skipped.
                if (msg.event == 1041) {
                    helper.updateModelYx(msg);
                } else if (msg.event == 1040) {
                    helper.updateModelYc(msg);
                } else {
                    ImdgLogger.info("[Failure] message parsing failure, failed event number :" + msg.event);
                }

            }
        }).start());


    }
}
