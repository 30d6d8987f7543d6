/*
 * Fills in the values of a list of named points from one cached entry, for use as a map-entry
 * processor whose state travels between nodes. The point list is set by the constructor or by
 * readData, is written out by writeData, and is the only state the instance holds. process looks
 * at the kind of builder the entry's wrapper holds and picks one of three passes: model fields,
 * measurements or calculation results. Each pass finds each point's device in the wrapper's maps
 * and overwrites that point's value with text bytes. A point whose device, name or type is not
 * handled keeps the value it arrived with.
 */
package app.model.preset.process;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.kedong.platform.imdg.map.EntryBackupProcessor;
import com.kedong.platform.imdg.map.EntryProcessor;
import com.kedong.platform.imdg.nio.ObjectDataInput;
import com.kedong.platform.imdg.nio.ObjectDataOutput;
import com.kedong.platform.imdg.nio.serialization.DataSerializable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Optional;

import message.ServiceGridModel;
import message.ServiceModelMeas;
import message.ServicePointValue;
import message.ServiceRtnetCase;

import warpper.MessageWarpper;

public class ModelPointValueEntryProcess implements EntryProcessor<String, MessageWarpper>, DataSerializable {

    private static final long serialVersionUID = 5651575269768238613L;
    /**
     * Holds the points being filled. It is null after the no-argument constructor until readData
     * runs, so process must not be called before one of the two has set it. The passes change its
     * nested value builders in place, and each build() returns what has been written so far.
     */
    ServicePointValue.PointValueList.Builder builderList;

    public ModelPointValueEntryProcess() {
    }

    public ModelPointValueEntryProcess(ServicePointValue.PointValueList builderList) {
        // The list is copied into a builder so the passes can change it without touching the
        // caller's message.
        this.builderList = builderList.toBuilder();
    }

    @Override
    public EntryBackupProcessor<String, MessageWarpper> getBackupProcessor() {
        // No backup processor is supplied, so no second processor is handed out for backup copies
        // of the entry.
        return null;
    }

    @Override
    public Object process(Map.Entry<String, MessageWarpper> entry) {
        MessageWarpper warpper = entry.getValue();
        if (warpper != null) {
            // The runtime class of the wrapper's builder decides which mapping pass runs, and at
            // most one pass runs per call.
            Message.Builder r = warpper.getBuilder();
            if (r instanceof ServiceGridModel.GridModelResponse.Builder) {
                mapModelValue(warpper);
            } else if (r instanceof ServiceModelMeas.ModelMeasResponse.Builder) {
                mapPreValue(warpper);
            } else if (r instanceof ServiceRtnetCase.RtnetCaseResponse.Builder) {
                mapResultValue(warpper);
            }
            return builderList.build();
        }
        return builderList.build();
    }

    /**
     * The point names that select a value, kept as byte strings so they can be compared with
     * ByteString.equals directly against each point's raw name bytes. The literals are ASCII, so
     * the default charset gives the same bytes.
     */
    static final ByteString p = ByteString.copyFrom("p".getBytes());
    static final ByteString q = ByteString.copyFrom("q".getBytes());
    static final ByteString point = ByteString.copyFrom("point".getBytes());
    static final ByteString pi = ByteString.copyFrom("pi".getBytes());
    static final ByteString pj = ByteString.copyFrom("pj".getBytes());
    static final ByteString qi = ByteString.copyFrom("qi".getBytes());
    static final ByteString qj = ByteString.copyFrom("qj".getBytes());
    static final ByteString pac = ByteString.copyFrom("pac".getBytes());
    static final ByteString qac = ByteString.copyFrom("qac".getBytes());
    static final ByteString pdc = ByteString.copyFrom("pdc".getBytes());
    static final ByteString v = ByteString.copyFrom("v".getBytes());
    static final ByteString tpcolor = ByteString.copyFrom("tpcolor".getBytes());
    static final ByteString tap = ByteString.copyFrom("tap".getBytes());
    static final ByteString name = ByteString.copyFrom("name".getBytes());
    static final ByteString voltage_type = ByteString.copyFrom("voltage_type".getBytes());

