/*
 * Supplies the revenue confirmation side of the shared verify template. getAsstListVO turns
 * revenue confirmation rows into verify rows, and matching and record conversion go to
 * VerifyServiceHelper. After verify or unverify, disposeAsstBill writes the quantity and amount
 * back onto those rows. Subclasses provide the main bills and the verify relation. Record entries
 * carry revcfm bill and entry ids, which lead each result back to the row it came from.
 */
package kd.fi.ar.mservice.verify;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.mservice.helper.VerifyServiceHelper;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;
import kd.fi.arapcommon.vo.BillVerifyVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.vo.VerifyRecordEntryVO;
import kd.fi.arapcommon.vo.VerifyRecordVO;

/**
 * 应收核销服务基类：往来单据为收入确认单，按数量匹配后保存核销记录（ar_verifyrecord），
 * 并回写收入确认单的已核销、未核销数量与金额及核销状态。主单据由子类提供。
 */
public abstract class AbstractArVerifyService extends AbstractVerifyTemplate {

    @Override
    protected List<BillVerifyVO> getAsstListVO(DynamicObject[] assts) {
        // One verify row per entry; only entries whose unverified quantity is exactly zero are
        // skipped, so a negative remaining quantity still takes part.
        List<BillVerifyVO> asstList = new ArrayList<>();
        for (DynamicObject asst : assts) {
            for (DynamicObject entry : asst.getDynamicObjectCollection("entry")) {
                // 未核销数量为0的分录不参与核销
                if (entry.getBigDecimal("e_unverifyqty").signum() == 0) {
                    continue;
                }
                BillVerifyVO vo = new BillVerifyVO();
                vo.setId(asst.getLong("id"));
                vo.setOrgId(asst.getLong("org.id"));
                vo.setBillNo(asst.getString("billno"));
                vo.setBillType(asst.getDataEntityType().getName());
                vo.setBizdate(asst.getDate("bizdate"));
                vo.setAsstActType(asst.getString("asstacttype"));
                vo.setAsstActId(asst.getLong("asstact.id"));
                vo.setCurrencyId(asst.getLong("currency.id"));
                vo.setBaseCurrencyId(asst.getLong("basecurrency.id"));
                vo.setQuotation(asst.getString("quotation"));
                vo.setExchangeRate(asst.getBigDecimal("exchangerate"));
                vo.setPrecision(asst.getInt("currency.amtprecision"));
                vo.setBasePrecision(asst.getInt("basecurrency.amtprecision"));
                vo.setEntryId(entry.getLong("id"));
                vo.setEntryEntityName(entry.getDataEntityType().getName());
                vo.setEntrySouBillId(entry.getLong("e_sourcebillentryid"));
                // The confirmed amount fills the payable slot and the unverified amount fills the
                // unsettled one, so matching works on what is left rather than the original total.
                vo.setEntryPayableAmt(entry.getBigDecimal("e_confirmamt"));
                vo.setEntryUnSettleAmt(entry.getBigDecimal("e_unverifyamt"));// 剩余未核销金额
                vo.setEntryQty(entry.getBigDecimal("e_confirmqty"));
                vo.setBaseUnitQty(entry.getBigDecimal("e_confirmbaseqty"));
                // Quantities follow the same split: confirmed quantity is the row's quantity, and
                // unverified quantity is what can still be matched.
                vo.setEntryUnSettleQty(entry.getBigDecimal("e_unverifyqty"));
                vo.setUnitCoefficient(entry.getBigDecimal("e_unitcoefficient"));
                vo.setPrice(entry.getBigDecimal("e_actunitprice"));
                vo.setPriceTax(entry.getBigDecimal("e_acttaxunitprice"));
                vo.setEntryMeasureUnitId(entry.getLong("e_measureunit.id"));
                vo.setEntryMeasureUnit(entry.getDynamicObject("e_measureunit"));
                vo.setEntryBaseUnitId(entry.getLong("e_baseunit.id"));
                vo.setEntryBaseUnit(entry.getDynamicObject("e_baseunit"));
                vo.setEntryMaterialId(entry.getLong("e_material.id"));
                vo.setEntryMaterialVersion(entry.getLong("e_materialversion.id"));
                vo.setEntryMaterialSpecType(entry.getString("e_material.masterid.modelnum"));
                vo.setEntryMaterialAuxProp(entry.getString("e_assistantattr"));
                vo.setEntryMaterialConfigNumber(entry.getLong("configuredcode.id"));
                vo.setEntryMaterialTrackNumber(entry.getLong("tracknumber.id"));
                vo.setEntryCoreBillNum(entry.getString("e_corebillno"));
                vo.setEntryCoreBillseq(entry.getString("e_corebillentryseq"));
                vo.setPresent(entry.getBoolean("e_ispresent"));
                vo.setAllVerify(entry.getBoolean("e_isallverify"));
                asstList.add(vo);
            }
        }
        return asstList;
    }

