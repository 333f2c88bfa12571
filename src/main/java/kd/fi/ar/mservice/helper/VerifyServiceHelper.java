/*
 * Matches main bill entries against associated bill entries under a settle scheme, builds
 * verification record value objects with quantities and amounts, and converts them to and from
 * ar_verifyrecord dynamic objects for saving. verify drives the matching through isMatch and then
 * hands each match to allVerify or buildVerifyRecord. buildVerifyRecord and verify reduce the
 * unsettled quantity and amount fields of the BillVerifyVO objects they are given, so later pairs
 * in the same run see smaller remainders. The remaining static helpers query cost records in
 * date-sorted batches, derive a bill's verify status, and call inventory, costing and
 * charge-against services. Those calls go either through ECServiceHelper registration or a
 * requires-new transaction, depending on runtime switches.
 */
package kd.fi.ar.mservice.helper;

import static java.math.BigDecimal.ONE;
import static java.math.BigDecimal.ZERO;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceSwitch;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.fi.arapcommon.enums.ARVerifyStatusEnum;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.helper.ArApXDBHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.QuotationHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.service.helper.CommonVerifyServiceHelper;
import kd.fi.arapcommon.service.helper.VerifyLogHelper;
import kd.fi.arapcommon.service.log.MserviceLogHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.vo.BillVerifyVO;
import kd.fi.arapcommon.vo.RedVerifyRecordParam;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.vo.VerifyRecordEntryVO;
import kd.fi.arapcommon.vo.VerifyRecordVO;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 核销记录保存帮助类
 */
@SdkDeprecated
public class VerifyServiceHelper {

	// 记录运行日志
	private static final Log logger = LogFactory.getLog(VerifyServiceHelper.class);

    /**
     * 核销记录保存
     * @param results
     */
    public static List<Object> saveVerifyRecord(DynamicObject[] results) {
        // The start time is taken before grouping so the logged duration covers both the sequence
        // lookup and the save operation.
        long start=System.currentTimeMillis();
        // Records are grouped by org id so that each org's records share one call to
        // CommonVerifyServiceHelper.getVerifySeqMap for the ar_verifyrecord entity, and sequence
        // numbers are worked out per org.
        Map<Long, List<DynamicObject>> verifyRecordMap = Stream.of(results).collect(Collectors.groupingBy(e -> e.getLong("org.id")));
        for (Map.Entry<Long, List<DynamicObject>> map : verifyRecordMap.entrySet()) {
            List<DynamicObject> verifyRecords = map.getValue();
            Map<String, Integer> verifySeqMap = CommonVerifyServiceHelper.getVerifySeqMap(verifyRecords.toArray(new DynamicObject[0]), "ar_verifyrecord");
            for (DynamicObject verifyRecord : verifyRecords) {
                // The sequence key is built from the header bill id and the bill id of the first
                // entry row only. For example, billid 100 with a first e_billid of 200 reads key
                // "100-200". Each record therefore needs at least one entry row.
                long mainBillId = verifyRecord.getLong("billid");
                DynamicObjectCollection entry = verifyRecord.getDynamicObjectCollection("entry");
                long asstBillId = entry.get(0).getLong("e_billid");
                // When the sequence map holds no value for the key, Map.get returns null and
                // verifyseq is set to null.
                verifyRecord.set("verifyseq", verifySeqMap.get(mainBillId + "-" + asstBillId));
            }
        }
        
        // All records, across every org group, are saved in a single "save" operation after their
        // sequences are set.
        OperationResult result = OperationServiceHelper.executeOperate("save", "ar_verifyrecord", results, OperateOption.create());
        // The result is checked here before the successful primary keys are read and returned.
        OperationHelper.assertResult(result);
        long end=System.currentTimeMillis();
        logger.info("save verifyrecord spend "+(end-start));
        return result.getSuccessPkIds();
    }