    private void mapResultValue(MessageWarpper warpper) {
        builderList.getValueBuilderList().forEach(v -> {
            // device key: id1 + id2 without its last four decimal digits
            long clo_id = v.getId().getId2() % 10000;
            // Example: with id1 = 1000000 and id2 = 123456789, clo_id is 6789 and the key is
            // 1000000 + 123450000 = 124450000. Java's % keeps the sign, so a negative id2 such as
            // -12345 gives clo_id -2345 and a key of id1 - 10000.
            long id = v.getId().getId1() + v.getId().getId2() - clo_id;
            Message.Builder msg = warpper.getDeviceModelMap().get(id);
            if (msg == null) {
                // The device map is checked first, and the load map is used only when the device
                // map has no entry for the key.
                msg = warpper.getEqLoadModelMap().get(id);
            }
            if (msg != null) {
                // Builds a snapshot of the result so that the instanceof checks below, and those
                // in the getters, test the message types rather than their builders.
                Message r = msg.build();
                if (v.getName().equals(p)) {
                    // getP, getQ, getV and getPoint return 0 for any type they do not list, so
                    // such a device still gets a value written: "0.0" for the float getters and
                    // "0" for getPoint.
                    v.setValue(getByteString(getP(r)));
                } else if (v.getName().equals(q)) {
                    v.setValue(getByteString(getQ(r)));
                } else if (v.getName().equals(tpcolor)) {
                    int tpcolorId = getTpColor(r);
                    // A negative island number is written as 0, so the colour value is never below
                    // zero.
                    if (tpcolorId < 0)
                        tpcolorId = 0;
                    v.setValue(getByteString(tpcolorId));
                } else if (v.getName().equals(ModelPointValueEntryProcess.v)) {
                    v.setValue(getByteString(getV(r)));
                } else if (v.getName().equals(point)) {
                    v.setValue(getByteString(getPoint(r)));
                } else if (v.getName().equals(pi)) {
                    // The pi, pj, qi and qj names are filled only for NasCompensatorSResult. For
                    // any other result type the point is left unchanged.
                    if( r instanceof ServiceRtnetCase.NasCompensatorSResult) {
                        v.setValue(getByteString(((ServiceRtnetCase.NasCompensatorSResult) r).getPi()));
                    }
                } else if (v.getName().equals(pj)) {
                    if( r instanceof ServiceRtnetCase.NasCompensatorSResult) {
                        v.setValue(getByteString(((ServiceRtnetCase.NasCompensatorSResult) r).getPj()));
                    }
                } else if (v.getName().equals(qj)) {
                    if( r instanceof ServiceRtnetCase.NasCompensatorSResult) {
                        v.setValue(getByteString(((ServiceRtnetCase.NasCompensatorSResult) r).getQj()));
                    }
                } else if (v.getName().equals(qi)) {
                    if( r instanceof ServiceRtnetCase.NasCompensatorSResult) {
                        v.setValue(getByteString(((ServiceRtnetCase.NasCompensatorSResult) r).getQi()));
                    }
                } else if (v.getName().equals(pac)) {
                    // For a load result, pac and pdc both take the load's P. For a converter, pac
                    // takes P and pdc takes the DC power. Any other type leaves the point
                    // unchanged.
                    if( r instanceof ServiceRtnetCase.NasConverterResult) {
                        v.setValue(getByteString(((ServiceRtnetCase.NasConverterResult) r).getP()));
                    } else if( r instanceof ServiceRtnetCase.NasLoadResult) {
                        v.setValue(getByteString(((ServiceRtnetCase.NasLoadResult) r).getP()));
                    }
                } else if (v.getName().equals(pdc)) {
                    if( r instanceof ServiceRtnetCase.NasConverterResult) {
                        v.setValue(getByteString(((ServiceRtnetCase.NasConverterResult) r).getDcp()));
                    } else if( r instanceof ServiceRtnetCase.NasLoadResult) {
                        v.setValue(getByteString(((ServiceRtnetCase.NasLoadResult) r).getP()));
                    }
                } else if (v.getName().equals(qac)) {
                    if( r instanceof ServiceRtnetCase.NasConverterResult) {
                        v.setValue(getByteString(((ServiceRtnetCase.NasConverterResult) r).getQ()));
                    } else if( r instanceof ServiceRtnetCase.NasLoadResult) {
                        v.setValue(getByteString(((ServiceRtnetCase.NasLoadResult) r).getQ()));
                    }
                } else if (v.getName().equals(tap)) {
                    if( r instanceof ServiceRtnetCase.NasConverterResult) {
                        v.setValue(getByteString(((ServiceRtnetCase.NasConverterResult) r).getTap()));
                    } else if( r instanceof ServiceRtnetCase.NasTrwdResult) {
                        v.setValue(getByteString(((ServiceRtnetCase.NasTrwdResult) r).getTap()));
                    }
                }
            }
        });
    }

