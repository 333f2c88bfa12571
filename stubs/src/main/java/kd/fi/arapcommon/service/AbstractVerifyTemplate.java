/* Replacement for the shared AR/AP module's verify template: one verify run (the rows of the main and
 * the assistant bills matched by quantity, the verify records saved, both sides' bills written back)
 * and its undo. What differs by verify relation (how rows are built, matched and saved, and how each
 * side's bills take the result) is left to the subclass. */
package kd.fi.arapcommon.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.arapcommon.vo.BillVerifyVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.vo.VerifyRecordVO;

public abstract class AbstractVerifyTemplate {

    /** Verifies the main bills against the assistant bills; gives the ids of the saved verify records. */
    public List<Object> verify(DynamicObject[] mains, DynamicObject[] assts, SettleSchemeVO scheme, String verifyType) {
        List<BillVerifyVO> mainList = getMainListVO(mains);
        List<BillVerifyVO> asstList = getAsstListVO(assts);
        if (mainList.isEmpty() || asstList.isEmpty()) {
            return new ArrayList<>();
        }
        List<VerifyRecordVO> records = match(mainList, asstList, scheme, verifyType);
        if (records.isEmpty()) {
            return new ArrayList<>();
        }
        records.forEach(record -> record.setSettleRela(getSettleRelation()));
        List<Object> pks = saveRecords(records);
        scheme.setSettle(true);
        scheme.setRecordPks(pks);
        disposeMainBill(records, scheme);
        disposeAsstBill(records, scheme);
        return pks;
    }

    /** Undoes saved verify records: both sides' bills are written back the other way, then the records go. */
    public void unVerify(DynamicObject[] records) {
        if (records.length == 0) {
            return;
        }
        List<VerifyRecordVO> vos = new ArrayList<>(records.length);
        List<Object> ids = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            vos.add(toVO(record));
            ids.add(record.getPkValue());
        }
        SettleSchemeVO scheme = new SettleSchemeVO();
        disposeMainBill(vos, scheme);
        disposeAsstBill(vos, scheme);
        DeleteServiceHelper.delete(records[0].getDataEntityType().getName(), new QFilter("id", "in", ids).toArray());
    }

    protected abstract List<BillVerifyVO> getMainListVO(DynamicObject[] mains);

    protected abstract List<BillVerifyVO> getAsstListVO(DynamicObject[] assts);

    /** One record per main row and the assistant rows it was matched with; the rows' unsettled values go down. */
    protected abstract List<VerifyRecordVO> match(List<BillVerifyVO> mainList, List<BillVerifyVO> asstList, SettleSchemeVO scheme, String verifyType);

    protected abstract List<Object> saveRecords(List<VerifyRecordVO> records);

    protected abstract VerifyRecordVO toVO(DynamicObject record);

    /** Writes the records onto the main bills: verified when scheme.isSettle(), unverified otherwise. */
    protected abstract void disposeMainBill(List<VerifyRecordVO> voList, SettleSchemeVO scheme);

    /** Writes the records onto the assistant bills: verified when scheme.isSettle(), unverified otherwise. */
    protected abstract void disposeAsstBill(List<VerifyRecordVO> voList, SettleSchemeVO scheme);

    protected abstract String getSettleRelation();
}
