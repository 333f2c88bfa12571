/*
 * Turns sales-outbound bills into verification rows and, once records are matched, packs each
 * verification record into a parameter map for the supply-chain dispose call. getMainListVO
 * flattens each bill entry with a nonzero unverified quantity into a BillVerifyVO. Each VO carries
 * the bill-level amount total, the settlement customer, a cached unit conversion rate and currency
 * data. disposeMainBill gathers the receivable-confirmation bill ids from all record entries and
 * resolves their nearest upstream sales-outbound and financial receivable bills through BOTP
 * links. It also reads parameter ar_005 per organization, then builds one row map per record for
 * VerifyServiceHelper.invokeDisposeScmc. getSettleRelation supplies the ARSALOUT code written into
 * every row.
 */
package kd.fi.ar.mservice.verify;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.mservice.helper.VerifyServiceHelper;
import kd.fi.arapcommon.enums.VerifyModeEnum;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.vo.BillVerifyVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.vo.VerifyRecordEntryVO;
import kd.fi.arapcommon.vo.VerifyRecordVO;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ArSaloutVerifyService extends AbstractArVerifyService {

    /**
     * Builds one VO per entry whose unverified quantity is nonzero, so a bill whose entries are
     * all fully verified adds nothing, and an empty array yields an empty list.
     */
    @Override
    protected List<BillVerifyVO> getMainListVO(DynamicObject[] mains) {
        List<BillVerifyVO> mainList = new ArrayList<>();
        // 缓存下换算率
        Map<String, BigDecimal> unitrateCache = new HashMap<>();
        for (DynamicObject main : mains) {
            // Sums the amount of every entry, including entries skipped below, so all VOs of one
            // bill carry the same total; for example, entries of 100 and 50 give 150 on both VOs.
            BigDecimal mainAmount = BigDecimal.ZERO;
            DynamicObjectCollection mainEntrys = main.getDynamicObjectCollection("billentry");
            for (DynamicObject mainEntry : mainEntrys) {
                mainAmount = mainAmount.add(mainEntry.getBigDecimal("amount"));
            }
            // A second pass is needed because the bill total must be complete before any VO is
            // filled.
            for (DynamicObject mainEntry : mainEntrys) {
                // 未核销数量为0的分录不参与核销
                if (BigDecimal.ZERO.compareTo(mainEntry.getBigDecimal("unverifyqty")) != 0) {
                    BillVerifyVO vo = new BillVerifyVO();
                    vo.setId(main.getLong("id"));// 单据id
                    vo.setOrgId(mainEntry.getLong("entrysettleorg.id"));// 结算组织id
                    vo.setBillNo(main.getString("billno"));
                    vo.setCurrencyId(main.getLong("settlecurrency.id"));// 结算币
                    vo.setBillType(main.getDataEntityType().getName());// 单据类型
                    vo.setBizdate(main.getDate("biztime"));
                    vo.setPayableAmt(mainAmount);// 主单据的金额合计
                    // 往来业务伙伴：销售出库单-客户
                    vo.setAsstActType("bd_customer");
                    Long entryCustomerId = mainEntry.getLong("settlecustomer.id");// 分录结算客户
                    // A null or zero entry settlement customer falls back to the header customer.
                    if (entryCustomerId != null && entryCustomerId != 0) {
                        vo.setAsstActId(entryCustomerId);
                    } else {
                        vo.setAsstActId(main.getLong("customer.id"));// 客户
                    }
                    // 分录相关字段
                    vo.setEntryId(mainEntry.getLong("id"));
                    BigDecimal amount = mainEntry.getBigDecimal("amount");
                    vo.setEntryPayableAmt(amount);// 金额
                    // The unsettled amount starts at the full entry amount, while the unsettled
                    // quantity is taken from unverifyqty.
                    vo.setEntryUnSettleAmt(amount);// 剩余未核销金额=金额
                    vo.setEntryMaterialId(mainEntry.getLong("material.masterid.id"));
                    // The key joins material master id, unit id and base unit id, for example
                    // "1001-5-6", so entries sharing all three reuse one rate lookup within this
                    // call.
                    String key = vo.getEntryMaterialId() + "-" + mainEntry.getLong("unit.id") + "-"
                        + mainEntry.getLong("baseunit.id");
                    BigDecimal unitrate = unitrateCache.get(key);
                    if (unitrate == null) {
                        unitrate = UnitConvertHelper.getUnitRateConv(vo.getEntryMaterialId(),
                            mainEntry.getLong("unit.id"), mainEntry.getLong("baseunit.id"));
                        unitrateCache.put(key, unitrate);
                    }
                    vo.setUnitCoefficient(unitrate);// 单位换算率
                    BigDecimal qty = mainEntry.getBigDecimal("qty");
                    vo.setEntryQty(qty);// 数量
                    vo.setBaseUnitQty(mainEntry.getBigDecimal("baseqty"));// 基本数量
                    vo.setPrice(mainEntry.getBigDecimal("actualprice"));// 无税单价
                    vo.setEntryMeasureUnitId(mainEntry.getLong("unit.id"));// 单位id
                    vo.setEntryMeasureUnit(mainEntry.getDynamicObject("unit"));// 单位
                    vo.setEntryBaseUnitId(mainEntry.getLong("baseunit.id"));// 基本单位id
                    vo.setEntryBaseUnit(mainEntry.getDynamicObject("baseunit"));// 基本单位
                    vo.setEntryUnSettleQty(mainEntry.getBigDecimal("unverifyqty"));// 剩余数量
                    vo.setPresent(mainEntry.getBoolean("ispresent"));
                    // 本位币、汇率等
                    vo.setBaseCurrencyId(main.getLong("currency.id"));// 本位币
                    vo.setQuotation(main.getString("quotation"));
                    vo.setExchangeRate(main.getBigDecimal("exchangerate"));// 汇率
                    // 核心单据编号与行号
                    vo.setEntryCoreBillNum(mainEntry.getString("mainbillnumber"));
                    vo.setEntryCoreBillseq(mainEntry.getString("mainbillentryseq"));
                    vo.setPriceTax(mainEntry.getBigDecimal("actualtaxprice"));
                    vo.setPrecision(main.getInt("settlecurrency.amtprecision"));
                    vo.setBasePrecision(main.getInt("currency.amtprecision"));
                    vo.setEntryMaterialVersion(mainEntry.getLong("mversion.id"));
                    // A null spec type or auxiliary property becomes an empty string, so these VO
                    // fields are never null.
                    vo.setEntryMaterialSpecType(
                        mainEntry.getString("material.masterid.modelnum") != null
                            ? mainEntry.getString("material.masterid.modelnum") : "");
                    vo.setEntryMaterialAuxProp(
                        mainEntry.getString("auxpty") != null ? mainEntry.getString("auxpty") : "");
                    vo.setEntryMaterialConfigNumber(mainEntry.getLong("configuredcode.id"));
                    vo.setEntryMaterialTrackNumber(mainEntry.getLong("tracknumber.id"));
                    vo.setEntryEntityName(mainEntry.getDataEntityType().getName());
                    mainList.add(vo);
                }
            }
        }
        return mainList;
    }

    /**
     * Does nothing for a null or empty list; otherwise every record produces exactly one row map,
     * in list order.
     */
    @Override
    protected void disposeMainBill(List<VerifyRecordVO> voList, SettleSchemeVO scheme) {
        if (voList != null && voList.size() > 0) {
            // Collects the confirmation bill id of every record entry; the same id can appear more
            // than once when several entries point to one confirmation bill.
            List<Long> revcfmBillIds = new ArrayList<>(16);
            Map<Long, Boolean> isVerifyByBotpMap = new HashMap<>(16);
            // 物流出库单Map
            Map<Long, Long> logisticBillIds = new HashMap<>(16);
            // 销售出库单Map
            List<Long> saloutBillIds = new ArrayList<>(16);
            for (VerifyRecordVO vr : voList) {
                List<VerifyRecordEntryVO> verifyRecordEntryVOs = vr.getVrEntrys();
                for (VerifyRecordEntryVO entryVo : verifyRecordEntryVOs) {
                    revcfmBillIds.add(entryVo.getRevcfmBillId());
                }
            }
            // 非结算时，上游销售出库单含物流出库的不按BOTP核销
            if (!scheme.isSettle()) {
                // 应收确认单->销售出库单id
                Map<Long, List<Long>> upBillMaps =
                    BOTPHelper.loadNearUpBillIds("ar_revcfmbill", revcfmBillIds.toArray(new Long[0]), "im_saloutbill");
                // With no linked sales-outbound bill at all, every confirmation bill is marked as
                // not verified by BOTP.
                if (upBillMaps.size() == 0) {
                    revcfmBillIds.forEach(id -> isVerifyByBotpMap.put(id, false));
                } else {
                    for (Map.Entry<Long, List<Long>> entrySet : upBillMaps.entrySet()) {
                        saloutBillIds.addAll(entrySet.getValue());
                    }
                    // 查询下物流出库单
                    if (saloutBillIds.size() > 0) {
                        // Returns only the sales-outbound bills having at least one entry flagged
                        // as a logistics bill, so logisticBillIds works as a set of those ids.
                        DynamicObjectCollection saloutBills = QueryServiceHelper.query("im_saloutbill", "id",
                            new QFilter[] {new QFilter("id", "in", saloutBillIds),
                                new QFilter("billentry.logisticsbill", "=", Boolean.TRUE)});
                        for (DynamicObject saloutBill : saloutBills) {
                            logisticBillIds.put(saloutBill.getLong("id"), saloutBill.getLong("id"));
                        }
                        for (Map.Entry<Long, List<Long>> entrySet : upBillMaps.entrySet()) {
                            // A confirmation bill is BOTP-verified only if none of its upstream
                            // outbound bills is a logistics one; for example, upstream [10, 11]
                            // with 11 in the set gives false.
                            boolean isVerifyByBotp = true;
                            List<Long> upSalOutBillIds = entrySet.getValue();
                            for (Long id : upSalOutBillIds) {
                                if (logisticBillIds.get(id) != null) {
                                    isVerifyByBotp = false;
                                    break;
                                }
                            }
                            isVerifyByBotpMap.put(entrySet.getKey(), isVerifyByBotp);
                        }
                    }
                }
            }
            // 按组织批量获取参数ar_005
            List<Long> orgIds = new ArrayList<>(8);
            // Adds one org id per record, repeats included, so ar_005 is fetched in one batch and
            // read back by org.
            voList.forEach((recordVO) -> orgIds.add(recordVO.getOrgId()));
            Map<Long, Object> confirmParams =
                SystemParameterHelper.batchGetAppParameter(Boolean.TRUE, orgIds, "ar_005");
            // <应收确认单ID->应收单ID>
            Map<Long, List<Long>> revcfmUpBillMaps =
                BOTPHelper.loadNearUpBillIds("ar_revcfmbill", revcfmBillIds.toArray(new Long[0]), "ar_finarbill");
            List<Map<String, Object>> disposeList = new ArrayList<>(voList.size());
            for (VerifyRecordVO vo : voList) {
                Map<String, Object> rowMap = new HashMap<>(64);
                // 待核销单据标识
                rowMap.put("entity", vo.getBillType());
                // 待核销单据组织
                long orgId = vo.getOrgId();
                rowMap.put("orgid", orgId);
                // 待核销单据ID
                long mainBillId = vo.getMainBillId();
                rowMap.put("pk", mainBillId);
                // 待核销单据体ID
                rowMap.put("entrypk", vo.getMainBillEntryId());
                // 核销量使用的计量单位
                rowMap.put("measureunit", vo.getMeasureunitId());
                // 待核销数量
                rowMap.put("verifyqty", vo.getVerifyQty());
                // 待核销基本数量
                rowMap.put("verifybaseqty", vo.getVerifyBaseQty());
                // 非自动核销时需要处理单据的剩余
                boolean needDisposeRemain = !VerifyModeEnum.AUTO.getValue().equals(vo.getSettleType());
                // Any settle type other than AUTO asks the dispose call to handle the remaining
                // amounts of the bill.
                rowMap.put("needDisposeRemain", needDisposeRemain);
                // 核销关系
                rowMap.put("verifyrelation", this.getSettleRelation());
                // 核销方式
                rowMap.put("verifytype", vo.getSettleType());
                // 核销金额
                rowMap.put("verifyamt", vo.getVerifyAmt());
                // 冲销核销及销售自核销时确认金额为0，其他取首行结算金额
                String verifyRelation = vo.getSettleRela();
                // For any other relation, the first record entry's settle amount is used, so every
                // record reaching this point must have at least one entry or get(0) throws.
                if (VerifyRelationEnum.SALOUTWRITTENOFF.getValue().equals(verifyRelation)
                    || VerifyRelationEnum.SALSELF.getValue().equals(verifyRelation)
                    || VerifyRelationEnum.SALRETURNWRITTENOFF.getValue().equals(verifyRelation)) {
                    rowMap.put("confirmamt", BigDecimal.ZERO);
                } else {
                    rowMap.put("confirmamt", vo.getVrEntrys().get(0).getSettleAmt());
                }
                // 核销时设置红蓝核销台账 true-记录为红色核销 false-记录为蓝色核销
                if (scheme.isRedVerifyRecord()) {
                    rowMap.put("iswrittenoffverify", Boolean.TRUE);
                } else {
                    rowMap.put("iswrittenoffverify", Boolean.FALSE);
                }
                List<VerifyRecordEntryVO> vrEntrys = vo.getVrEntrys();
                List<Map<String, Object>> asstDataList = new ArrayList<>(vrEntrys.size());
                for (VerifyRecordEntryVO entryVO : vrEntrys) {
                    Map<String, Object> asstData = new HashMap<>();
                    // 应收确认单Id
                    Long revcfmId = entryVO.getRevcfmBillId();
                    // 应收确认单分录Id
                    Long revcfmBillEntryId = entryVO.getRevcfmBillEntryId();
                    // 应收确认单的实体标识
                    asstData.put("asstentity", entryVO.getBillType());
                    // 应收确认单分录ID
                    asstData.put("asstentrypk", revcfmBillEntryId);
                    // 核销量使用的计量单位
                    asstData.put("asstmeasureunit", entryVO.getMeasureunitId());
                    // 核销数量
                    asstData.put("asstverifyqty", entryVO.getVerifyQty());
                    // 核销基本数量
                    asstData.put("asstverifybaseqty", entryVO.getVerifyBaseQty());
                    // 是否生成应收单
                    if (revcfmUpBillMaps.containsKey(revcfmId)) {
                        // hasfinar is true when the confirmation bill has a nearest upstream
                        // financial receivable bill.
                        asstData.put("hasfinar", Boolean.TRUE);
                    } else {
                        asstData.put("hasfinar", Boolean.FALSE);
                    }
                    asstDataList.add(asstData);
                    // 非结算时按上游是否物流出库确定是否BOTP核销
                    if (!scheme.isSettle()) {
                        // Confirmation bills absent from the map default to true, which covers the
                        // case where upstream bills exist but the id list was empty. isbotp is
                        // written once per entry, so the row keeps the value from its last entry.
                        boolean isVerifyByBotp = isVerifyByBotpMap.getOrDefault(revcfmId, true);
                        rowMap.put("isbotp", isVerifyByBotp);
                    }
                }
                rowMap.put("asstdata", asstDataList);
                // 结算时取方案的仅按BOTP设置
                if (scheme.isSettle()) {
                    // In settlement mode, every row takes the scheme's only-by-BOTP flag instead
                    // of the per-bill logistics check.
                    rowMap.put("isbotp", scheme.isOnlyByBotp());
                }
                // 参数ar_005为否时不更新关联数量
                Object confirmParam = confirmParams.get(orgId);
                // noupdjoinqty is true only when ar_005 exists for the org and is false; a missing
                // parameter means joined quantities are updated. The cast expects a Boolean value.
                if (confirmParam != null && !(Boolean) confirmParam) {
                    rowMap.put("noupdjoinqty", Boolean.TRUE);
                } else {
                    rowMap.put("noupdjoinqty", Boolean.FALSE);
                }
                disposeList.add(rowMap);
            }
            // The records and their row maps are passed together in the same order.
            VerifyServiceHelper.invokeDisposeScmc(voList, disposeList, scheme);
        }
    }

    /**
     * Returns the ARSALOUT relation code, which each row map stores under verifyrelation.
     */
    @Override
    protected String getSettleRelation() {
        return VerifyRelationEnum.ARSALOUT.getValue();
    }

}