    @Override
    protected List<VerifyRecordVO> match(List<BillVerifyVO> mainList, List<BillVerifyVO> asstList, SettleSchemeVO scheme, String verifyType) {
        return VerifyServiceHelper.verify(mainList, asstList, scheme, verifyType);
    }

    @Override
    protected List<Object> saveRecords(List<VerifyRecordVO> records) {
        // Records become dynamic objects before the helper saves them; the ids it returns go back
        // to the template.
        return VerifyServiceHelper.saveVerifyRecord(VerifyServiceHelper.converVO2Dyn(records));
    }

    @Override
    protected VerifyRecordVO toVO(DynamicObject record) {
        return VerifyServiceHelper.converDyn2VO(record);
    }

    /**
     * 回写收入确认单：核销时增加已核销数量、金额，减少未核销数量、金额；反核销时相反。再按分录重算核销状态。
     */
    @Override
    protected void disposeAsstBill(List<VerifyRecordVO> voList, SettleSchemeVO scheme) {
        // Verify adds to the verified figures and takes from the unverified ones; unverify, where
        // isSettle is false, flips the sign so the same lines undo it.
        BigDecimal sign = scheme.isSettle() ? BigDecimal.ONE : BigDecimal.ONE.negate();
        Map<Long, VerifyRecordEntryVO> entryVOs = new HashMap<>();
        // A linked set loads each bill once, in first-seen order, however many entries point at
        // it.
        Set<Object> billIds = new LinkedHashSet<>();
        for (VerifyRecordVO vo : voList) {
            for (VerifyRecordEntryVO entryVO : vo.getVrEntrys()) {
                billIds.add(entryVO.getRevcfmBillId());
                // Entries hit by several records are summed into one that keeps only quantity and
                // amount, the two values read below; for example, quantities 3 and 2 with amounts
                // 30 and 20 become 5 and 50.
                entryVOs.merge(entryVO.getRevcfmBillEntryId(), entryVO, (a, b) -> {
                    VerifyRecordEntryVO sum = new VerifyRecordEntryVO();
                    sum.setVerifyQty(a.getVerifyQty().add(b.getVerifyQty()));
                    sum.setSettleAmt(a.getSettleAmt().add(b.getSettleAmt()));
                    return sum;
                });
            }
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(),
            EntityMetadataCache.getDataEntityType("ar_revcfmbill"));
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                // Entries named by no record are left unchanged.
                VerifyRecordEntryVO entryVO = entryVOs.get(entry.getLong("id"));
                if (entryVO != null) {
                    BigDecimal qty = entryVO.getVerifyQty().multiply(sign);
                    BigDecimal amt = entryVO.getSettleAmt().multiply(sign);
                    // Example: verifying 5 on a row with verified 0 and unverified 8 leaves
                    // verified 5 and unverified 3, with amounts moving the same way; unverify
                    // moves them back.
                    entry.set("e_verifiedqty", entry.getBigDecimal("e_verifiedqty").add(qty));
                    entry.set("e_unverifyqty", entry.getBigDecimal("e_unverifyqty").subtract(qty));
                    entry.set("e_verifiedamt", entry.getBigDecimal("e_verifiedamt").add(amt));
                    entry.set("e_unverifyamt", entry.getBigDecimal("e_unverifyamt").subtract(amt));
                }
            }
            // Status is recomputed for every loaded bill after all its entries are updated, so it
            // reflects the new figures.
            bill.set("verifystatus", VerifyServiceHelper.getBillVerifyStatus(bill));
        }
        SaveServiceHelper.save(bills);
    }
}