    /**
     * Each getter returns the field from the first listed type that matches, and 0 when none
     * match.
     */
    private float getP(Message msg) {
        if (msg instanceof ServiceRtnetCase.NasLoadResult) {
            return ((ServiceRtnetCase.NasLoadResult) msg).getP();
        } else if (msg instanceof ServiceRtnetCase.NasAcDotResult) {
            return ((ServiceRtnetCase.NasAcDotResult) msg).getP();
        } else if (msg instanceof ServiceRtnetCase.NasTrwdResult) {
            return ((ServiceRtnetCase.NasTrwdResult) msg).getP();
        } else if (msg instanceof ServiceRtnetCase.NasUnitResult) {
            return ((ServiceRtnetCase.NasUnitResult) msg).getP();
        } else if (msg instanceof ServiceRtnetCase.NasConverterResult) {
            return ((ServiceRtnetCase.NasConverterResult) msg).getP();
        }
        return 0;
    }

    private float getQ(Message msg) {
        if (msg instanceof ServiceRtnetCase.NasLoadResult) {
            return ((ServiceRtnetCase.NasLoadResult) msg).getQ();
        } else if (msg instanceof ServiceRtnetCase.NasAcDotResult) {
            return ((ServiceRtnetCase.NasAcDotResult) msg).getQ();
        } else if (msg instanceof ServiceRtnetCase.NasTrwdResult) {
            return ((ServiceRtnetCase.NasTrwdResult) msg).getQ();
        } else if (msg instanceof ServiceRtnetCase.NasUnitResult) {
            return ((ServiceRtnetCase.NasUnitResult) msg).getQ();
        } else if (msg instanceof ServiceRtnetCase.NasConverterResult) {
            return ((ServiceRtnetCase.NasConverterResult) msg).getQ();
        } else if (msg instanceof ServiceRtnetCase.NasCompensatorPResult) {
            return ((ServiceRtnetCase.NasCompensatorPResult) msg).getQ();
        }
        return 0;
    }

    private float getV(Message msg) {
        if (msg instanceof ServiceRtnetCase.NasBusResult) {
            return ((ServiceRtnetCase.NasBusResult) msg).getV();
        } else if (msg instanceof ServiceRtnetCase.NasUnitResult) {
            // For a unit result the voltage comes from its Ve field rather than V.
            return ((ServiceRtnetCase.NasUnitResult) msg).getVe();
        } else if (msg instanceof ServiceRtnetCase.NasConverterResult) {
            return ((ServiceRtnetCase.NasConverterResult) msg).getV();
        }
        return 0;
    }

    /**
     * Only disconnector and breaker results, AC or DC, carry a switch state. All other types give
     * 0.
     */
    private int getPoint(Message msg) {
        if (msg instanceof ServiceRtnetCase.NasDisconnectorResult) {
            return ((ServiceRtnetCase.NasDisconnectorResult) msg).getStats();
        } else if (msg instanceof ServiceRtnetCase.NasBreakResult) {
            return ((ServiceRtnetCase.NasBreakResult) msg).getStats();
        } else if (msg instanceof ServiceRtnetCase.NasDcDisconnectorResult) {
            return ((ServiceRtnetCase.NasDcDisconnectorResult) msg).getStats();
        } else if (msg instanceof ServiceRtnetCase.NasDcBreakResult) {
            return ((ServiceRtnetCase.NasDcBreakResult) msg).getStats();
        }
        return 0;
    }

