/*
 * Settles the given clearing bills automatically against main bills loaded from the sourcebillid
 * of each of their entries. batchAutoSettle refuses main-side input, builds a fresh scheme, lets
 * getMainObjs resolve the main bills and switch the scheme to clearing and BOTP-only matching,
 * locks both sides and passes them to a LiquidationSettleService with the AUTO type, so
 * getMainObjs must run before settling. autoSettle sends one bill through that same batch path.
 */
package kd.fi.ar.mservice;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.AbsAutoSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 未清项清理勾稽
 *
 */
public class LiquidationAutoSettleService extends AbsAutoSettleService {
    /**
     * Created once in the constructor and reused for every batch this instance settles.
     */
    private LiquidationSettleService settleService;

    public LiquidationAutoSettleService(){
        super();
        settleService = new LiquidationSettleService();
    }

    @Override
    public void autoSettle(DynamicObject obj, boolean isMain) throws KDBizException {
        batchAutoSettle(new DynamicObject[]{obj},isMain);
    }

    @Override
    public void batchAutoSettle(DynamicObject[] objs, boolean isMain) throws KDBizException {
        // Main-side bills always raise this error, and the message carries only the first bill's
        // billno.
        if(isMain){
            // 已生成未清项清理单，不能发起结算
            String billNo = objs[0].getString("billno");
            throw new KDBizException(ResManager.loadKDString("单据（编号：%s）已经生成未清项清理单，不能发起结算。","LiquidationAutoSettleService_0","fi-ar-mservice",new Object[]{billNo}));
        }
        SettleSchemeVO scheme = new SettleSchemeVO();
        DynamicObject[] mains = getMainObjs(objs, scheme);
        // Locks are taken on both the main bills and the given bills before settling starts.
        addSettleLock(mains,objs);
        // 执行结算处理
        settleService.settle(mains,objs,scheme, SettleTypeEnum.AUTO.getValue());
    }

    @Override
    protected void unSettle4Main(DynamicObject[] objs) {

    }

    private DynamicObject[] getMainObjs(DynamicObject[] assts,SettleSchemeVO scheme) {
        Set<Long> souBillIdSet = new HashSet<>(1);
        for (DynamicObject asst : assts) {
            DynamicObjectCollection entries = asst.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entries) {
                long sourBillId = entry.getLong("sourcebillid");
                souBillIdSet.add(sourBillId);
            }
        }
        // Zero collected ids, for example when every given bill has an empty entryentity, raises
        // the error instead of settling.
        if(souBillIdSet.size() > 0){
            QFilter[] filter = {new QFilter("id","in",souBillIdSet)};
            DynamicObject[] mainBills = FinArBillHandleHelper.load(filter);
            // 清理勾稽
            scheme.setLiquidateSettle(true);
            scheme.setOnlyByBotp(true);
            return mainBills;
        }else{
            throw new KDBizException(ResManager.loadKDString("无法找到未清项清理单与财务应付单的关联关系。","LiquidationAutoSettleService_1","fi-ar-mservice",new Object[0]));
        }
    }

    @Override
    public AbstractSettleTemplate getSettleService(String settleRelation) {
        return SettleServiceFactory.getService(settleRelation);
    }
}