    /**
     * 核销
     *
     */
    public static List<VerifyRecordVO> verify(List<BillVerifyVO> mainList, List<BillVerifyVO> asstList, SettleSchemeVO scheme, String verifyType) {
        // For each main entry, collects the asst entries whose unsettled quantity is non-zero and
        // that pass isMatch. A scheme that is BOTP-only or core-bill-only, with exactly one match
        // flagged all-verify, gets one whole record from allVerify and both remainders set to
        // zero. In every other case one record is built per matched asst until the main remainder
        // reaches zero.
        logger.info("verify SettleSchemeVO :" + scheme);
        List<VerifyRecordVO> resultList = new ArrayList<>();
        Map<Long, Long> entryRowBotpMap = new HashMap<>();
        // The id-to-master-id map is built once for every bill in both lists, so the customized
        // asst check inside isMatch never needs a query per pair.
        Map<Long, Long> asstactIdToMasterIdMap = buildMapForAsstactIdToMasterId(mainList, asstList);//往来户Id和MasterId对应关系
        // The switch is passed on as a raw string. isMaterialInfoMatch treats null or "true" as on
        // and any other value as off.
        String isAsstActMatch = StdConfig.get("verify.isAsstActMatch");//从参数配置获取物料信息是否匹配开关
        // This cache is shared by every main/asst pair in this call. The customized control
        // service therefore runs at most once for each pair of asst act ids it is asked about.
        Map<String, Boolean> billAsstMatchMap = new HashMap<>(8);//往来户是否匹配结果缓存 key为：主单往来户Id+往来单据往来户Id
        // In BOTP-only mode the source-row map is loaded once. The bill type and entry entity of
        // the first asst element stand for the whole asst list, and the first main element's bill
        // type is the target, so both lists must be non-empty here.
        if (scheme.isOnlyByBotp()) {
            String asstBill = asstList.get(0).getBillType();
            String entryType = asstList.get(0).getEntryEntityName();
            Set<Long> asstIds = new HashSet<>(asstList.size());
            List<Long> asstEntryIds = new ArrayList<>(asstList.size());
            for (BillVerifyVO asst : asstList) {
                asstIds.add(asst.getId());
                asstEntryIds.add(asst.getEntryId());
            }

            // isMatch reads this map keyed by asst entry id and compares the value with the main
            // entry id to decide a BOTP link.
            entryRowBotpMap = BOTPHelper.loadSourceRowIdsMap(asstBill, entryType, asstIds.toArray(new Long[0]), asstEntryIds.toArray(new Long[0]), mainList.get(0).getBillType());
        }
        for (BillVerifyVO main : mainList) {
            List<BillVerifyVO> matchAsstList = new ArrayList<>();
            for (BillVerifyVO asst : asstList) {
                // Zero remainders are filtered before isMatch runs. Earlier mains in this loop may
                // already have consumed an asst, and skipping it first also avoids a needless
                // customized-service call.
                if (asst.getEntryUnSettleQty().compareTo(ZERO) != 0 && isMatch(main, asst, scheme, entryRowBotpMap,asstactIdToMasterIdMap,billAsstMatchMap , isAsstActMatch)) {
                    matchAsstList.add(asst);
                }
            }
            if (matchAsstList.size() > 0) {
                // The all-verify shortcut needs exactly one matched asst. With two or more matches
                // the per-asst path below is used even if an asst is flagged all-verify.
                if ((scheme.isOnlyByBotp() || scheme.isOnlyByCoreBill()) && matchAsstList.size() == 1 && matchAsstList.get(0).isAllVerify()) {
                    List<BillVerifyVO> mainAllVerifyList = new ArrayList<>();
                    mainAllVerifyList.add(main);
                    resultList.addAll(allVerify(mainAllVerifyList, matchAsstList, scheme, verifyType));
                    // allVerify does not change the VOs. Both remainders are therefore zeroed here
                    // so the main stops and the asst is skipped by later mains.
                    main.setEntryUnSettleQty(BigDecimal.ZERO);
                    matchAsstList.get(0).setEntryUnSettleQty(BigDecimal.ZERO);
                } else {
                    for (BillVerifyVO asst : matchAsstList) {
                        // buildVerifyRecord lowers the main remainder on each pass. Once it
                        // reaches zero, the remaining matched assts produce no record for this
                        // main.
                        if (main.getEntryUnSettleQty().compareTo(BigDecimal.ZERO) == 0) {
                            break;
                        }
                        if (asst.getEntryUnSettleQty().compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        VerifyRecordVO result = new VerifyRecordVO();
                        // Wrapping the single asst in its own list makes each record carry exactly
                        // one entry, giving one record per main/asst pair.
                        List<BillVerifyVO> tempAsstList = new ArrayList<>(1);
                        tempAsstList.add(asst);
                        buildVerifyRecord(main, tempAsstList, scheme, result, verifyType);
                        resultList.add(result);
                    }
                }
            }
        }
        return resultList;
    }

    /**
     * Only bd_supplier and bd_customer asst types are collected, from both lists; other types
     * never reach the query. Each base-data table is queried at most once, with an "in" filter on
     * the collected ids.
     */
    private static Map<Long, Long> buildMapForAsstactIdToMasterId(List<BillVerifyVO> mainList, List<BillVerifyVO> asstList) {
        Map<Long, Long> asstactIdToMasterIdMap = new HashMap<>(16);
        Set<Long> supplierIdSet = new HashSet<>(64);
        Set<Long> customerIdSet = new HashSet<>(64);
        for (BillVerifyVO main : mainList) {
            if ("bd_supplier".equals(main.getAsstActType())) {
                supplierIdSet.add(main.getAsstActId());
            }
            if ("bd_customer".equals(main.getAsstActType())) {
                customerIdSet.add(main.getAsstActId());
            }
        }

        for (BillVerifyVO asst : asstList) {
            if ("bd_supplier".equals(asst.getAsstActType())) {
                supplierIdSet.add(asst.getAsstActId());
            }
            if ("bd_customer".equals(asst.getAsstActType())) {
                customerIdSet.add(asst.getAsstActId());
            }
        }

        String selectField = "id,masterid";
        // With no supplier ids the supplier query is skipped entirely, so the returned map can be
        // empty.
        if (supplierIdSet.size() > 0) {
            DynamicObjectCollection supplierCollection = QueryServiceHelper.query("bd_supplier", selectField, new QFilter[]{new QFilter("id", "in", supplierIdSet)});
            asstactIdToMasterIdMap.putAll(supplierCollection.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getLong("masterid"))));
        }
        if (customerIdSet.size() > 0) {
            DynamicObjectCollection customerCollection = QueryServiceHelper.query("bd_customer", selectField, new QFilter[]{new QFilter("id", "in", customerIdSet)});
            // Suppliers and customers share one map. If the same id appeared in both tables, the
            // customer's master id written here would replace the supplier's.
            asstactIdToMasterIdMap.putAll(customerCollection.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getLong("masterid"))));
        }
        return asstactIdToMasterIdMap;
    }

    /**
     * 全部核销
     *
     */
    public static List<VerifyRecordVO> allVerify(List<BillVerifyVO> mainList, List<BillVerifyVO> asstList, SettleSchemeVO scheme, String verifyType) {
        // Only the first element of mainList is used, so extra mains are ignored. The header takes
        // the main's whole unsettled quantity, and each asst passing isAllVerifyMatch becomes an
        // entry with its whole unsettled quantity. No VO field is changed here; verify zeroes the
        // remainders itself.
        List<VerifyRecordVO> resultList = new ArrayList<>();
        BillVerifyVO main = mainList.get(0);
        VerifyRecordVO result = new VerifyRecordVO();
        result.setPrecision(main.getPrecision());
        result.setBasePrecision(main.getBasePrecision());
        result.setSettleDate(new Date());
        result.setCreatorId(RequestContext.get().getCurrUserId());
        result.setOrgId(main.getOrgId());
        result.setCurrencyId(main.getCurrencyId());
        result.setMaterialId(main.getEntryMaterialId());
        result.setMeasureunitId(main.getEntryMeasureUnitId());
        result.setBaseunitId(main.getEntryBaseUnitId());
        result.setBillNo(main.getBillNo());
        result.setBillDate(main.getBizdate());
        result.setBillType(main.getBillType());
        result.setQty(main.getEntryQty());
        // Two conversions of the same unsettled quantity: a factor of ONE with the measure unit
        // gives the bill-unit verify quantity, and the unit coefficient with the base unit gives
        // the base verify quantity.
        BigDecimal mainVerifyQty = UnitConvertHelper.getBaseunitqty(main.getEntryUnSettleQty(), ONE, main.getEntryMeasureUnit());
        result.setVerifyQty(mainVerifyQty);
        BigDecimal convertRate = main.getUnitCoefficient();
        BigDecimal mainVerifyBaseQty = UnitConvertHelper.getBaseunitqty(main.getEntryUnSettleQty(), convertRate, main.getEntryBaseUnit());
        result.setVerifyBaseQty(mainVerifyBaseQty);
        result.setMainPayableAmt(main.getEntryPayableAmt());
        // The total is price times unsettled quantity, rounded HALF_UP to the main precision. For
        // example, price 12.345 times quantity 3 gives 37.035, which becomes 37.04 at precision 2.
        result.setTotalSettleAmt(main.getPrice().multiply(main.getEntryUnSettleQty()).setScale(main.getPrecision(), RoundingMode.HALF_UP));
        result.setAsstActType(main.getAsstActType());
        result.setAsstActId(main.getAsstActId());
        result.setMainBillId(main.getId());
        result.setMainBillEntryId(main.getEntryId());
        result.setSettleType(verifyType);
        result.setBaseCurrencyId(main.getBaseCurrencyId());
        result.setQuotation(main.getQuotation());
        result.setExchangeRate(main.getExchangeRate());
        // Running total of the entries' tax-inclusive amounts. Entries whose tax price is null add
        // nothing to it.
        BigDecimal verifyTaxAmt = ZERO;

        for (BillVerifyVO asst : asstList) {
            if (isAllVerifyMatch(main, asst)) {
                VerifyRecordEntryVO entryVO = new VerifyRecordEntryVO();
                // The entry is added to the record before its fields are set. Because the list
                // holds the same object, the setters that follow still show up in the record.
                result.getVrEntrys().add(entryVO);
                entryVO.setPrecision(asst.getPrecision());
                entryVO.setBasePrecision(asst.getBasePrecision());
                entryVO.setBillNum(asst.getBillNo());
                entryVO.setBillDate(asst.getBizdate());
                entryVO.setBillType(asst.getBillType());
                entryVO.setCurrencyId(asst.getCurrencyId());
                entryVO.setQty(asst.getEntryQty());
                BigDecimal asstVerifyQty = UnitConvertHelper.getBaseunitqty(asst.getEntryUnSettleQty(), ONE, asst.getEntryMeasureUnit());
                entryVO.setVerifyQty(asstVerifyQty);
                BigDecimal asstConvertRate = asst.getUnitCoefficient();
                BigDecimal asstVerifyBaseQty = UnitConvertHelper.getBaseunitqty(asst.getEntryUnSettleQty(), asstConvertRate, asst.getEntryBaseUnit());
                entryVO.setVerifyBaseQty(asstVerifyBaseQty);
                entryVO.setPayableAmt(asst.getEntryPayableAmt());
                // A zero unsettled amount means the amount is rebuilt as price times unsettled
                // quantity. Otherwise the stored remainder is reused, rounded HALF_UP to asst
                // precision; for example, 100.005 becomes 100.01 at precision 2.
                if (asst.getEntryUnSettleAmt().compareTo(ZERO) == 0) {
                    entryVO.setSettleAmt(asst.getPrice().multiply(asst.getEntryUnSettleQty()).setScale(asst.getPrecision(), RoundingMode.HALF_UP));
                } else {
                    entryVO.setSettleAmt(asst.getEntryUnSettleAmt().setScale(asst.getPrecision(), RoundingMode.HALF_UP));
                }
                // The tax-inclusive amount is price-with-tax times the asst's whole unsettled
                // quantity, rounded to asst precision, and is only set when a tax price exists.
                if (asst.getPriceTax() != null) {
                    entryVO.setVerifyAmt(asst.getPriceTax().multiply(asst.getEntryUnSettleQty()).setScale(asst.getPrecision(), RoundingMode.HALF_UP));
                    verifyTaxAmt = verifyTaxAmt.add(entryVO.getVerifyAmt());
                }
                entryVO.setAsstActType(asst.getAsstActType());
                entryVO.setAsstActId(asst.getAsstActId());
                entryVO.setMaterielId(asst.getEntryMaterialId());
                entryVO.setMeasureunitId(asst.getEntryMeasureUnitId());
                entryVO.setBaseunitId(asst.getEntryBaseUnitId());
                entryVO.setBillId(asst.getId());
                entryVO.setBillEntryId(asst.getEntryId());
                entryVO.setBaseCurrencyId(asst.getBaseCurrencyId());
                entryVO.setQuotation(asst.getQuotation());
                entryVO.setExchangeRate(asst.getExchangeRate());


                // The MainBill* and ConBill* fields come from the main VO, so every entry of this
                // record carries the same values for them.
                entryVO.setMainBillEntity(main.getMainBillEntity());
                entryVO.setMainBillNumber(main.getMainBillNumber());
                entryVO.setMainBillId(main.getMainBillId());
                entryVO.setMainBillEntryId(main.getMainBillEntryId());
                entryVO.setMainBillEntrySeq(main.getMainBillEntrySeq());
                entryVO.setConBillEntity(main.getConBillEntity());
                entryVO.setConBillNumber(main.getConBillNumber());
                entryVO.setConBillRowNum(main.getConBillRowNum());
                entryVO.setConBillId(main.getConBillId());
                entryVO.setConBillEntryId(main.getConBillEntryId());

            }
        }
        // The header tax amount is made to share the sign of the verify quantity. For example,
        // verify quantity -5 with an entry sum of 50 gives -50. A zero on either side counts as
        // the same direction and keeps the sum as is.
        if (sameDirection(result.getVerifyQty(), verifyTaxAmt)) {
            result.setVerifyAmt(verifyTaxAmt);
        } else {
            result.setVerifyAmt(verifyTaxAmt.negate());
        }
        // When no asst passed isAllVerifyMatch the record is dropped and an empty list is
        // returned.
        if (result.getVrEntrys() != null && result.getVrEntrys().size() > 0) {
            resultList.add(result);
        }
        return resultList;
    }

    /**
     * 判断生成单据分录于对应关系
     * @param main
     * @param asst
     * @param scheme
     * @param botpMap
     * @param asstTypeToMasterIdMap
     * @param billAsstMatchMap
     * @return
     */
    private static boolean isMatch(BillVerifyVO main, BillVerifyVO asst, SettleSchemeVO scheme, Map<Long, Long> botpMap, Map<Long, Long> asstTypeToMasterIdMap, Map<String, Boolean> billAsstMatchMap, String isAsstActMatch) {
        // Direction rules come first. sameDirection treats zero as agreeing with any sign, so a
        // pair where either quantity is zero is rejected for the same bill type but still passes
        // the different-type check.
        boolean isMatch = false;
        //单据类型相同时数量要异向
        if (main.getBillType().equals(asst.getBillType()) && sameDirection(main.getEntryUnSettleQty(), asst.getEntryUnSettleQty())) {
            return false;
        }

        //单据类型不同时数量要同向
        if (!main.getBillType().equals(asst.getBillType()) && !sameDirection(main.getEntryUnSettleQty(), asst.getEntryUnSettleQty())) {
            return false;
        }

        // BOTP mode requires equal present flags and a matching org and asst act. The pair then
        // matches if the asst's source bill id equals the main entry id, or if the BOTP map sends
        // the asst entry id to the main entry id. For example, main entry 501 with botpMap
        // {900→501} matches asst entry 900.
        if (scheme.isOnlyByBotp()) {
            long entryId = main.getEntryId();
            // This is an exclusive-or of the present flags: a present and a non-present entry
            // never match in BOTP mode.
            if (main.isPresent() && !asst.isPresent() || (!main.isPresent() && asst.isPresent())) {
                return false;
            }
            //判断组织和往来户是否匹配
            boolean isMatchForOrgIdAndAsstActId = isMatchForOrgIdAndAsstActId(main, asst, asstTypeToMasterIdMap,billAsstMatchMap);
            if (isMatchForOrgIdAndAsstActId) {
                if (entryId == asst.getEntrySouBillId()) {
                    isMatch = true;
                }
                // containsKey is checked before get because the map returns a Long that is unboxed
                // to compare with the long entryId, and a missing key would unbox null.
                if (!botpMap.isEmpty() && botpMap.containsKey(asst.getEntryId()) && botpMap.get(asst.getEntryId()) == entryId) {
                    isMatch = true;
                }
            }

        } else if (scheme.isOnlyByCoreBill()) {
            //判断核心单据号是否不为空 且 核心行号（不为零） 且 核心单据号、核心行号相同
            if (!ObjectUtils.isEmpty(main.getEntryCoreBillNum()) && !main.getEntryCoreBillseq().equals("0") && main.getEntryCoreBillNum().equals(asst.getEntryCoreBillNum()) && main.getEntryCoreBillseq().equals(asst.getEntryCoreBillseq())) {
                // Reached only when the main core bill number is non-empty, the main core sequence
                // is not the string "0", and both number and sequence equal the asst's. The org
                // and asst act check runs before the material and present checks below.
                boolean isMatchForOrgIdAndAsstActId = isMatchForOrgIdAndAsstActId(main, asst, asstTypeToMasterIdMap,billAsstMatchMap);
                logger.info("核心单据号匹配组织和往来户匹配结果："+isMatchForOrgIdAndAsstActId);
                boolean isMaterialInfoMatch = isMaterialInfoMatch(main, asst, isAsstActMatch);
                logger.info("核心单据号匹配物料信息匹配结果："+isMaterialInfoMatch);
                // The core-bill match also needs the same material id, equal present flags, and
                // the material detail check, all combined with the org and asst act result.
                isMatch = (main.getEntryMaterialId() == asst.getEntryMaterialId()) &&
                        ((main.isPresent() && asst.isPresent()) || (!main.isPresent() && !asst.isPresent())) &&
                        isMatchForOrgIdAndAsstActId && isMaterialInfoMatch;
            }

        } else if (scheme.isManual()) {
            // Manual mode checks only the material id and present flags; org, asst act and core
            // bill fields are not compared.
            if ((main.getEntryMaterialId() == asst.getEntryMaterialId()) && ((main.isPresent() && asst.isPresent()) || (!main.isPresent() && !asst.isPresent()))) {
                isMatch = true;
            }
        }
        // A scheme that is none of BOTP-only, core-bill-only or manual leaves isMatch false, so no
        // asst matches.
        return isMatch;
    }

    /**
     * 判断数据是否根据组织和客户往来户匹配
     * @param main
     * @param asst
     * @param asstTypeToMasterIdMap
     * @return
     */
    private static boolean isMatchForOrgIdAndAsstActId(BillVerifyVO main, BillVerifyVO asst, Map<Long, Long> asstTypeToMasterIdMap,Map<String, Boolean> billAsstMatchMap) {
        // The org ids must match first. With equal asst act ids the result is true without a
        // service call. Otherwise the customized control service decides and its answer is cached
        // in billAsstMatchMap for later pairs in the same verify call.
        boolean isMatch = true;
        boolean isMatchForOrg = main.getOrgId() == asst.getOrgId();
        isMatch = isMatchForOrg;
        if (isMatch == false){
            return false;
        }

        //判断往来户是否要匹配
        if(main.getAsstActId() != asst.getAsstActId()){
            boolean isMatchForAsst = false;
            // The key joins the two ids with no separator. For example, main asst act 12 and asst
            // asst act 345 give key "12345".
            String key = main.getAsstActId() + "" + asst.getAsstActId();
            Boolean asstMatch = billAsstMatchMap.get(key);
            if(asstMatch == null){
                // The service receives Boolean.TRUE and an argument array of main, asst and the
                // master-id map. Its return value is cast to Boolean before it is cached.
                asstMatch = (Boolean) ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0001", Boolean.TRUE, new Object[]{main, asst, asstTypeToMasterIdMap});
                billAsstMatchMap.put(key,asstMatch);
            }
            isMatchForAsst = asstMatch;
            isMatch = isMatchForOrg && isMatchForAsst;
        }
        return isMatch;
    }

    /**
     * 判断物料信息是否匹配
     * @param main
     * @param asst
     * @param isAsstActMatch
     * @return
     */
    private static boolean isMaterialInfoMatch(BillVerifyVO main, BillVerifyVO asst, String isAsstActMatch){
        // When the switch is on, the material version, auxiliary property, configured code number
        // and track number must all agree. Any value other than null or "true" (for example
        // "false") skips these checks and returns true.
        boolean isMatch = true;
        if(isAsstActMatch == null || "true".equals(isAsstActMatch)){
            isMatch = (main.getEntryMaterialVersion() == asst.getEntryMaterialVersion());
            // The auxiliary property is compared with equals on the main side, so the main's value
            // must be non-null whenever the switch is on.
            isMatch = isMatch && (main.getEntryMaterialAuxProp().equals(asst.getEntryMaterialAuxProp()));
            isMatch = isMatch && (main.getEntryMaterialConfigNumber() == asst.getEntryMaterialConfigNumber());
            isMatch = isMatch && (main.getEntryMaterialTrackNumber() == asst.getEntryMaterialTrackNumber());
        }
        return isMatch;
    }


    private static boolean isAllVerifyMatch(BillVerifyVO main, BillVerifyVO asst) {
        // Uses the same direction rules as isMatch, then compares only material id and present
        // flags. When called from verify, the asst has already passed isMatch, so org, asst act
        // and core bill were checked there.
        boolean isMatch = false;
        //单据类型相同时数量要异向
        if (main.getBillType().equals(asst.getBillType()) && sameDirection(main.getEntryUnSettleQty(), asst.getEntryUnSettleQty())) {
            return false;
        }

        //单据类型不同时数量要同向
        if (!main.getBillType().equals(asst.getBillType()) && !sameDirection(main.getEntryUnSettleQty(), asst.getEntryUnSettleQty())) {
            return false;
        }

        if ((main.getEntryMaterialId() == asst.getEntryMaterialId()) && ((main.isPresent() && asst.isPresent()) || (!main.isPresent() && !asst.isPresent()))) {
            isMatch = true;
        }
        return isMatch;
    }


    /**
     * For each asst, works out both remaining base quantities and takes the smaller absolute value
     * as this verification, derives the asst quantity in its bill unit, and computes the amounts.
     * It then adds an entry and reduces the asst and main remainders in place. After the loop the
     * header is filled from the main and the accumulated totals.
     */
    private static void buildVerifyRecord(BillVerifyVO main, List<BillVerifyVO> matchAsstList, SettleSchemeVO scheme, VerifyRecordVO result, String verifyType) {
        BigDecimal mainCurVerifyBaseQty = ZERO;// 主单本次核销基本单位数量，保存到verifyrecord主单基本单位核销数量
        BigDecimal mainVerifyBaseQtyCV = ZERO;// 主单本次基本单位核销数量，用于换算主单单位核销数量
        BigDecimal asstCurVerifyBaseQty = ZERO;// 往来单据当前核销基本单位数量，用于保存到verifyrecordentry
        BigDecimal asstCurVerifyQty = ZERO;// 往来单据当前核销数量，用于获取往来单据核销数量，用于保存到verifyrecordentry
        BigDecimal asstCurVerifyAmt = ZERO;// 往来单据当前核销金额，用于保存到verifyrecordentry
        BigDecimal verifyTaxAmt = ZERO;// 含税核销金额合计
        // A null unit coefficient is treated as 1, so base and bill quantities are equal for that
        // main.
        BigDecimal convertRate = main.getUnitCoefficient() == null ? ONE : main.getUnitCoefficient();// 主单单位换算系数
        boolean isArfinSelf = false;// 应收表内核销标识
        boolean isSalout = false;// 销售出库表内核销标识
        // The main's remainder before any verification in this call. The revcfm-to-revcfm rule at
        // the end compares against it.
        BigDecimal mainEUnVerifyQty = main.getEntryUnSettleQty();// 主单分录核销前的未核销数量
        BigDecimal mainQty = main.getEntryQty();
        BigDecimal mainBaseQty = main.getBaseUnitQty();
        for (BillVerifyVO asst : matchAsstList) {
            BigDecimal mainUnVerifyQty = main.getEntryUnSettleQty();//主单对应往来单据的未核销数量基于主单单位
            BigDecimal mainUnVerifyBaseQty;//主单对应往来单据的未核销数量基于主单基本单位
            // While nothing of the main has been verified yet, the stored base quantity is used
            // instead of multiplying by the coefficient. This avoids rounding drift: quantity 3
            // with coefficient 0.3333 would give 0.9999 where the stored base quantity is 1.
            if (mainQty.compareTo(mainUnVerifyQty)==0){
                mainUnVerifyBaseQty = mainBaseQty;
            }else {
                mainUnVerifyBaseQty = mainUnVerifyQty.multiply(convertRate);
            }
            // Stops once the main is fully consumed; later assts in the list get no entries.
            if (mainUnVerifyQty.compareTo(BigDecimal.ZERO) == 0){
                break;
            }
            BigDecimal asstQty = asst.getEntryQty();
            BigDecimal asstUnVerifyQty = asst.getEntryUnSettleQty();//往来单据分录未核销数量
            // An asst already consumed by an earlier main is skipped, but the loop goes on to the
            // next asst.
            if (asstUnVerifyQty.compareTo(BigDecimal.ZERO) == 0){
                continue;
            }
            BigDecimal asstConvertRate = asst.getUnitCoefficient() == null ? ONE : asst.getUnitCoefficient();
            BigDecimal asstUnVerifyBaseQty;//往来单据对应主单的未核销数量（基本单位）
            // Same shortcut as for the main: an untouched asst uses its stored base quantity
            // rather than remainder times coefficient.
            if (asstQty.compareTo(asstUnVerifyQty) ==0 ){
                asstUnVerifyBaseQty = asst.getBaseUnitQty();
            }else {
                asstUnVerifyBaseQty = asstUnVerifyQty.multiply(asstConvertRate);
            }

            //取主单与往来单据未核销基本数量中绝对值较小者作为本次核销数量
            if (main.getBillType().equals(asst.getBillType())) {
                //若为同一单据类型，主单与往来单据数量异向
                asstCurVerifyBaseQty = mainUnVerifyBaseQty.abs().compareTo(asstUnVerifyBaseQty.abs()) >= 0 ? asstUnVerifyBaseQty : mainUnVerifyBaseQty.negate();
            } else {
                //若为不同单据类型，主单与往来单据数量同向
                asstCurVerifyBaseQty = mainUnVerifyBaseQty.abs().compareTo(asstUnVerifyBaseQty.abs()) >= 0 ? asstUnVerifyBaseQty : mainUnVerifyBaseQty;
            }

            // The chosen base quantity comes from the comparison above. For example, with
            // different types, main 10 and asst 4 give 4, while main 3 and asst 4 give 3. With the
            // same type, main 3 and asst -4 give -3. If the choice equals the asst's whole
            // remainder its bill quantity is reused; otherwise it is divided by the asst
            // coefficient at scale 10.
            if (asstCurVerifyBaseQty.compareTo(asstUnVerifyBaseQty)==0){
                asstCurVerifyQty=asstUnVerifyQty;
            }else {
            //计算核销数量
                asstCurVerifyQty =asstCurVerifyBaseQty.divide(asstConvertRate, 10, RoundingMode.HALF_UP);
            }
            // The amount is left unrounded here; each branch below rounds it or replaces it before
            // storing.
            asstCurVerifyAmt = asst.getPrice().multiply(asstCurVerifyQty);
            BigDecimal tempMainVerifyBaseQty = ZERO;
            // The main's consumed base quantity takes the sign of the main's own remainder, not of
            // the asst's. For example, a main remainder of -5 with a chosen asst quantity of 3
            // consumes -3.
            if (mainUnVerifyQty.compareTo(ZERO) > 0) {
                //主单本次核销数量与主单未核销数量同向
                tempMainVerifyBaseQty = asstCurVerifyBaseQty.abs();
                mainVerifyBaseQtyCV = mainVerifyBaseQtyCV.add(tempMainVerifyBaseQty);
                // Two running totals are kept. mainVerifyBaseQtyCV is the raw sum, later converted
                // back to the main unit. mainCurVerifyBaseQty passes each part through
                // getBaseunitqty with the asst's base unit and is stored as the header base
                // quantity.
                mainCurVerifyBaseQty = mainCurVerifyBaseQty.add(UnitConvertHelper.getBaseunitqty(tempMainVerifyBaseQty, ONE, asst.getEntryBaseUnit()));
            } else {
                tempMainVerifyBaseQty = asstCurVerifyBaseQty.abs().negate();
                mainVerifyBaseQtyCV = mainVerifyBaseQtyCV.add(tempMainVerifyBaseQty);
                mainCurVerifyBaseQty = mainCurVerifyBaseQty.add(UnitConvertHelper.getBaseunitqty(tempMainVerifyBaseQty, ONE, asst.getEntryBaseUnit()));
            }

            //最后再生成分录指定分录到汇总记录
            VerifyRecordEntryVO entryVO = new VerifyRecordEntryVO();
            entryVO.setPrecision(asst.getPrecision());
            entryVO.setBasePrecision(asst.getBasePrecision());//设置结算精度，用于保存结算本位币的时候使用
            entryVO.setBillNum(asst.getBillNo());
            entryVO.setBillDate(asst.getBizdate());
            entryVO.setBillType(asst.getBillType());
            entryVO.setCurrencyId(asst.getCurrencyId());
            entryVO.setQty(asst.getEntryQty());//数量
            entryVO.setVerifyBaseQty(UnitConvertHelper.getBaseunitqty(asstCurVerifyBaseQty, ONE, asst.getEntryBaseUnit()));//核销数量（基本单位）
            entryVO.setVerifyQty(asstCurVerifyQty);//核销数量对应单据单位
            entryVO.setPayableAmt(asst.getEntryPayableAmt());//应付金额
            //销售出库单核销收入确认单且往来单据全部核销时，核销金额取收入确认单的剩余未核销金额
            if (asstCurVerifyQty.compareTo(asstUnVerifyQty) == 0 && "im_saloutbill".equals(main.getBillType()) && "ar_revcfmbill".equals(asst.getBillType())){
                entryVO.setSettleAmt(asst.getEntryUnSettleAmt());//核销金额
            }else if (asstCurVerifyQty.compareTo(asstUnVerifyQty) == 0 && "ar_revcfmbill".equals(main.getBillType()) && "ar_revcfmbill".equals(asst.getBillType())){
                entryVO.setSettleAmt(asst.getEntryUnSettleAmt());//收入确认单之间核销，核销金额取剩余未核销金额
                // Set only in the revcfm-to-revcfm full case. The header uses this flag to take
                // the main's remaining amount as the total.
                isArfinSelf = true;
            }else {
                BigDecimal tempVerifyAmt = asstCurVerifyAmt.setScale(asst.getPrecision(), RoundingMode.HALF_UP);
                entryVO.setSettleAmt(tempVerifyAmt);//核销金额
                asst.setEntryUnSettleAmt(asst.getEntryUnSettleAmt().subtract(tempVerifyAmt));//更新剩余未核销金额
            }
            //标记销售出库单之间进行核销
            if("im_saloutbill".equals(main.getBillType()) && "im_saloutbill".equals(asst.getBillType())){
                // Set whenever main and asst are both sales outbound bills, whether or not the
                // asst was fully consumed.
                isSalout = true;
            }
            if (asst.getPriceTax() != null) {
                // The tax-inclusive amount uses this pass's bill-unit quantity and is summed for
                // the header.
                entryVO.setVerifyAmt(asst.getPriceTax().multiply(asstCurVerifyQty).setScale(asst.getPrecision(), RoundingMode.HALF_UP));//核销金额(含税)
                verifyTaxAmt = verifyTaxAmt.add(entryVO.getVerifyAmt());
            }
            entryVO.setAsstActType(asst.getAsstActType());
            entryVO.setAsstActId(asst.getAsstActId());
            entryVO.setMaterielId(asst.getEntryMaterialId());
            entryVO.setMeasureunitId(asst.getEntryMeasureUnitId());
            entryVO.setBaseunitId(asst.getEntryBaseUnitId());
            entryVO.setBillId(asst.getId());
            // The revcfm id fields are given the same asst bill and entry ids as the plain bill id
            // fields.
            entryVO.setRevcfmBillId(asst.getId());
            entryVO.setBillEntryId(asst.getEntryId());
            entryVO.setRevcfmBillEntryId(asst.getEntryId());
            entryVO.setBaseCurrencyId(asst.getBaseCurrencyId());
            entryVO.setQuotation(asst.getQuotation());
            entryVO.setExchangeRate(asst.getExchangeRate());

            entryVO.setMainBillEntity(main.getMainBillEntity());
            entryVO.setMainBillNumber(main.getMainBillNumber());
            entryVO.setMainBillId(main.getMainBillId());
            entryVO.setMainBillEntryId(main.getMainBillEntryId());
            entryVO.setMainBillEntrySeq(main.getMainBillEntrySeq());
            entryVO.setConBillEntity(main.getConBillEntity());
            entryVO.setConBillNumber(main.getConBillNumber());
            entryVO.setConBillRowNum(main.getConBillRowNum());
            entryVO.setConBillId(main.getConBillId());
            entryVO.setConBillEntryId(main.getConBillEntryId());

            result.getVrEntrys().add(entryVO);
            // The asst remainder drops by the bill-unit quantity, so a later main sees only what
            // is left of it.
            asst.setEntryUnSettleQty(asst.getEntryUnSettleQty().subtract(asstCurVerifyQty));// 更新剩余未核销数量
            // The main remainder drops by the consumed base quantity divided by the main
            // coefficient at scale 10. For example, 3 base units with coefficient 0.5 remove 6
            // from the main.
            main.setEntryUnSettleQty(main.getEntryUnSettleQty().subtract(tempMainVerifyBaseQty.divide(convertRate, 10, RoundingMode.HALF_UP)));
            logger.info(main.getBillNo() + "/" + main.getEntryId() + "-tempMainVerifyBaseQty:" + tempMainVerifyBaseQty + ",main unverifyqty: -" + main.getEntryUnSettleQty());
        }
        
        //生成汇总记录
        result.setPrecision(main.getPrecision());
        // Header fields are set only after the loop so the quantity and amount totals cover every
        // entry added above.
        result.setBasePrecision(main.getBasePrecision());//设置结算方案精度，记录表精度
        result.setSettleDate(new Date());//结算日期取服务器当前日期
        result.setCreatorId(RequestContext.get().getCurrUserId());
        result.setOrgId(main.getOrgId());
        result.setCurrencyId(main.getCurrencyId());
        result.setMaterialId(main.getEntryMaterialId());
        result.setMeasureunitId(main.getEntryMeasureUnitId());
        result.setBaseunitId(main.getEntryBaseUnitId());
        result.setBillNo(main.getBillNo());
        result.setBillDate(main.getBizdate());
        result.setBillType(main.getBillType());
        result.setQty(main.getEntryQty());//数量
        result.setVerifyBaseQty(mainCurVerifyBaseQty);//核销数量基本单位
        BigDecimal mainVeiryQty;
        // If the whole base quantity of the main was verified, the main's own entry quantity is
        // used. Otherwise the raw base sum is converted back through the coefficient. For example,
        // entry quantity 10 with base quantity 5 fully verified gives 10 directly.
        if (mainBaseQty.compareTo(mainCurVerifyBaseQty) == 0){
            mainVeiryQty = mainQty;
        }else {
            mainVeiryQty = UnitConvertHelper.getUnitQty(mainVerifyBaseQtyCV,convertRate,main.getEntryMeasureUnit());
        }
        result.setVerifyQty(mainVeiryQty);//核销数量对应单据单位
        result.setMainPayableAmt(main.getEntryPayableAmt());//主单应付金额
        //表内核销且主单全部核销时，核销总金额取主单剩余未核销金额
        if (isArfinSelf && mainVeiryQty.compareTo(mainEUnVerifyQty) == 0 || isSalout && mainVeiryQty.compareTo(main.getEntryQty()) == 0){
            result.setTotalSettleAmt(main.getEntryUnSettleAmt());
        }else {
        //按核销数量计算核销总金额
        result.setTotalSettleAmt(main.getPrice().multiply(mainVeiryQty).setScale(main.getPrecision(), RoundingMode.HALF_UP));//核销总金额
        }
        // The main's remaining amount is lowered by this record's total, so a later pair with the
        // same main in this verify call starts from the reduced value.
        main.setEntryUnSettleAmt(main.getEntryUnSettleAmt().subtract(result.getTotalSettleAmt()));//更新剩余未核销金额
        // Same sign rule as allVerify: the tax total is negated when its sign is opposite to the
        // main verify quantity's.
        if (sameDirection(mainVeiryQty, verifyTaxAmt)) {
            result.setVerifyAmt(verifyTaxAmt);//核销金额(含税),正向为正向，负向则为负向
        } else {
            result.setVerifyAmt(verifyTaxAmt.negate());//核销金额(含税)方向与核销数量相反，正向为负向，负向则为正向
        }
        result.setAsstActType(main.getAsstActType());
        result.setAsstActId(main.getAsstActId());
        result.setMainBillId(main.getId());
        result.setMainBillEntryId(main.getEntryId());
        result.setBaseCurrencyId(main.getBaseCurrencyId());
        result.setQuotation(main.getQuotation());
        result.setExchangeRate(main.getExchangeRate());
        result.setSettleType(verifyType);
    }

    /**
     * Reads a saved ar_verifyrecord back into a VO, with header and entry ids, types, quantities
     * and amounts only. verifyamount maps to TotalSettleAmt and verifytaxamount to VerifyAmt, the
     * reverse of converVO2Dyn. Bill numbers, dates, currencies, precisions and exchange data are
     * not read.
     */
    public static VerifyRecordVO converDyn2VO(DynamicObject result) {
        VerifyRecordVO recordVO = new VerifyRecordVO();
        recordVO.setOrgId(result.getLong("org.id"));
        recordVO.setBillType(result.getString("billtype"));
        recordVO.setMainBillId(result.getLong("billid"));
        recordVO.setMainBillEntryId(result.getLong("billentryid"));
        recordVO.setQty(result.getBigDecimal("qty"));
        recordVO.setMeasureunitId(result.getLong("measureunit.id"));
        recordVO.setVerifyQty(result.getBigDecimal("verifyqty"));
        recordVO.setVerifyBaseQty(result.getBigDecimal("verifybaseqty"));
        recordVO.setMainPayableAmt(result.getBigDecimal("payableamount"));
        recordVO.setTotalSettleAmt(result.getBigDecimal("verifyamount"));
        recordVO.setVerifyAmt(result.getBigDecimal("verifytaxamount"));
        //核销方式、核销关系
        recordVO.setSettleType(result.getString("verifytype"));
        recordVO.setSettleRela(result.getString("verifyrelation"));
        DynamicObjectCollection collection = result.getDynamicObjectCollection("entry");
        for (DynamicObject obj : collection) {
            VerifyRecordEntryVO entryVO = new VerifyRecordEntryVO();
            entryVO.setBillType(obj.getString("e_billtype"));
            entryVO.setBillId(obj.getLong("e_billid"));
            // As in buildVerifyRecord, the revcfm id fields are filled with the same values as the
            // bill id fields.
            entryVO.setRevcfmBillId(obj.getLong("e_billid"));
            entryVO.setBillEntryId(obj.getLong("e_billentryid"));
            entryVO.setRevcfmBillEntryId(obj.getLong("e_billentryid"));
            entryVO.setQty(obj.getBigDecimal("e_qty"));
            entryVO.setMeasureunitId(obj.getLong("e_measureunit.id"));
            entryVO.setVerifyQty(obj.getBigDecimal("e_verifyqty"));
            entryVO.setVerifyBaseQty(obj.getBigDecimal("e_verifybaseqty"));
            entryVO.setPayableAmt(obj.getBigDecimal("e_payableamount"));
            entryVO.setSettleAmt(obj.getBigDecimal("e_verifyamount"));
            entryVO.setVerifyAmt(obj.getBigDecimal("e_verifytaxamount"));
            recordVO.getVrEntrys().add(entryVO);
        }
        return recordVO;
    }

    /**
     * Builds one new ar_verifyrecord per VO, in list order, so index i of the array matches
     * element i of the list. Org objects are loaded from cache once per org id per call. The entry
     * item type is looked up once and reused for every record.
     */
    public static DynamicObject[] converVO2Dyn(List<VerifyRecordVO> resultList) {
        long start=System.currentTimeMillis();
        DynamicObject[] resultArr = new DynamicObject[resultList.size()];
        DynamicObjectType dt = null;
        Map<Long, DynamicObject> orgMap = new HashMap<>(8);
        for (int i = 0, size = resultList.size(); i < size; i++) {
            VerifyRecordVO vo = resultList.get(i);
            DynamicObject org = orgMap.get(vo.getOrgId());
            if (org == null) {
                // The org is loaded only the first time its id is seen in this call; later VOs of
                // the same org reuse the cached object.
                org = BusinessDataServiceHelper.loadSingleFromCache(vo.getOrgId(), "bos_org");
                orgMap.put(vo.getOrgId(), org);
            }
            DynamicObject result = BusinessDataServiceHelper.newDynamicObject("ar_verifyrecord");
            result.set("billno", vo.getBillNo());
            // Every record built here is created with bill status "C".
            result.set("billstatus", "C");
            result.set("billtype", vo.getBillType());
            result.set("billdate", vo.getBillDate());
            result.set("material", vo.getMaterialId());
            result.set("measureunit", vo.getMeasureunitId());
            result.set("baseunit", vo.getBaseunitId());
            result.set("qty", vo.getQty());
            result.set("verifyqty", vo.getVerifyQty());
            result.set("verifybaseqty", vo.getVerifyBaseQty());
            result.set("asstacttype", vo.getAsstActType());
            result.set("asstact", vo.getAsstActId());
            result.set("org", org);
            result.set("currency", vo.getCurrencyId());
            result.set("payableamount", vo.getMainPayableAmt());
            // The VO's settle sequence is written here; saveVerifyRecord assigns verifyseq again
            // from its own sequence map.
            result.set("verifyseq", vo.getSettleSeq());
            result.set("createtime", vo.getSettleDate());
            result.set("creator", vo.getCreatorId());
            result.set("verifytype", vo.getSettleType());
            result.set("verifyrelation", vo.getSettleRela());
            result.set("billid", vo.getMainBillId());
            result.set("billentryid", vo.getMainBillEntryId());
            // 核销记录表头结算本位币赋值
            String mainquotation = vo.getQuotation();
            BigDecimal mainexchangeRate = vo.getExchangeRate();
            int mainbasePrecision = vo.getBasePrecision();
            BigDecimal totalSettleAmt = vo.getTotalSettleAmt();
            BigDecimal verifyAmt = vo.getVerifyAmt();
            result.set("basecurrency", vo.getBaseCurrencyId());
            result.set("exchangerate", mainexchangeRate);
            result.set("verifyamount", totalSettleAmt);
            result.set("verifytaxamount", verifyAmt);

            //当汇率为空时不对结算本位币相关字段进行赋值
            if(vo.getExchangeRate()!=null){
                BigDecimal localverifyamt = QuotationHelper.getLocamtByQuotation(mainquotation, totalSettleAmt, mainexchangeRate, mainbasePrecision);
                result.set("localverifyamt", localverifyamt);
            }

            // All records are of the same entity, so the entry item type is resolved from metadata
            // on the first pass only.
            if (dt == null) {
                EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType(result.getDataEntityType().getName()).findProperty("entry");
                dt = prop.getDynamicCollectionItemPropertyType();
            }
            List<VerifyRecordEntryVO> entrys = vo.getVrEntrys();
            for (VerifyRecordEntryVO entry : entrys) {
                DynamicObject resultEntry = new DynamicObject(dt);
                resultEntry.set("e_billno", entry.getBillNum());
                resultEntry.set("e_billtype", entry.getBillType());
                resultEntry.set("e_billdate", entry.getBillDate());
                resultEntry.set("e_asstacttype", entry.getAsstActType());
                resultEntry.set("e_asstact", entry.getAsstActId());
                resultEntry.set("e_description", entry.getDescription());
                resultEntry.set("e_currency", entry.getCurrencyId());
                resultEntry.set("e_material", entry.getMaterielId());
                resultEntry.set("e_measureunit", entry.getMeasureunitId());
                resultEntry.set("e_baseunit", entry.getBaseunitId());
                resultEntry.set("e_qty", entry.getQty());
                resultEntry.set("e_payableamount", entry.getPayableAmt());
                resultEntry.set("e_verifyqty", entry.getVerifyQty());
                resultEntry.set("e_verifybaseqty", entry.getVerifyBaseQty());
                resultEntry.set("e_billid", entry.getBillId());
                resultEntry.set("e_billentryid", entry.getBillEntryId());

                // 核销记录分录结算本位币赋值
                resultEntry.set("e_basecurrency", entry.getBaseCurrencyId());
                String quotation = entry.getQuotation();
                BigDecimal exchangeRate = entry.getExchangeRate();
                int basePrecision = entry.getBasePrecision();
                BigDecimal settleAmt = entry.getSettleAmt();
                resultEntry.set("e_exchangerate", exchangeRate);
                resultEntry.set("e_verifyamount", settleAmt);
                resultEntry.set("e_verifytaxamount", entry.getVerifyAmt());
                //当汇率为空时不对结算本位币相关字段进行赋值
                if(entry.getExchangeRate()!=null){
                    BigDecimal eLocalverifyamt = QuotationHelper.getLocamtByQuotation(quotation, settleAmt, exchangeRate, basePrecision);
                    resultEntry.set("e_localverifyamt", eLocalverifyamt);
                }

                result.getDynamicObjectCollection("entry").add(resultEntry);
            }
            resultArr[i] = result;
        }
        long end=System.currentTimeMillis();
        logger.info("converVO2Dyn spend "+(end-start));
        return resultArr;
    }

    /**
     * Groups records by their verifyrelation value and keeps input order within each group. For
     * example, relations A, B, A give {A: [first, third], B: [second]}. A null relation is kept
     * under a null key, since HashMap allows it.
     */
    public static Map<String, List<DynamicObject>> classfyByRelation(DynamicObject[] entities) {
        Map<String, List<DynamicObject>> map = new HashMap<>(entities.length);
        for (DynamicObject entity : entities) {
            Set<String> keySet = map.keySet();
            String verifyRelation = entity.getString("verifyrelation");
            List<DynamicObject> objList = null;
            if (keySet.contains(verifyRelation)) {
                objList = map.get(verifyRelation);
            } else {
                objList = new ArrayList<>();
            }
            objList.add(entity);
            // The list is put back even for an existing key; that re-stores the same list object.
            map.put(verifyRelation, objList);
        }
        return map;
    }

    /**
     * Returns null for a null bill. If every e_unverifyqty is zero the bill is VERIFIED;
     * otherwise, if every e_verifiedqty is zero it is UNVERIFY; otherwise PARTVERIFY. For example,
     * unverify 0 and 5 with verified 10 and 0 gives PARTVERIFY. A bill with no entry rows counts
     * as VERIFIED.
     */
    public static String getBillVerifyStatus(DynamicObject bill) {
        if (bill == null) return null;
        DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("entry");
        boolean verified = true;
        for (DynamicObject entry : entryColl) {
            BigDecimal unverify = entry.getBigDecimal("e_unverifyqty");
            if (unverify.compareTo(ZERO) != 0) {
                verified = false;
                break;
            }
        }
        if (verified) return ARVerifyStatusEnum.VERIFIED.getValue();

        boolean unVerify = true;
        for (DynamicObject entry : entryColl) {
            BigDecimal unverify = entry.getBigDecimal("e_verifiedqty");
            if (unverify.compareTo(ZERO) != 0) {
                unVerify = false;
                break;
            }
        }
        if (unVerify) return ARVerifyStatusEnum.UNVERIFY.getValue();

        return ARVerifyStatusEnum.PARTVERIFY.getValue();
    }

    /**
     * Passes the dispose list to the inventory service's ARVerify or ARUnVerify in a requires-new
     * transaction. A null or empty list does nothing.
     */
    @Deprecated
    public static void invokeDisposeScmc(List<Map<String, Object>> disposeList, boolean isSettle) {
        if (disposeList != null && disposeList.size() > 0) {
            VerifyLogHelper.logInvokeScmcParam(disposeList, isSettle);
            // 在独立事务中调用库存服务，异常时回滚
            try (TXHandle tx = TX.requiresNew("verifyinvokeScmc")) {
                try {
                    if (isSettle) {
                        DispatchServiceHelper.invokeBizService("scmc", "im", "InvService", "ARVerify", new Object[]{disposeList});
                    } else {
                        DispatchServiceHelper.invokeBizService("scmc", "im", "InvService", "ARUnVerify", new Object[]{disposeList});
                    }
                } catch (Exception e) {
                    // The separate transaction is marked for rollback before the exception is
                    // rethrown, so its work is not kept when the try-with-resources closes it and
                    // the caller still sees the failure.
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * Multiplies the two signs, each -1, 0 or 1, and accepts a product of zero or more. The result
     * is true when the signs agree or either value is zero. For example, (-3, 0) is true and (-3,
     * 2) is false.
     */
    public static boolean sameDirection(BigDecimal a, BigDecimal b) {
        return a.compareTo(BigDecimal.ZERO) * b.compareTo(BigDecimal.ZERO) >= 0;
    }

    /**
     * Keeps the first cost row seen for each writeoffid. Rows are ordered by bizbillid and then
     * main account first, so within one bizbillid a main-account row wins over other accounts.
     */
    @Deprecated
    public static Map<Long, BigDecimal> getBaseUnitActualCost(List<Long> verifyRecordIds) {
        Map<Long, BigDecimal> baseUnitActualCost = new HashMap<>(16);
        QFilter writeOffIdf = new QFilter("entry.writeoffid", "in", verifyRecordIds);
        try (DataSet costDs = QueryServiceHelper.queryDataSet(VerifyServiceHelper.class.getName(), "cal_costrecord",
                "bizbillid,entry.writeoffid as writeoffid,entry.unitactualcost as unitactualcost",
                new QFilter[]{writeOffIdf}, "bizbillid,costaccount.ismainaccount desc")) {
            for (Row row : costDs) {
                baseUnitActualCost.putIfAbsent(row.getLong("writeoffid"), row.getBigDecimal("unitactualcost"));
            }
        }
        return baseUnitActualCost;
    }

    /**
     * Filters on both record ids and main bill ids with no ordering. putIfAbsent keeps whichever
     * row the data set returns first for each writeoffid.
     */
    public static Map<Long, BigDecimal> getBaseUnitActualCost(List<Long> verifyRecordIds, List<Long> mainBillIds) {
        Map<Long, BigDecimal> baseUnitActualCost = new HashMap<>(16);
        QFilter writeOffIdf = new QFilter("entry.writeoffid", "in", verifyRecordIds);
        QFilter bizbillIdf = new QFilter("bizbillid", "in", mainBillIds);
        try (DataSet costDs = QueryServiceHelper.queryDataSet(VerifyServiceHelper.class.getName(), "cal_costrecord",
                "bizbillid,entry.writeoffid as writeoffid,entry.unitactualcost as unitactualcost",
                new QFilter[]{writeOffIdf, bizbillIdf}, null)) {
            for (Row row : costDs) {
                baseUnitActualCost.putIfAbsent(row.getLong("writeoffid"), row.getBigDecimal("unitactualcost"));
            }
        }
        return baseUnitActualCost;
    }

    /**
     * The bookdate range is added only when both dates are given; with either one null, the query
     * has no date bound.
     */
    public static Map<Long, BigDecimal> getBaseUnitActualCost(List<Long> verifyRecordIds, List<Long> mainBillIds, Date startDate, Date endDate) {
        Map<Long, BigDecimal> baseUnitActualCost = new HashMap<>(16);
        QFilter filter = new QFilter("entry.writeoffid", "in", verifyRecordIds);
        filter.and(new QFilter("entry.writeoffid", "in", verifyRecordIds));
        filter.and(new QFilter("bizbillid", "in", mainBillIds));
        if (startDate != null && endDate != null) {
            filter.and(new QFilter("bookdate", ">=", startDate))
                    .and(new QFilter("bookdate", "<=", endDate));
        }
        try (DataSet costDs = QueryServiceHelper.queryDataSet(VerifyServiceHelper.class.getName(), "cal_costrecord",
                "bizbillid,entry.writeoffid as writeoffid,entry.unitactualcost as unitactualcost",
                new QFilter[]{filter}, null)) {
            for (Row row : costDs) {
                baseUnitActualCost.putIfAbsent(row.getLong("writeoffid"), row.getBigDecimal("unitactualcost"));
            }
        }
        return baseUnitActualCost;
    }

    /**
     * Walks main bills in ascending biz-date order and queries costs in batches of queryEntryCount
     * main ids, skipping mains with no records. Each batch is bounded by its first and last date.
     * For example, with a batch size of 2 and dates d1 ≤ d2 ≤ d3, the batches are [d1..d2] and
     * then [d3..d3].
     */
    public static Map<Long, BigDecimal> getBaseUnitActualCostByBatch(Map<Long, List<Long>> mainId2VrIdMap, Map<Long, Date> mainBillBizDate) {
        Map<Long, BigDecimal> baseUnitActualCost = new HashMap<>(16);
        int queryEntryCount = 10000;
        String queryEntryCountConfig = StdConfig.get("queryCostEntryCount");
        if (!ObjectUtils.isEmpty(queryEntryCountConfig)) {
            // The batch size defaults to 10000 and can be overridden by config. A non-numeric
            // value makes Integer.parseInt throw. A value of zero or less never equals a list size
            // of at least one, so everything goes into the final batch.
            queryEntryCount = Integer.parseInt(queryEntryCountConfig);
        }
        List<Map.Entry<Long, Date>> list = new ArrayList<>(mainBillBizDate.entrySet());
        // Sorting by date keeps each batch's date range narrow. The comparator uses natural Date
        // order, so a null date would throw here.
        list.sort(Map.Entry.comparingByValue());
        List<Long> batchMainBillIds = new ArrayList<>(16);
        List<Long> batchVerifyRecordIds = new ArrayList<>(16);
        Date startDate = null;
        Date lastDate = null;
        for (Map.Entry<Long, Date> entry : list) {
            Long mainBillId = entry.getKey();
            List<Long> verifyRecordIds = mainId2VrIdMap.get(mainBillId);
            if (verifyRecordIds == null || verifyRecordIds.size() == 0) {
                continue;
            }
            batchMainBillIds.add(mainBillId);
            batchVerifyRecordIds.addAll(verifyRecordIds);
            // startDate is taken only from the first main of each batch; the lists are cleared
            // after each query, so the next add starts a new range.
            if (batchMainBillIds.size() == 1) {
                startDate = entry.getValue();
            }
            lastDate = entry.getValue();
            if (batchMainBillIds.size() == queryEntryCount) {
                Map<Long, BigDecimal> batchUnitActualCost = getBaseUnitActualCost(batchVerifyRecordIds, batchMainBillIds, startDate, lastDate);
                for (Map.Entry<Long, BigDecimal> entrySet : batchUnitActualCost.entrySet()) {
                    // putIfAbsent keeps the value from the earliest batch when a writeoffid
                    // appears in more than one batch.
                    baseUnitActualCost.putIfAbsent(entrySet.getKey(), entrySet.getValue());
                }
                batchMainBillIds.clear();
                batchVerifyRecordIds.clear();
            }
        }
        // Mains left over after the last full batch are queried here with their own date range.
        if (batchMainBillIds.size() > 0) {
            Map<Long, BigDecimal> batchUnitActualCost = getBaseUnitActualCost(batchVerifyRecordIds, batchMainBillIds, startDate, lastDate);
            for (Map.Entry<Long, BigDecimal> entrySet : batchUnitActualCost.entrySet()) {
                baseUnitActualCost.putIfAbsent(entrySet.getKey(), entrySet.getValue());
            }
        }
        return baseUnitActualCost;
    }

    /**
     * Loads cal_salwfrecord records by id, excluding the "kitchild" product type, and sums
     * e_inventorycost per asst bill id and then per entry id. For example, two rows for bill 7 and
     * entry 70 with costs 5 and 3 give {7: {70: 8}}.
     */
    public static Map<Long, Map<Long, BigDecimal>> getRevcfmInventoryCost(List<Long> verifyRecordIds) {
        Map<Long, Map<Long, BigDecimal>> costMap = new HashMap<>(6);
        DynamicObject[] verifyRecordList = BusinessDataServiceHelper.load("cal_salwfrecord",
                "id,producttype,entry.e_billid,entry.e_billentryid,entry.e_inventorycost", new QFilter[]{new QFilter("id", "in", verifyRecordIds), new QFilter("producttype", "!=", "kitchild")});
        List<DynamicObject> entryEntityList = new ArrayList<>(100);
        for (DynamicObject entity : verifyRecordList) {
            DynamicObjectCollection entryList = entity.getDynamicObjectCollection("entry");
            entryEntityList.addAll(entryList);
        }
        for (DynamicObject entry : entryEntityList) {
            Long billId = entry.getLong("e_billid");
            Long billEntryId = entry.getLong("e_billentryid");
            BigDecimal inventoryCost = entry.getBigDecimal("e_inventorycost");

            Map<Long, BigDecimal> rowDetail = costMap.get(billId);
            // A new inner map is created only for a bill not yet seen; otherwise the existing map
            // is updated and stored again.
            if (EmptyUtils.isEmpty(rowDetail)) {
                rowDetail = new HashMap<>();
            }

            BigDecimal rowCost = rowDetail.get(billEntryId);
            if (rowCost != null) {
                inventoryCost = rowCost.add(inventoryCost);
            }
            rowDetail.put(billEntryId, inventoryCost);
            costMap.put(billId, rowDetail);
        }
        return costMap;
    }

    /**
     * Only main-account cost rows are read, and rows with a zero unit or total cost are skipped.
     * Each writeoffid maps to a small map holding baseUnitActualCost and actualCost. put replaces
     * any earlier row's map, so the last row returned for a writeoffid wins.
     */
    @Deprecated
    public static Map<Long, Map<String, BigDecimal>> getCostRecordActualCost(List<Long> verifyRecordIds) {
        Map<Long, Map<String, BigDecimal>> baseUnitActualCost = new HashMap<>(16);
        QFilter writeOffIdf = new QFilter("entry.writeoffid", "in", verifyRecordIds);
        QFilter isMainAccountf = new QFilter("costaccount.ismainaccount", "=", Boolean.TRUE);
        try (DataSet costDs = QueryServiceHelper.queryDataSet(VerifyServiceHelper.class.getName(), "cal_costrecord",
                "bizbillid,entry.writeoffid as writeoffid,entry.unitactualcost as unitactualcost,entry.actualcost as actualcost",
                new QFilter[]{writeOffIdf, isMainAccountf}, null)) {
            for (Row row : costDs) {
                BigDecimal unitActualCost = row.getBigDecimal("unitactualcost");
                BigDecimal actualCost = row.getBigDecimal("actualcost");
                if (BigDecimal.ZERO.compareTo(unitActualCost) == 0 || BigDecimal.ZERO.compareTo(actualCost) == 0) {
                    continue;
                }
                //计算匹配的成本金额
                Map<String, BigDecimal> rowCostRecordCostMap = new HashMap<>(16);
                rowCostRecordCostMap.put("baseUnitActualCost", unitActualCost);
                BigDecimal actualCostTotal = rowCostRecordCostMap.getOrDefault("actualCost", BigDecimal.ZERO);
                rowCostRecordCostMap.put("actualCost", actualCostTotal.add(actualCost));
                baseUnitActualCost.put(row.getLong("writeoffid"), rowCostRecordCostMap);
            }
        }
        return baseUnitActualCost;
    }

    /**
     * Same query with no bookdate bound.
     */
    public static Map<Long, Map<String, BigDecimal>> getCostRecordActualCost(List<Long> verifyRecordIds, List<Long> mainBillIds) {
        return getCostRecordActualCost(verifyRecordIds, mainBillIds, null, null);
    }

    /**
     * Filters on record ids, main bill ids, main accounts only and ischargeoff false, with a
     * bookdate range only when both dates are given. Zero-cost rows are kept here. For a repeated
     * writeoffid, the last row returned replaces earlier ones.
     */
    public static Map<Long, Map<String, BigDecimal>> getCostRecordActualCost(List<Long> verifyRecordIds, List<Long> mainBillIds, Date startDate, Date endDate) {
        Map<Long, Map<String, BigDecimal>> baseUnitActualCost = new HashMap<>(16);
        QFilter qFilter = new QFilter("entry.writeoffid", "in", verifyRecordIds);
        qFilter.and(new QFilter("bizbillid", "in", mainBillIds));
        qFilter.and(new QFilter("costaccount.ismainaccount", "=", Boolean.TRUE));
        qFilter.and(new QFilter("ischargeoff", "=", Boolean.FALSE));
        if (startDate != null && endDate != null) {
            qFilter.and(new QFilter("bookdate", ">=", startDate))
                    .and(new QFilter("bookdate", "<=", endDate));
        }
        try (DataSet costDs = QueryServiceHelper.queryDataSet(VerifyServiceHelper.class.getName(), "cal_costrecord",
                "bizbillid,entry.writeoffid as writeoffid,entry.unitactualcost as unitactualcost,entry.actualcost as actualcost",
                new QFilter[]{qFilter}, null)) {
            for (Row row : costDs) {
                BigDecimal unitActualCost = row.getBigDecimal("unitactualcost");
                BigDecimal actualCost = row.getBigDecimal("actualcost");
                //计算匹配的成本金额
                Map<String, BigDecimal> rowCostRecordCostMap = new HashMap<>(16);
                rowCostRecordCostMap.put("baseUnitActualCost", unitActualCost);
                BigDecimal actualCostTotal = rowCostRecordCostMap.getOrDefault("actualCost", BigDecimal.ZERO);
                rowCostRecordCostMap.put("actualCost", actualCostTotal.add(actualCost));
                baseUnitActualCost.put(row.getLong("writeoffid"), rowCostRecordCostMap);
            }
        }
        return baseUnitActualCost;
    }

    /**
     * 分批获取核销记录的成本
     *
     * @param mainId2VrIdMap 主单Id对应的核销记录Ids
     * @param mainBillBizDate 主单Id对应的业务日期
     * @return
     */
    public static Map<Long, Map<String, BigDecimal>> getCostRecordActualCostByBatch(Map<Long, List<Long>> mainId2VrIdMap, Map<Long, Date> mainBillBizDate) {
        // Uses the same date-sorted batching and size config as getBaseUnitActualCostByBatch, but
        // merges with putAll. A writeoffid returned by more than one batch therefore ends with the
        // value from the later batch.
        Map<Long, Map<String, BigDecimal>> baseUnitActualCost = new HashMap<>(16);
        int queryEntryCount = 10000;
        String queryEntryCountConfig = StdConfig.get("queryCostEntryCount");
        if (!ObjectUtils.isEmpty(queryEntryCountConfig)) {
            queryEntryCount = Integer.parseInt(queryEntryCountConfig);
        }
        List<Map.Entry<Long, Date>> list = new ArrayList<>(mainBillBizDate.entrySet());
        list.sort(Map.Entry.comparingByValue());

        List<Long> batchMainBillIds = new ArrayList<>(16);
        List<Long> batchVerifyRecordIds = new ArrayList<>(16);
        Date startDate = null;
        Date lastDate = null;
        for (Map.Entry<Long, Date> entry : list) {
            Long mainBillId = entry.getKey();
            List<Long> verifyRecordIds = mainId2VrIdMap.get(mainBillId);
            if (verifyRecordIds == null || verifyRecordIds.size() == 0) {
                continue;
            }
            batchMainBillIds.add(mainBillId);
            batchVerifyRecordIds.addAll(verifyRecordIds);
            if (batchMainBillIds.size() == 1) {
                startDate = entry.getValue();
            }
            lastDate = entry.getValue();
            if (batchMainBillIds.size() == queryEntryCount) {
                baseUnitActualCost.putAll(getCostRecordActualCost(batchVerifyRecordIds, batchMainBillIds, startDate, lastDate));
                batchMainBillIds.clear();
                batchVerifyRecordIds.clear();
            }
        }
        if (batchMainBillIds.size() > 0) {
            baseUnitActualCost.putAll(getCostRecordActualCost(batchVerifyRecordIds, batchMainBillIds, startDate, lastDate));
        }
        return baseUnitActualCost;
    }

    public static Map<Long, Boolean> revInventoryCostResult(List<Long> revcfmIds) {
        // Selects cal_salwfrecord rows whose main is a sales outbound bill, with ar_revcfmbill
        // entries among the given ids, excluding the "kitparent" product type, plus the XDB filter
        // from ArApXDBHelper. Each returned row pairs one record with one revcfm entry.
        QFilter filter = new QFilter("entry.e_billid", "in", revcfmIds);
        filter.and(new QFilter("entry.e_billtype", "=", "ar_revcfmbill"));
        filter.and(new QFilter("billtype", "=", "im_saloutbill"));
        filter.and(new QFilter("producttype", "!=", "kitparent"));
        QFilter commonFilter = ArApXDBHelper.getVerifyRecordXDBFilter("ar_revcfmbill", revcfmIds.toArray(), true);
        filter.and(commonFilter);

        DynamicObjectCollection dataList = QueryServiceHelper.query("cal_salwfrecord",
                "id as verifyId,billdate,entry.e_billid as revcfmId,billid as mainBillId", new QFilter[]{filter});
        Map<Long, Set<Long>> revcfmToVerifyMap = new HashMap<>(16);
        Map<Long, List<Long>> mainId2VrIdMap = new HashMap<>(16);
        Map<Long, Date> mainBizDateMap = new HashMap<>(16);
        for (DynamicObject entity : dataList) {
            long verifyId = entity.getLong("verifyId");
            long revcfmId = entity.getLong("revcfmId");
            Long mainBillId = entity.getLong("mainBillId");
            // A main bill's date is overwritten by each of its rows, so the last row read sets the
            // date used for batching.
            mainBizDateMap.put(mainBillId, entity.getDate("billdate"));

            // A record with several revcfm entries appears once per entry, so its id can be added
            // to the same main's list more than once.
            List<Long> verifyRds = mainId2VrIdMap.get(mainBillId);
            if (verifyRds == null) {
                verifyRds = new ArrayList<>(16);
                verifyRds.add(verifyId);
                mainId2VrIdMap.put(mainBillId, verifyRds);
            } else {
                verifyRds.add(verifyId);
            }

            Set<Long> verifyIdList = revcfmToVerifyMap.get(revcfmId);
            if (EmptyUtils.isEmpty(verifyIdList)) {
                verifyIdList = new HashSet<>(16);
            }
            verifyIdList.add(verifyId);
            revcfmToVerifyMap.put(revcfmId, verifyIdList);
        }

        // 分批查询核销记录对应的单位实际成本
        Map<Long, BigDecimal> verifyBaseUnitCost = getBaseUnitActualCostByBatch(mainId2VrIdMap, mainBizDateMap);
        Map<Long, Boolean> costResult = new HashMap<>(16);
        for (Long revcfmId : revcfmIds) {
            Set<Long> verifyIds = revcfmToVerifyMap.get(revcfmId);
            // A revcfm id with no rows gets a null set here, which containsVerifyCost turns into
            // false.
            boolean containsCost = containsVerifyCost(verifyIds, verifyBaseUnitCost);
            costResult.put(revcfmId, containsCost);
        }

        return costResult;
    }

    /**
     * 判断核销记录是否全部包含成本值
     *
     * @param verifyIds
     * @param verifyCostMap
     * @return
     */
    public static Boolean containsVerifyCost(Set<Long> verifyIds, Map<Long, BigDecimal> verifyCostMap) {
        // Returns true only when the set is non-empty and every id has a non-null cost in the map.
        // For example, ids {1, 2} with map {1: 5} give false. A cost of zero still counts as
        // present.
        if (EmptyUtils.isEmpty(verifyIds)) {
            return false;
        }
        Set<Long> hadCost = new HashSet<>(16);
        for (Long verifyId : verifyIds) {
            BigDecimal inventoryCost = verifyCostMap.get(verifyId);
            if (inventoryCost != null) {
                hadCost.add(verifyId);
            }
        }
        if (hadCost.size() == 0) {
            return false;
        } else if (hadCost.size() < verifyIds.size()) {
            return false;
        }
        return true;
    }

    /**
     * 需要剔除的应收收入确认单单据类型
     * @return
     */
    public static Set<String> getExcludeBillTypeNum(){
        // Builds a new mutable set on each call, so callers may change it freely.
        // getVerifyBillTypeNum removes these same three codes.
        Set<String> billTypeSet = new HashSet<>(8);
        billTypeSet.add("ar_revcfmbill_sale_BT_S");
        billTypeSet.add("ar_revcfmbill_other_BT_S");
        billTypeSet.add("ar_revcfmbill_borrowar_BT_S");
        return billTypeSet;
    }

    @SdkDeprecated
    public static Set<String> getVerifyBillTypeNum(){
        // Starts from two fixed codes, adds the comma-split values of verify.arbilltype without
        // trimming, then removes the three excluded codes even if configured. For example, config
        // "X,ar_revcfmbill_sale_BT_S" yields the two fixed codes plus "X".
        Set<String> billTypeSet = new HashSet<>(8);
        billTypeSet.add("ar_revcfmbill_standard_BT_S");
        billTypeSet.add("ar_revcfmbill_service_BT_S");
        String billTypes = StdConfig.get("verify.arbilltype");
        if (StringUtils.isNotEmpty(billTypes)){
            String[] billTypeArr = billTypes.split(",");
            for (String billType:billTypeArr){
                billTypeSet.add(billType);
            }
        }
        billTypeSet.remove("ar_revcfmbill_sale_BT_S");
        billTypeSet.remove("ar_revcfmbill_other_BT_S");
        billTypeSet.remove("ar_revcfmbill_borrowar_BT_S");
        return billTypeSet;
    }

    /**
     * 通过核心单据获取销售出库单对应的ids
     *
     * @param arBills 单据对象数组
     * @return 销售出库单ids
     */
    public static Set<Long> getSalBillIdsByCoreBill(DynamicObject[] arBills) {

        // Collects core bill numbers and non-zero core sequences from every entry, and groups the
        // numbers by core bill type for the XDB filter. An entry without a core type still adds
        // its number and sequence but is left out of the type map.
        Set<String> coreBillNoSet = new HashSet<>(arBills.length);
        Set<Integer> coreBillEntrySeqSet = new HashSet<>(arBills.length);
        // 根据核心单据类型分类
        Map<String, Set<String>> coreBillTypeMap = new HashMap<>(8);
        // 先获取核心单据号和核心行号
        for (DynamicObject obj : arBills) {
            DynamicObjectCollection entries = obj.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                String coreBillno = entry.getString("e_corebillno");
                if (!ObjectUtils.isEmpty(coreBillno)) {
                    coreBillNoSet.add(coreBillno);
                    int coreSeq = entry.getInt("e_corebillentryseq");
                    if (coreSeq != 0) {
                        coreBillEntrySeqSet.add(coreSeq);
                    }
                    // 根据核心类型分类
                    String coreBillType = entry.getString("e_corebilltype");
                    if (ObjectUtils.isEmpty(coreBillType)) {
                        continue;
                    }
                    // 获取已存在核心单据中的所有核心单据号
                    Set<String> coreBillNoTmpSet = coreBillTypeMap.get(coreBillType);
                    if (coreBillNoTmpSet != null) {
                        coreBillNoTmpSet.add(coreBillno);
                    } else {
                        Set<String> tmpSet = new HashSet<>(8);
                        tmpSet.add(coreBillno);
                        coreBillTypeMap.put(coreBillType, tmpSet);
                    }

                }
            }
        }

        Set<Long> salBillIds = new HashSet<>(8);
        // If no core bill number or no non-zero sequence was found, no query runs and an empty set
        // is returned.
        if (coreBillNoSet.size() > 0 && coreBillEntrySeqSet.size() > 0) {
            // Numbers and sequences are filtered as two separate "in" sets. Only status "C",
            // non-logistics entries with a non-zero unverified quantity and inventory schemes
            // outside the listed numbers are kept.
            QFilter filter = new QFilter("billentry.mainbillnumber", "in", coreBillNoSet);
            filter.and("billentry.mainbillentryseq", "in", coreBillEntrySeqSet);
            filter.and("billstatus", "=", "C");
            filter.and("billentry.logisticsbill", "=", false);
            filter.and("billentry.unverifyqty", "<>", BigDecimal.ZERO);
            List<String> invBillnos = new ArrayList<>(2);
            invBillnos.add("211");
            invBillnos.add("2111");
            filter.and("invscheme.number", "not in", invBillnos);
            // 排除非虚单的VMI销售出库单
            QFilter isnotVmiDomianFilter = new QFilter("biztype.domain", "<>", "6");
            QFilter virtualBillFilter = new QFilter("isvirtualbill", "=", true);
            QFilter isnotvirtualBillFilter = new QFilter("isvirtualbill", "=", false);
            QFilter vmiFilter = isnotVmiDomianFilter.and(isnotvirtualBillFilter);
            // The combined condition is: virtual bill, or domain not "6" and not virtual.
            filter.and(vmiFilter.or(virtualBillFilter));
            // 根据不同核心单据类型获取对应的销售出库单信息
            QFilter commonFilter = ArApXDBHelper.getSalOutBillXDBFilter(coreBillTypeMap);
            filter.and(commonFilter);
            // The keys are cast to Long and copied into a HashSet, so the biztime and billno
            // ordering of the query is not kept.
            List<Object> pks = QueryServiceHelper.queryPrimaryKeys("im_saloutbill", new QFilter[]{filter}, "biztime,billno", -1);
            salBillIds = pks.stream().map(pk -> (Long) pk).collect(Collectors.toCollection(HashSet::new));
        }

        return salBillIds;
    }

    /**
     * 调用库存服务进行核销或反核销
     *
     * @param voList       核销记录对象
     * @param disposeList  传给库存服务的参数
     * @param scheme       核销方案
     */
    public static void invokeDisposeScmc(List<VerifyRecordVO> voList, List<Map<String, Object>> disposeList, SettleSchemeVO scheme) {
        // With the EC switch on, every dispose map is tagged with one global id and an EC
        // transaction is registered. Settle passes business info, while unsettle registers without
        // it. With the switch off, the inventory service is called directly in a requires-new
        // transaction, as in the deprecated overload.
        if (disposeList != null && disposeList.size() > 0) {
            boolean isSettle = scheme.isSettle();
            VerifyLogHelper.logInvokeScmcParam(disposeList, isSettle);
            if (ECServiceHelper.isVerifyImOpened()) {
                logger.info("arinvokeDisposeScmc-consistency-true");
                long uniqueKey = DB.genGlobalLongId();
                for (Map<String, Object> dispose : disposeList) {
                    // The same uniquekey is written into every caller-supplied dispose map, so the
                    // caller's maps are changed.
                    dispose.put("uniquekey", uniqueKey);
                }

                CommonParam ecParam = new CommonParam();
                ecParam.put("disposeList", disposeList);
                //业务参数
                Set<Long> mainIdList = voList.stream().map(SettleRecordVO::getMainBillId).collect(Collectors.toSet());
                Set<Long> asstIdList = new HashSet<>(voList.size());
                Set<Long> reccfmBillIdList = new HashSet<>(voList.size());
                for (VerifyRecordVO vr : voList) {
                    List<VerifyRecordEntryVO> vrEntrys = vr.getVrEntrys();
                    Set<Long> asstIds = vrEntrys.stream().map(SettleRecordEntryVO::getBillId).collect(Collectors.toSet());
                    Set<Long> reccfmBillIds = vrEntrys.stream().map(VerifyRecordEntryVO::getRevcfmBillId).collect(Collectors.toSet());
                    asstIdList.addAll(asstIds);
                    reccfmBillIdList.addAll(reccfmBillIds);
                }
                // The business info lists main bill ids, then asst bill ids, then revcfm ids,
                // then, when settling, the scheme's record primary keys. Each group is
                // deduplicated, but the same id can appear in several groups.
                List<Object> businessInfo = new ArrayList<>(voList.size());
                businessInfo.addAll(mainIdList);
                businessInfo.addAll(asstIdList);
                businessInfo.addAll(reccfmBillIdList);
                if (isSettle) {
                    List<Object> recordPks = scheme.getRecordPks();//获取核销记录主键
                    businessInfo.addAll(recordPks);
                    ECServiceHelper.beginAndRegisterWithBusInfo("ar_verify", "ar_verify_wbsal", "fi", "ar", "ArVerifyWBSalEC", ecParam, "", businessInfo);
                } else {
                    ECServiceHelper.beginAndRegister("ar_unverify", "ar_unverify_wbsal", "fi", "ar", "ArUnVerifyWBSalEC", ecParam, "");
                }

            } else {
                logger.info("arinvokeDisposeScmc-consistency-false");
                // 在独立事务中调用库存服务，异常时回滚
                try (TXHandle tx = TX.requiresNew("verifyinvokeScmc")) {
                    try {
                        if (isSettle) {
                            DispatchServiceHelper.invokeBizService("scmc", "im", "InvService", "ARVerify", new Object[]{disposeList});
                        } else {
                            DispatchServiceHelper.invokeBizService("scmc", "im", "InvService", "ARUnVerify", new Object[]{disposeList});
                        }
                    } catch (Exception e) {
                        tx.markRollback();
                        throw e;
                    }
                }
            }
        }
    }

    public static void verifyInvokeCal(List<Object> verifyRecordPks) {
        // A null or empty key list returns at once, so neither the EC registration nor the direct
        // call runs.
        if (ObjectUtils.isEmpty(verifyRecordPks)) {
            return;
        }
        if (ECServiceHelper.isVerifyCalOpened()) {
            logger.info("arverifyInvokeCal-consistency-true");
            CommonParam param = new CommonParam();
            param.put("verifyRecordPks", verifyRecordPks);
            // With the EC switch on, only the record keys are handed over; no records are loaded
            // on this path.
            ECServiceHelper.beginAndRegister("ar_verify", "ar_verify_invokecal", "fi", "ar", "ArVerifyInvokeCalEC", param, "");

        } else {
            logger.info("arverifyInvokeCal-consistency-false");
            // 先记录微服务日志，再异步调用存货核算服务
            DynamicObject[] vrDatas = BusinessDataServiceHelper.load("ar_verifyrecord", "id," +
                    "billid," +
                    "verifyseq," +
                    "billentryid," +
                    "billtype," +
                    "billno," +
                    "verifyqty," +
                    "billstatus," +
                    "createtime," +
                    "auditor," +
                    "modifytime," +
                    "auditdate," +
                    "org," +
                    "entry.e_billid," +
                    "entry.e_billentryid," +
                    "entry.e_billno," +
                    "entry.e_billtype", new QFilter[]{
                    new QFilter("id", "in", verifyRecordPks)
            });

            // The records are loaded on the calling thread, and only the service call runs on a
            // pool thread that carries the request context. The caller returns without waiting,
            // and failures never reach it.
            ThreadPools.executeOnceIncludeRequestContext("invoke.arVerify", () -> {
                logger.info("ar-invoke fi-cal-CalBizService");
                // The microservice log is written as failed before the call. If the call never
                // finishes, the log stays failed; success or an exception message updates it
                // afterwards.
                Object mserviceLogPk = MserviceLogHelper.insertFailMsLog4VerifyCal("arverify-cal", new Object[]{
                        "SALEWRITEOFF",
                        null,
                        vrDatas
                });
                logger.info("ar-insertFailMsLog4VerifyCal success");

                try {
                    DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService", new Object[]{
                            "SALEWRITEOFF",
                            null,
                            vrDatas
                    });
                    logger.info("ar fi-cal-CalBizService success");
                    MserviceLogHelper.updateMserviceLogSuccess(mserviceLogPk);
                } catch (Exception e) {
                    logger.info("ar CalBizService-exception");
                    logger.error(e);
                    // The exception is logged and stored in the microservice log but not rethrown,
                    // so the task ends normally.
                    MserviceLogHelper.updateExceptionInfo(mserviceLogPk, e.toString());
                }
            });

        }
    }


    public static void writtenOffVs(RedVerifyRecordParam redVerifyRecordParam,List<Long> verifyRecordIds, Long revcfmBillId){
        // Builds the parameter map for the charge-against service. The book date fills both
        // bookDate and caDate, and the source bill id is mapped to the charge-against bill id.
        Map<Object,Object> params=new HashMap<>(2);
        // cal_salwfrecord
        params.put("recordType", "cal_salwfrecord");
        // 核销记录表唯一id
        params.put("recordPk",verifyRecordIds);
        // 冲销单据类型
        params.put("caBillType", "ar_revcfmbill");
        // 记账日期
        params.put("bookDate",redVerifyRecordParam.getBookDate());
        params.put("caDate",redVerifyRecordParam.getBookDate());
        // 业务日期
        params.put("bizDate",redVerifyRecordParam.getBizDate());
        // 备注信息
        params.put("remark",redVerifyRecordParam.getRemark());
        // 源单id与冲销单id对应关系
        Map<Object,Object> caBillIdMapping=new HashMap<>(2);
        caBillIdMapping.put(redVerifyRecordParam.getSourcebillId(),redVerifyRecordParam.getBillId());
        params.put("caBillIdMapping",caBillIdMapping);
        // A new global id is generated for each call and sent as uniquekey with the parameters.
        long uniqueKey= DB.genGlobalLongId();
        params.put("uniquekey",uniqueKey);
        // With the switch on, the parameters are wrapped under "schemamap" and registered as an EC
        // transaction; revcfmBillId is only logged there. Otherwise chargeAgainstRecord is called
        // directly in a requires-new transaction that rolls back and rethrows on failure.
        if (ECServiceSwitch.isOpened()) {
            CommonParam param = new CommonParam();
            param.put("schemamap",params);
            logger.info("writtenoff_revcfm_id: " + revcfmBillId);
            ECServiceHelper.beginAndRegister("ar_writtenoff", "", "mpscmm", "mscommon", "ChargeAgainstRecordImpl", param, "");
        }else {
            try (TXHandle tx = TX.requiresNew("writtenvs")) {
                try {
                    DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "ChargeAgainstRecordImpl", "chargeAgainstRecord", new Object[]{params});
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * Returns a fixed comma-separated field list for loading revenue confirmation bills.
     */
    public static String getRevcfmSelector(){
        return "org,asstacttype,asstact,currency,basecurrency,quotation,exchangerate,e_isallverify,billno,e_material,e_measureunit,e_confirmqty,e_baseunitqty,bizdate,e_verifiedamt,e_unverifyamt,e_actunitprice,e_acttaxunitprice,e_quantity,e_verifiedqty,e_ispresent,e_baseunit,e_baseunitqty,e_unitcoefficient,e_confirmamt,e_corebillno,e_corebillentryseq,e_unverifyqty,sourcebilltype,e_sourcebillid,e_sourcebillentryid,billtype,e_materialversion,e_material.masterid.modelnum,e_assistantattr,configuredcode,tracknumber,e_confirmbaseqty";
    }


    /**
     * Returns a fixed comma-separated field list for loading sales outbound bills, with entry
     * fields prefixed by billentry.
     */
    public static String getSalSelector() {
        return "id,org,invscheme.transceivertype,billno,settlecurrency,currency,quotation,exchangerate,billtype,biztime,customer,billentry.actualprice,billentry.actualtaxprice," +
                "billentry.id,billentry.material,billentry.qty,billentry.amount,billentry.ispresent,billentry.mainbillnumber,billentry.unverifyqty," +
                "billentry.baseqty,billentry.unit,billentry.baseunit,billentry.entrysettleorg,billentry.mainbillentryseq," +
                "billentry.srcbillentryid,billentry.mversion,billentry.material.masterid.modelnum,billentry.auxpty,billentry.configuredcode,billentry.tracknumber,billentry.settlecustomer";
    }


    /**
     * 存货核算事件触发收入确认单获取存货成本
     */
    public static void autoGetInventoryCost(String eventNumber, Long orgId, List<Long> salOutBillIds) {
        // Does nothing for a null or empty id list. Otherwise it finds ar_verifyrecord rows of the
        // given org whose main is a sales outbound bill in the list and whose entries are
        // ar_revcfmbill, and collects the distinct revcfm ids.
        if (ObjectUtils.isEmpty(salOutBillIds)) {
            return;
        }
        logger.info("存货核算事件触发：事件编码==>{}，符合条件的销售出库单ids==>{}", eventNumber, salOutBillIds);
        Set<Long> batchIds = new HashSet<>(1000);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter billTypeFilter = new QFilter("billtype", "=", "im_saloutbill");
        QFilter asstBillTypeFilter = new QFilter("entry.e_billtype", "=", "ar_revcfmbill");
        QFilter billIdFilter = new QFilter("billid", "in", salOutBillIds);
        try (DataSet verifyRecords = QueryServiceHelper.queryDataSet("VerifyServiceHelper.getRevCfmBillIds", "ar_verifyrecord", "entry.e_billid",
                new QFilter[]{orgFilter, asstBillTypeFilter, billTypeFilter, billIdFilter}, null)) {

            for (Row verifyRecord : verifyRecords) {
                batchIds.add(verifyRecord.getLong("entry.e_billid"));
                // Every time 1000 distinct ids are collected, they run in their own requires-new
                // transaction. A failure rolls back only that batch; earlier batches ran in their
                // own transactions.
                if (batchIds.size() == 1000) {
                    try (TXHandle tx = TX.requiresNew()) {
                        try {
                            execute(eventNumber,batchIds);
                            // The batch is cleared only after the operation returns; on failure
                            // the exception leaves the loop with the batch still filled.
                            batchIds.clear();
                        } catch (Exception e) {
                            tx.markRollback();
                            throw e;
                        }
                    }
                }
            }
        }
        // Ids left after the last full batch run in one more separate transaction.
        if (!batchIds.isEmpty()) {
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    execute(eventNumber, batchIds);
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    private static void execute(String eventNumber, Set<Long> batchIds) {
        logger.info("存货核算事件触发：事件编码==>{}，符合条件的收入确认单ids==>{}", eventNumber, batchIds);
        // Runs the getinventorycost operation on ar_revcfmbill for the given ids.
        OperationServiceHelper.executeOperate("getinventorycost", "ar_revcfmbill", batchIds.toArray(), OperateOption.create());
    }

    /**
     * 检查预置的冲销配置基础资料是否均已启用
     */
    @SdkDeprecated
    public static boolean enablePreOriginalWfConfig(boolean isOnlyTax){
        //增值税管理预制参数
        //核销方案
        if(isOnlyTax){
            // Each check asks queryBaseDataForVerify about a fixed set of preset ids in one
            // base-data entity. The checks run in order and stop at the first false. The tax
            // branch and the other branch check different entities in different orders, but both
            // end with the field-mapping check.
            if(!queryBaseDataForVerify("msmod_schemeset", "enable", 1678167385250475008L,1678167826390592512L,1695568059550730240L,1695567805635831808L)){
                return false;
            }
            //回冲类型
            if(!queryBaseDataForVerify("msmod_writeofftype", "enable",1678148494499522560L,1678144407779420160L,1693749472343164928L,1693748335779055616L)){
                return false;
            }
            //冲销匹配规则
            if(!queryBaseDataForVerify("msmod_matchrule", "enable",1678164631362742272L,167816298785827430L,1693752186385008640L,1693752659301050368L)){
                return false;
            }
            //冲销方案
            if(!queryBaseDataForVerify("msmod_scheme", "enable",1678166181728496640L,1678166573031894016L,1693753509310433280L,1693754142616782848L)){
                return false;
            }
            //回冲数量策略
            if(!queryBaseDataForVerify("msmod_rewriterule", "enable",1690460086469976064L,1690457066227288064L)){
                return false;
            }
            //字段映射关系
            return queryBaseDataForVerify("sbs_billfieldmapping", "isenable", 1677476932607813632L, 1677541175092848640L);
        }else {
            //预制库存管理
            //回冲类型排序
            if (!queryBaseDataForVerify("msmod_writeofftype_sort", "enable", 1389236194302264320L,1680584151830651904L)) {
                return false;
            }
            //回冲类型
            if (!queryBaseDataForVerify("msmod_writeofftype", "enable", 1679120508043735040L, 1682538187484133376L)) {
                return false;
            }
            //冲销匹配规则
            if (!queryBaseDataForVerify("msmod_matchrule", "enable", 1680362254467615744L, 1682628186049181696L)) {
                return false;
            }
            //冲销方案
            if (!queryBaseDataForVerify("msmod_scheme", "enable", 1680378656117245952L, 1682629160729806848L)) {
                return false;
            }
            //回冲数量策略
            if (!queryBaseDataForVerify("msmod_rewriterule", "enable", 1680462935044148224L, 1682633796803196928L)) {
                return false;
            }
            //核销方案
            if (!queryBaseDataForVerify("msmod_schemeset", "enable", 1680467798893283328L, 1682639299285448704L)) {
                return false;
            }
            //字段映射关系
            return queryBaseDataForVerify("sbs_billfieldmapping", "isenable", 1678291984298756096L, 1678372086948775936L);
        }
    }

    /**
     * The ids become an "in" filter and the enable field name is given by the caller, since it
     * differs between entities ("enable" or "isenable"). The result is whether the query finds
     * records with that field equal to "1".
     */
    private static boolean queryBaseDataForVerify(String entityName,String enableName,Long... ids){
        List<Long> idList = Arrays.asList(ids);
        return QueryServiceHelper.exists(entityName, new QFilter[]{new QFilter("id","in",idList), new QFilter(enableName,"=","1")});
    }

}