    /**
     * Single-ended devices return their one island. Two-ended devices return island1 only when
     * both ends are in the same island and 0 otherwise. Example: island1 = 3 and island2 = 3 gives
     * 3, while 3 and 4 gives 0.
     */
    private int getTpColor(Message msg) {
        if (msg instanceof ServiceRtnetCase.NasLoadResult) {
            return ((ServiceRtnetCase.NasLoadResult) msg).getIsland();
        } else if (msg instanceof ServiceRtnetCase.NasAcDotResult) {
            return ((ServiceRtnetCase.NasAcDotResult) msg).getIsland();
        } else if (msg instanceof ServiceRtnetCase.NasBusResult) {
            return ((ServiceRtnetCase.NasBusResult) msg).getIsland();
        } else if (msg instanceof ServiceRtnetCase.NasTrwdResult) {
            return ((ServiceRtnetCase.NasTrwdResult) msg).getIsland();
        } else if (msg instanceof ServiceRtnetCase.NasUnitResult) {
            return ((ServiceRtnetCase.NasUnitResult) msg).getIsland();
        } else if (msg instanceof ServiceRtnetCase.NasCompensatorPResult) {
            return ((ServiceRtnetCase.NasCompensatorPResult) msg).getIsland();
        } else if (msg instanceof ServiceRtnetCase.NasCompensatorSResult) {
            if (((ServiceRtnetCase.NasCompensatorSResult) msg).getIsland1() != ((ServiceRtnetCase.NasCompensatorSResult) msg).getIsland2()) {
                return 0;
            } else {
                return ((ServiceRtnetCase.NasCompensatorSResult) msg).getIsland1();
            }
        } else if (msg instanceof ServiceRtnetCase.NasDisconnectorResult) {
            if (((ServiceRtnetCase.NasDisconnectorResult) msg).getIsland1() != ((ServiceRtnetCase.NasDisconnectorResult) msg).getIsland2()) {
                return 0;
            } else {
                return ((ServiceRtnetCase.NasDisconnectorResult) msg).getIsland1();
            }
        } else if (msg instanceof ServiceRtnetCase.NasBreakResult) {
            if (((ServiceRtnetCase.NasBreakResult) msg).getIsland1() != ((ServiceRtnetCase.NasBreakResult) msg).getIsland2()) {
                return 0;
            } else {
                return ((ServiceRtnetCase.NasBreakResult) msg).getIsland1();
            }
        } else if (msg instanceof ServiceRtnetCase.NasConverterResult) {
            return ((ServiceRtnetCase.NasConverterResult) msg).getIsland();
        } else if (msg instanceof ServiceRtnetCase.NasDcDisconnectorResult) {
            if (((ServiceRtnetCase.NasDcDisconnectorResult) msg).getIsland1() != ((ServiceRtnetCase.NasDcDisconnectorResult) msg).getIsland2()) {
                return 0;
            } else {
                return ((ServiceRtnetCase.NasDcDisconnectorResult) msg).getIsland1();
            }
        } else if (msg instanceof ServiceRtnetCase.NasDcBreakResult) {
            if (((ServiceRtnetCase.NasDcBreakResult) msg).getIsland1() != ((ServiceRtnetCase.NasDcBreakResult) msg).getIsland2()) {
                return 0;
            } else {
                return ((ServiceRtnetCase.NasDcBreakResult) msg).getIsland1();
            }
        }
        return 0;
    }

