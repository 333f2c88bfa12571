/*
 * Checks reversing revenue confirmation bills, those with iswrittenoff set, against the bill each
 * one reverses: the source bill must be audited (status C) and must not already be reversed.
 * Source ids are gathered in one pass and the source bills fetched in a single query. Their
 * problems are sorted into two maps from id to billno, and a second pass over the entities reports
 * from those maps.
 */
package kd.fi.ar.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 收入确认单插件--校验冲销SourceBillId的合法性
 *
 */
public class RevcfmBillWriteOffValidator extends AbstractValidator {

    @Override
    public void validate() {
        //不满足单据状态
        Map<Long, String> nonAuditSrcBillNos = new HashMap<>(16);
        //已冲销的
        Map<Long, String> hadWriteOffSrcBillNos = new HashMap<>(16);
        // Only reversing bills contribute a sourcebillid; ordinary bills are never checked.
        List<Long> srcBillIds = new ArrayList<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
        	DynamicObject bill = dataEntity.getDataEntity();
            boolean iswrittenoff = bill.getBoolean("iswrittenoff");
            if (iswrittenoff) {
                srcBillIds.add(bill.getLong("sourcebillid"));
            }
        }
        // With no reversing bill in the batch, the query is skipped entirely.
        if (srcBillIds.size() == 0) {
            return;
        }
        DynamicObjectCollection srcBills = QueryServiceHelper.query("ar_revcfmbill",
                "id,billno,billstatus,hadwrittenoff",
                new QFilter[]{new QFilter("id", "in", srcBillIds)});
        for (DynamicObject srcBill : srcBills) {
            String billNo = srcBill.getString("billno");
            // An unaudited source goes only into nonAuditSrcBillNos, and continue keeps it out of
            // the second map, so its reversing bill never gets both errors.
            if (!"C".equals(srcBill.getString("billstatus"))) {
                //校验单据审核状态
                nonAuditSrcBillNos.put(srcBill.getLong("id"), billNo);
                continue;
            }

            if (srcBill.getBoolean("hadwrittenoff")) {
                hadWriteOffSrcBillNos.put(srcBill.getLong("id"), billNo);
            }
        }
        // A source id the query did not return is in neither map, so its reversing bill passes
        // without an error.
        for (ExtendedDataEntity dataEntity : dataEntities) {
        	DynamicObject bill = dataEntity.getDataEntity();
            Long srcId = bill.getLong("sourcebillid");
            // 冲销
            boolean iswrittenoff = bill.getBoolean("iswrittenoff");
            if (iswrittenoff) {
                // 校验单据状态
                if (nonAuditSrcBillNos.get(srcId) != null) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("被冲销的单据“%s”未审核，不能冲销。", "RevcfmBillWriteOffValidator_0", "fi-ar-opplugin",
                                    nonAuditSrcBillNos.get(srcId)));
                } else if (hadWriteOffSrcBillNos.get(srcId) != null) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("单据“%s”已被冲销，不能重复冲销。", "RevcfmBillWriteOffValidator_1", "fi-ar-opplugin",
                                    hadWriteOffSrcBillNos.get(srcId)));
                }
            }
        }
    }

}
