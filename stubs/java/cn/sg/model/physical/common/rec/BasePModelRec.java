package cn.sg.model.physical.common.rec;

/**
 * Stand-in for the physical model library's record base class.
 */
public class BasePModelRec {
}