    private void mapPreValue(MessageWarpper warpper) {
        builderList.getValueBuilderList().forEach(v -> {
            // device key: id1 + id2 without its last four decimal digits
            long clo_id = v.getId().getId2() % 10000;
            long id = v.getId().getId1() + v.getId().getId2() - clo_id;
            Message.Builder msg = warpper.getDeviceModelMap().get(id);
            if (msg == null) {
                msg = warpper.getEqLoadModelMap().get(id);
            }
            if (msg != null) {
                // Every builder found during this pass is cast to RTMeas. An entry of any other
                // builder type in either map would end the call with a ClassCastException.
                ServiceModelMeas.RTMeas.Builder r = (ServiceModelMeas.RTMeas.Builder) msg;
                int len = r.getAttributeNameCount();
                // Scans the attribute names in order and stops at the first one equal to the
                // point's name bytes. The value at that same index is used, so names and values
                // are read as parallel lists.
                for (int i = 0; i < len; i++) {
                    if (v.getName().equals(r.getAttributeName(i))) {
                        // A value type of 1 is written as a float, for example 12.5f as "12.5".
                        // Every other type code is written from the int field.
                        if (r.getValue(i).getValueType() == 1) {
                            v.setValue(getByteString(r.getValue(i).getFloatValue()));
                        } else {
                            v.setValue(getByteString(r.getValue(i).getIntValue()));
                        }
                        break;
                    }
                }
            }
        });
    }

    ByteString getByteString(Object i) {
        // Turns any value into the bytes of its String.valueOf text using the platform default
        // charset. A null argument becomes the text "null".
        return ByteString.copyFrom(String.valueOf(i).getBytes());
    }

