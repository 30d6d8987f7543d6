/*
 * A message header held as public short and char fields; copy assigns all ten fields from one
 * header to another, overwriting the target's values, and keeps no link between the two.
 */
package cn.vellavo.adapter.bus;

public class MessageHeader
{
    public  short len;
    public  short serv;
    public  short seq;
    public  short event;
    public  char domain;
    public  char ctxt;
    public  short  stid;
    public  short dtid;
    public  char ver_coding;
    public  char remain;

    public static void copy(MessageHeader from, MessageHeader to){
        to.len = from.len;
        to.serv = from.serv;
        to.seq = from.seq;
        to.event = from.event;
        to.domain = from.domain;
        to.ctxt = from.ctxt;
        to.stid = from.stid;
        to.dtid = from.dtid;
        to.ver_coding = from.ver_coding;
        to.remain = from.remain;
    }
}
