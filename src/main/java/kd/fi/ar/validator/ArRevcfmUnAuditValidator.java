/*
 * Checks whether revenue confirmation bills (ar_revcfmbill) may be unaudited, adding error
 * messages to any that may not. validate first collects the bill ids and finds verification
 * records that carry a voucher and reference those bills. It then checks each bill's source type
 * against the ar_005 parameter, the voucher state of those records, and the closed-account period.
 * Next, arRevUnVerifyValidator checks the revenue verification records, and
 * writtenOffBillUnAuditValidator checks written-off bills against their source bills. All checks
 * run on every bill, so one bill can collect several messages.
 */
package kd.fi.ar.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.helper.SystemParameterHelper;
import kd.fi.ar.validator.validatorService.ArValidatorService;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.ArApXDBHelper;
import kd.fi.arapcommon.helper.ArRevUnVerifyValidatorHelper;

/**
 * 应收收入确认单：反审核校验器
 *
 */
public class ArRevcfmUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = getDataEntities();
        // The ids gathered here feed both voucher queries and arRevUnVerifyValidator.
        List<Long> billPks = new ArrayList<>(datas.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            billPks.add(bill.getLong("id"));
        }
        // 本条件用于查询是否收入核销记录/红冲记录被记账
        QFilter filterArCfm = new QFilter("billid", "in", billPks);
        QFilter filterArCfmAsst = new QFilter("entry.e_billid", "in", billPks);
        // 过滤已生成凭证的
        QFilter isVoucherFilter = new QFilter("isvoucher", "=", Boolean.TRUE);
        // Only records with isvoucher true are matched, so a bill that is only referenced by
        // non-vouchered records passes the voucher check.
        filterArCfm.and(isVoucherFilter);
        filterArCfmAsst.and(isVoucherFilter);
        // The extra condition from ArApXDBHelper is applied to the entry-side query only.
        QFilter commonFilter = ArApXDBHelper.getVerifyRecordXDBFilter("ar_revcfmbill", billPks.toArray(), true);
        filterArCfmAsst.and(commonFilter);

        // 查询出跟billPks有关的核销记录
        DataSet mainDataSet = QueryServiceHelper.queryDataSet("FinApBillUnAuditValidator", "ar_verifyrecord",
                "billid,entry.e_billid", new QFilter[]{filterArCfm}, null);
        DataSet asstDataSet = null;
        DataSet recordDataSet = null;

        // 用于快速检索
        Set<Long> billPksWithRecordsVouchered = new HashSet<>();

        // Caches ar_005 per organisation so the parameter is read once per org. For example, three
        // bills from org 100 cause one lookup and two map hits.
        Map<Long, Boolean> orgMap = new java.util.HashMap<>();
        try {
            asstDataSet = QueryServiceHelper.queryDataSet("FinApBillUnAuditValidator", "ar_verifyrecord",
                    "billid,entry.e_billid", new QFilter[]{filterArCfmAsst}, null);
            // 最后再把核销记录提取出相应信息
            recordDataSet = mainDataSet.union(asstDataSet);
            for (Row r : recordDataSet) {
                billPksWithRecordsVouchered.add(r.getLong("billid"));
                billPksWithRecordsVouchered.add(r.getLong("entry.e_billid"));
            }
        } finally {
            // mainDataSet is created before the try, so it is always closed. The other two are
            // closed only if they were created.
            if (recordDataSet != null) {
                recordDataSet.close();
            }
            if (asstDataSet != null) {
                asstDataSet.close();
            }
            mainDataSet.close();
        }
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject revcfmBill = data.getDataEntity();
            Long billPkId = (Long) data.getBillPkId();
            String sourceBillType = revcfmBill.getString("sourcebilltype");
            // Assumes every bill has an org set, because the id is read directly from it.
            long orgPk = revcfmBill.getDynamicObject("org").getLong("id");
            // 按组织缓存参数 ar_005
            boolean ar005 = false;
            if (!orgMap.containsKey(orgPk)) {
                ar005 = SystemParameterHelper.getParameterBoolean(orgPk, "ar_005");
                orgMap.put(orgPk, ar005);
            } else {
                ar005 = orgMap.get(orgPk);
            }
            // A bill generated by the PARAM source type is rejected whatever ar_005 says.
            // Otherwise the same message applies only when ar_005 is on and the source is an
            // ar_finarbill.
            if (BillSrcTypeEnum.PARAM.getValue().equals(revcfmBill.getString("billsrctype"))) {
                this.addErrorMessage(data,
                        ResManager.loadKDString("参数为应收收入同时确认，不能反审核收入确认单。若需取消收入确认，请将上游应收单反审核。",
                        "ArRevcfmUnAuditValidator_0", "fi-ar-opplugin", new Object[0]));
            } else if (ar005 && "ar_finarbill".equals(sourceBillType)) {
                this.addErrorMessage(data,
                        ResManager.loadKDString("参数为应收收入同时确认，不能反审核收入确认单。若需取消收入确认，请将上游应收单反审核。",
                        "ArRevcfmUnAuditValidator_0", "fi-ar-opplugin", new Object[0]));
            }
            // This check is independent of the one above, so a bill can receive both messages.
            if (billPksWithRecordsVouchered.contains(billPkId)) {
                this.addErrorMessage(data,
                        ResManager.loadKDString("单据对应的核销记录已生成凭证，无法反审核。", "ArRevcfmUnAuditValidator_2", "fi-ar-opplugin", new Object[0]));
            }
        }

        ArValidatorService validatorService = new ArValidatorService();
        for (ExtendedDataEntity bill : dataEntities) {
            // closeAccountValidate checks the bill's bookdate, and an empty string is treated as
            // no error.
            String errorMessageOther = validatorService.closeAccountValidate(bill, "ar_revcfmbill", "bookdate");
            if (!"".equals(errorMessageOther)) {
                this.addErrorMessage(bill, errorMessageOther);
            }
        }
        // 校验：确认记录未生成凭证，未被红冲，非红冲生成，收入确认调整单未生成凭证
        arRevUnVerifyValidator(datas, billPks);

        // 根据[ar_revcfmbill].sourcebillid，找到源应收单[ar_finarbill]，校验是否存在冲销的应收单
        writtenOffBillUnAuditValidator(datas);
    }

    /**
     * 根据[ar_revcfmbill].sourcebillid，找到源应收单[ar_finarbill]，校验是否存在冲销的应收单
     * @param datas
     */
    private void writtenOffBillUnAuditValidator(ExtendedDataEntity[] datas){
        // These three lists are filled together, one entry per written-off bill that has a source
        // bill. Their positions line up, but later queries use them only as sets of values.
        List<Long> srcRevBillIds = new ArrayList<>(16);
        List<Long> orgIds = new ArrayList<>(16);
        List<String> billNos = new ArrayList<>(16);
        for(ExtendedDataEntity data : datas){
            DynamicObject bill = data.getDataEntity();
            String billsrctype = bill.getString("billsrctype");
            boolean isWrittenOff = bill.getBoolean("iswrittenoff");
            // Only written-off bills are examined. Those generated by verification are rejected at
            // once and are left out of the source lookups.
            if(isWrittenOff){
                if(BillSrcTypeEnum.VERIFY.getValue().equals(billsrctype)){
                    this.addErrorMessage(data,
                            ResManager.loadKDString("应收收入核销自动生成的冲销单，无法反审核。",
                            "ArRevcfmUnAuditValidator_3", "fi-ar-opplugin", new Object[0]));
                } else {
                    long srcBillId = bill.getLong("sourcebillid");
                    if(srcBillId != 0){
                        srcRevBillIds.add(srcBillId);
                        orgIds.add(bill.getLong("org.id"));
                        billNos.add(bill.getString("billno"));
                    }
                }
            }
        }
        // With no written-off bill that has a source id, none of the queries below are run.
        if(srcRevBillIds.size() == 0){ //单据都不是冲销单，直接退出
            return;
        }

        //单据是否存在关联的核销记录
        DynamicObjectCollection revcVrs = QueryServiceHelper.query("ar_revcrm_verifyrecord", "entry.assbillid",
                new QFilter[] { new QFilter("entry.assbillid", "in", srcRevBillIds) });

        // 源收入确认单对应的上游应收单是否已被冲销
        List<Long> srcRevToHadWFArBillIds = new ArrayList<>(16);
        // Only source bills that came from an ar_finarbill are loaded, so this map covers just the
        // receivable-sourced chain.
        DynamicObjectCollection srcRevBills = QueryServiceHelper.query("ar_revcfmbill", "id,sourcebillid",
                new QFilter[] {
                        new QFilter("id", "in", srcRevBillIds),
                        new QFilter("sourcebilltype", "=", "ar_finarbill")
                });
        Map<Long, Long> srcRevToFinArIdMap = srcRevBills.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getLong("sourcebillid")));
        if(srcRevBills.size() > 0){
            Set<Long> srcFinArBillIds = srcRevBills.stream().map(v -> v.getLong("sourcebillid")).collect(Collectors.toSet());
            // 源单已经生成的冲销应收单
            DynamicObjectCollection writtenOffArBills = QueryServiceHelper.query("ar_finarbill", "id",
                    new QFilter[] {
                            new QFilter("id", "in", srcFinArBillIds),
                            new QFilter("hadwrittenoff", "=", Boolean.TRUE)
                    });
            if(writtenOffArBills.size() > 0){
                List<Long> wfFinArBillIds = writtenOffArBills.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
                for(Map.Entry<Long, Long> entry : srcRevToFinArIdMap.entrySet()){
                    Long finArId = entry.getValue();
                    // For example, with source 11 mapped to finAr 50 and source 12 mapped to finAr
                    // 60, only 11 is marked when finAr 50 has hadwrittenoff true.
                    if(wfFinArBillIds.contains(finArId)){
                        srcRevToHadWFArBillIds.add(entry.getKey());
                    }

                }
            }
        }

        List<String> sourceArNos =  new ArrayList<>(16);
        // A receivable bill with the same billno as the written-off bill means the write-off was
        // started from the receivable side.
        DynamicObjectCollection finArBills = QueryServiceHelper.query("ar_finarbill", "billno",
                new QFilter[] { new QFilter("billno", "in", billNos) });
            sourceArNos = finArBills.stream().map(v -> v.getString("billno")).collect(Collectors.toList());

        // The org and source-id lists are combined across the whole batch rather than matched pair
        // by pair per bill.
        QFilter filterByMain = new QFilter("org", "in", orgIds);
        filterByMain.and(new QFilter("billid", "in", srcRevBillIds));
        //核销记录是否关联核销单
        DynamicObjectCollection verifyRecordsByMain = QueryServiceHelper.query("ar_verifyrecord",
                "verifyrelation,billid", filterByMain.toArray());

        QFilter filterByAsst = new QFilter("org", "in", orgIds);
        filterByAsst.and(new QFilter("entry.e_billid", "in", srcRevBillIds));
        DynamicObjectCollection verifyRecordsByAsst = QueryServiceHelper.query("ar_verifyrecord",
                "verifyrelation,entry.e_billid", filterByAsst.toArray());

        Map<Long, Set<String>> verifyRelationMap = new HashMap<>();
        // This returns early only when both verification queries and the revenue verification
        // query are all empty.
        if(ObjectUtils.isEmpty(verifyRecordsByMain) && ObjectUtils.isEmpty(verifyRecordsByAsst)){
            // 没有核销记录，则没有核销关系，直接返回
            if(ObjectUtils.isEmpty(revcVrs)){
                return;
            }
        }

        // 处理 verifyRecordsByMain 数据
         for (DynamicObject verifyRecord : verifyRecordsByMain) {
            long billId = verifyRecord.getLong("billid");
            Set<String> verifyRelations = verifyRelationMap.get(billId);
            if (ObjectUtils.isEmpty(verifyRelations)){
                verifyRelations = new HashSet<>(16);
            }
            verifyRelations.add(verifyRecord.getString("verifyrelation"));
            verifyRelationMap.put(billId, verifyRelations);
        }

        // 处理 verifyRecordsByAsst 数据
        for (DynamicObject verifyRecord : verifyRecordsByAsst) {
            long billId = verifyRecord.getLong("entry.e_billid");
            Set<String> verifyRelations = verifyRelationMap.get(billId);
            if (ObjectUtils.isEmpty(verifyRelations)){
                verifyRelations = new HashSet<>(16);
            }
            verifyRelations.add(verifyRecord.getString("verifyrelation"));
            verifyRelationMap.put(billId, verifyRelations);
        }

        // Holds the source ids that appear in any revenue verification record, for the last check
        // below.
        Set<Long> existArRevVrIds = revcVrs.stream().map(e -> (Long)e.getLong("entry.assbillid")).collect(Collectors.toSet());
        // 如果一个来源收入确认单发起了收入核销，则属于被核销的单据的红冲，那么就不允许进行红冲单反审核了

        for(ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            long srcBillId = bill.getLong("sourcebillid");
            if(srcBillId != 0){
                boolean isWrittenOff = bill.getBoolean("iswrittenoff");
                String billNo = bill.getString("billno");
                if(isWrittenOff){
                    if(sourceArNos.contains(billNo)){
                        this.addErrorMessage(data, ResManager.loadKDString("应收单发起的冲销，请在应收冲销单反审核。",
                                "ArRevcfmUnAuditValidator_4", "fi-ar-opplugin", new Object[] { billNo }));
                    } else if(srcRevToHadWFArBillIds.contains(srcBillId)){
                        this.addErrorMessage(data, ResManager.loadKDString("上游应收单已冲销，无法反审核。",
                                "ArRevcfmUnAuditValidator_5", "fi-ar-opplugin", new Object[] { billNo }));
                    } else if (!ObjectUtils.isEmpty(verifyRelationMap.get(srcBillId)) && verifyRelationMap.get(srcBillId).size() > 1) {
                        // 校验单据是否存在核销明细
                        this.addErrorMessage(data, ResManager.loadKDString("参与核销单据的冲销单不允许反审核。",
                                "ArRevcfmUnAuditValidator_6", "fi-ar-opplugin", new Object[] { billNo }));
                    } else if(existArRevVrIds.contains(srcBillId)){ // 如果被收入核销记录记录使用了
                        this.addErrorMessage(data, ResManager.loadKDString("参与应收收入核销单据的冲销单，无法反审核。",
                                "ArRevcfmUnAuditValidator_7", "fi-ar-opplugin", new Object[] { }));
                    }

                }
            }
        }
    }

    /**
     * 校验确认记录未生成凭证，未被红冲，非红冲生成，收入确认调整单未生成凭证
     * @param datas 数据
     */
    private void arRevUnVerifyValidator(ExtendedDataEntity[] datas, List<Long> billPks) {
        // Loads the revenue verification records whose entries point at any bill in this batch.
        DynamicObject[] records = BusinessDataServiceHelper.load("ar_revcrm_verifyrecord",
                "id,isvoucher,entry.assbillid,entry.revbillid,entry.e_hadwrittenoff,entry.e_iswrittenoff",
                new QFilter[] { new QFilter("entry.assbillid", "in", billPks) });
        Set<Long> errBillIds = new HashSet<>(8);
        for(DynamicObject record : records){
            // When the helper rejects a record, every assbillid in its entries is flagged. Flagged
            // ids outside the batch are never matched in the loop below.
            if(!ArRevUnVerifyValidatorHelper.unVerifyValidator(record)){
                DynamicObjectCollection entrys = record.getDynamicObjectCollection("entry");
                for(DynamicObject entry : entrys){
                    errBillIds.add(entry.getLong("assbillid"));
                }
            }
        }
        // The message is loaded once and reused for every flagged bill.
        String errMessage = ResManager.loadKDString("反审核失败，请检查以下内容：1.应收收入核销记录未生成凭证；2.应收收入核销记录未被红冲；3.应收收入核销记录非红冲生成；4.应收收入核销记录生成的收入确认调整单未生成凭证。", "ArRevcfmUnAuditValidator_8", "fi-ar-opplugin", new Object[]{});
        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            Long billId = (Long)bill.getLong("id");
            if(errBillIds.contains(billId)){
                this.addErrorMessage(data, errMessage);
            }
        }
    }
}