    private void mapModelValue(MessageWarpper warpper) {
        builderList.getValueBuilderList().forEach(v -> {
            // device key: id1 + id2 without its last four decimal digits
            long clo_id = v.getId().getId2() % 10000;
            long id = v.getId().getId1() + v.getId().getId2() - clo_id;
            Message.Builder msg = warpper.getDeviceModelMap().get(id);
            if (msg == null) {
                msg = warpper.getEqLoadModelMap().get(id);
            }
            if (msg != null) {
                // The model pass sends the point to one of three places: the device name, the
                // voltage type, or a field of the model message whose name matches the point's
                // name.
                Message r = msg.build();
                if (name.equals(v.getName())) {
                    // getName yields null for any type not listed there; such a point keeps its
                    // value.
                    ByteString deviceName = getName(r);
                    if (deviceName != null) {
                        v.setValue(deviceName);
                    }
                } else if (voltage_type.equals(v.getName())) {
                    // getVoltage may return null, for example for an unlisted type or a line
                    // segment missing from the map. getByteString then writes the text "null" as
                    // the value.
                    v.setValue(getByteString(getVoltage(r, warpper.getDeviceModelMap())));
                } else {
                    try {
                        // The point's name bytes are decoded as GBK to get the field name to look
                        // up. If the decoding fails, the stack trace is printed and the point
                        // keeps its value.
                        ByteString am = getData(r, v.getName().toString("gbk"));
                        if (am != null) {
                            v.setValue(am);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Looks for a field of the message whose descriptor name equals the given name. getAllFields
     * lists only fields that are set, so an unset field gives null and the caller leaves the point
     * unchanged.
     */
    private ByteString getData(Message r, String value) throws UnsupportedEncodingException {
        if (r != null) {
            Optional<Map.Entry<Descriptors.FieldDescriptor, Object>> option = r.getAllFields().entrySet().stream().
                    filter(f -> f.getKey().getName().equals(value)).findAny();
            if (option.isPresent()) {
                Map.Entry<Descriptors.FieldDescriptor, Object> v = option.get();
                // A bytes field is returned as the stored ByteString. Any other field type goes
                // through getByteString, so an int 5 becomes "5".
                if(v.getKey().getType() == Descriptors.FieldDescriptor.Type.BYTES){
                    return (ByteString) v.getValue();
                }else {
                    return getByteString(v.getValue());
                }
            }
        }
        return null;
    }

    /**
     * Returns null for any model type not listed here, which mapModelValue reads as "leave the
     * point's value as it is".
     */
    private ByteString getName(Message msg) {
        if (msg instanceof ServiceGridModel.GridModelLoad) {
            return ((ServiceGridModel.GridModelLoad) msg).getName();
        } else if (msg instanceof ServiceGridModel.GridModelAclineend) {
            return ((ServiceGridModel.GridModelAclineend) msg).getName();
        } else if (msg instanceof ServiceGridModel.GridModelElcBus) {
            return ((ServiceGridModel.GridModelElcBus) msg).getName();
        } else if (msg instanceof ServiceGridModel.GridModelTransfmwd) {
            return ((ServiceGridModel.GridModelTransfmwd) msg).getName();
        } else if (msg instanceof ServiceGridModel.GridModelUnit) {
            return ((ServiceGridModel.GridModelUnit) msg).getName();
        } else if (msg instanceof ServiceGridModel.GridModelScp) {
            return ((ServiceGridModel.GridModelScp) msg).getName();
        } else if (msg instanceof ServiceGridModel.GridModelCp) {
            return ((ServiceGridModel.GridModelCp) msg).getName();
        } else if (msg instanceof ServiceGridModel.GridModelDis) {
            return ((ServiceGridModel.GridModelDis) msg).getName();
        } else if (msg instanceof ServiceGridModel.GridModelBreaker) {
            return ((ServiceGridModel.GridModelBreaker) msg).getName();
        } else if (msg instanceof ServiceGridModel.GridModelCvt) {
            return ((ServiceGridModel.GridModelCvt) msg).getName();
        } else if (msg instanceof ServiceGridModel.GridModelTransfm) {
            return ((ServiceGridModel.GridModelTransfm) msg).getName();
        }
        return null;
    }

    /**
     * Returns the voltage type of the listed model messages and null for any other type. It is
     * public and static, so it works only from its two arguments and not from the instance's point
     * list.
     */
    public static Integer getVoltage(Message msg, Map<Long, Message.Builder> deviceModelMap) {
        if (msg instanceof ServiceGridModel.GridModelLoad) {
            return ((ServiceGridModel.GridModelLoad) msg).getVolType();
        } else if (msg instanceof ServiceGridModel.GridModelAclineend) {
            // A line end has no voltage type of its own, so the value is taken from the line
            // segment it refers to.
            ServiceGridModel.RTKEY lineId = ((ServiceGridModel.GridModelAclineend) msg).getAclnsegId();
            // The segment key is id1 + id2 with no trimming of id2's last four digits. This
            // differs from the point keys built in the mapping passes.
            Message.Builder line = deviceModelMap.get(lineId.getId1() + lineId.getId2());
            if (line != null) {
                // Whatever builder is stored under that key is built and cast to GridModelAcline.
                ServiceGridModel.GridModelAcline l = (ServiceGridModel.GridModelAcline) line.build();
                return l.getVolType();
            }
        } else if (msg instanceof ServiceGridModel.GridModelElcBus) {
            return ((ServiceGridModel.GridModelElcBus) msg).getVolType();
        } else if (msg instanceof ServiceGridModel.GridModelTransfmwd) {
            return ((ServiceGridModel.GridModelTransfmwd) msg).getVolType();
        } else if (msg instanceof ServiceGridModel.GridModelUnit) {
            return ((ServiceGridModel.GridModelUnit) msg).getVolType();
        } else if (msg instanceof ServiceGridModel.GridModelScp) {
            return ((ServiceGridModel.GridModelScp) msg).getVolType();
        } else if (msg instanceof ServiceGridModel.GridModelCp) {
            return ((ServiceGridModel.GridModelCp) msg).getVolType();
        } else if (msg instanceof ServiceGridModel.GridModelDis) {
            return ((ServiceGridModel.GridModelDis) msg).getVolType();
        } else if (msg instanceof ServiceGridModel.GridModelBreaker) {
            return ((ServiceGridModel.GridModelBreaker) msg).getVolType();
        } else if (msg instanceof ServiceGridModel.GridModelCvt) {
            // For a converter the AC voltage type field is used.
            return ((ServiceGridModel.GridModelCvt) msg).getAcvolType();
        } else if (msg instanceof ServiceGridModel.GridModelTransfm) {
            return ((ServiceGridModel.GridModelTransfm) msg).getVolType();
        }
        return null;
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        // Reads the point list back from the protobuf bytes written by writeData. This restores
        // the instance's only state on the receiving side before process runs there.
        builderList = ServicePointValue.PointValueList.parseFrom(in.readByteArray()).toBuilder();
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        // Writes the list as one protobuf byte array, which is exactly the form readData expects.
        // The two methods must stay matched.
        out.writeByteArray(builderList.build().toByteArray());
    }
}
