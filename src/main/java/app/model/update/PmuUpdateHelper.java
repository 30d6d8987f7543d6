/*
 * Turns PMU sequence records into ModelUpdateData entries, one per record. Each entry gets a
 * device id derived from the record's two ids and an attribute name that PlatfromClient looks up
 * from them.
 */
package app.model.update;

import client.PlatfromClient;

import cn.sg.model.physical.common.rec.BasePModelRec;
import cn.vellavo.model.new_system_hispmu.rec.WamsSeqDataRec;

import data.ModelUpdateData;

import java.util.List;
import java.util.stream.Collectors;

public class PmuUpdateHelper {

    public static List<ModelUpdateData>  getYcModelUpdateDataList(List<? extends BasePModelRec> ycRecord){

        List<ModelUpdateData> eventList = ycRecord.stream().map(rec -> {
            // Throws ClassCastException for any element that is not a WamsSeqDataRec.
            WamsSeqDataRec wamsRec = (WamsSeqDataRec) rec;
            // The low four decimal digits of id2 select the column. For example, id2 = 1234567
            // gives column_id 4567, the id2 below is 1230000, and id = id1 + 1230000. A negative
            // id2 gives a negative remainder, because Java % keeps the sign of the dividend.
            int column_id = (int)(wamsRec.getId2() % 10000);
            long id2 =  wamsRec.getId2() - column_id ;
            long id = wamsRec.getId1()  + id2;
            String attributteName = getAttributeName(wamsRec.getId1(), column_id);
            // The status argument is always 0 for these records.
            return new ModelUpdateData(id, attributteName, wamsRec.getValue(), 0);
        }).collect(Collectors.toList());

        return eventList;
    }

    private static String getAttributeName(long id1, int columnId) {
        return PlatfromClient.getAttributeName(id1,columnId);
    }
}
