/*
 * Automatically settles receivable bills against receipt bills. The caller passes either the
 * receivables or the receipts, and the code finds the bills on the other side. It then locks both
 * sides, reloads them by id and hands them to an ArReceiveSettleService instance. The other side
 * is found through BOTP source links from a receipt to receivables, or by matching core bill
 * numbers on entry rows. The SettleSchemeVO built in each call is shared state: the lookup methods
 * set its onlyByBotp or onlyByCoreBill flag, and batchAutoSettle reads that flag afterwards to
 * choose between a plain settle and settleByCoreBill.
 */
package kd.fi.ar.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.DynamicObjectHelper;
import kd.fi.arapcommon.service.AbsAutoSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.sdk.annotation.SdkDeprecated;

public class ArReceiveAutoSettleService  extends AbsAutoSettleService{
	
	private static final Log logger = LogFactory.getLog(ArReceiveAutoSettleService.class);
    /**
     * Entity key for cash receipts, compared against asstEntity in the deprecated overload and
     * used for the BOTP lookup and the receipt query in getMainObjs.
     */
    public static final String ASST_CAS_RECEIVEBILL = "cas_recbill";
    public static final String ASST_AR_RECEIVEDILL = "ar_receivedbill";
    /**
     * A single settle service instance per auto-settle service receives every settle and
     * settleByVO call below.
     */
    private ArReceiveSettleService settleService = new ArReceiveSettleService();


    /**
     * @description 自动结算应收核销。（支持多收款单 + 多应收单）
     * @param param 待核销单据
     * @param isCasMainEntity true：传参为应收单；false：传参为收款单
     */
    @Override
    public void batchAutoSettle(DynamicObject[] param, boolean isCasMainEntity) throws KDBizException {
    	// The scheme starts empty. getAsstObjs or getMainObjs fills in its matching flags, so it
    	// must exist before either lookup and be read only after it.
    	SettleSchemeVO scheme = new SettleSchemeVO();
    	DynamicObject[] mains, assts;
    	if(isCasMainEntity) {//应收单过来
    		mains = param;
    		assts = getAsstObjs(param, scheme);//获取可核销的收款单
    	}else {//收款单过来
    		assts = param;
    		// Only the first receipt in param drives the lookup, but the whole param array is
    		// still settled as the asst side.
    		mains = getMainObjs(param[0], scheme);//获取可核销的应收单
    	}
    	
        // If the lookup found nothing (null or empty), the call ends here with no lock taken and
        // nothing settled.
        if(mains == null || assts == null || mains.length == 0 || assts.length == 0){
            return;
        }
        /* 加锁 */
        addSettleLock(mains, assts);
        List<Object> mainIdList = DynamicObjectHelper.getIdList(mains);
        // The passed-in objects are replaced by bills loaded from their ids, and all later steps
        // use these loaded objects.
        mains = FinArBillHandleHelper.load(new QFilter[]{new QFilter("id", "in", mainIdList)});
        
        List<Object> asstIdList = DynamicObjectHelper.getIdList(assts);
        assts = RecBillHandlerHelper.loadRecById(asstIdList); // 收款单
        // onlyByBotp is set only by getMainObjs, when the receipt has BOTP source receivables.
        if(scheme.isOnlyByBotp()){//仅按botp关系核销
            settleService.settle(mains, assts, scheme, SettleTypeEnum.AUTO.getValue());
        }else{
            settleByCoreBill(mains, assts, scheme);//按核心单据结算
        }

    }

    /**
     * @description 自动结算应收核销。（支持多收款单 + 多应收单）
     */
    @Override
    @SdkDeprecated
	public void batchAutoSettle(Set<Long> mainIds, String asstEntity, Set<Long> asstIds, SettleSchemeVO scheme) {
        // In this overload the caller supplies the scheme and its flags instead of the lookup
        // methods setting them.
        if(ObjectUtils.isEmpty(mainIds) || ObjectUtils.isEmpty(asstIds) ||ObjectUtils.isEmpty(scheme)){
            logger.info("ArReceiveAutoSettleService batchAutoSettle param is null;return;");
            return;
        }

        /*获取当前操作的主单数据（应收单）*/
        DynamicObject[] mains = FinArBillHandleHelper.load(new QFilter[]{new QFilter("id", "in", mainIds)});
       
        /*获取核销的收款单*/
        DynamicObject[] assts = null;
        // Any asstEntity other than the two keys leaves assts null, so the check below returns
        // without settling.
        if (ASST_CAS_RECEIVEBILL.equals(asstEntity)) {
            assts = RecBillHandlerHelper.loadRec(new QFilter[]{new QFilter("id", "in", asstIds)});
        } else if (ASST_AR_RECEIVEDILL.equals(asstEntity)) {
            assts = RecBillHandlerHelper.loadReced(new QFilter[]{new QFilter("id", "in", asstIds)});
        }

        if(mains == null || assts == null || mains.length == 0 || assts.length == 0){
            return;
        }

        // Unlike the array overload, this path settles without calling addSettleLock.
        if(scheme.isOnlyByBotp()){//仅按botp关系核销
            settleService.settle(mains, assts, scheme, SettleTypeEnum.AUTO.getValue());
        }else{
            settleByCoreBill(mains, assts, scheme);//按核心单据结算
        }
    }

    @Override
    public void autoSettle(DynamicObject param, boolean isCasMainEntity) throws KDBizException {
    	// Wraps the single bill in a one-element array so it goes through the batch path.
    	DynamicObject[] objArr = new DynamicObject[1];
        objArr[0] = param;
    	batchAutoSettle(objArr, isCasMainEntity);
    }
    
    /**
     * 应收单自动核销时获取收款单
     * @param objArr
     * @param scheme
     * @return
     */
    private DynamicObject[] getAsstObjs(DynamicObject[] objArr, SettleSchemeVO scheme) {
    	//获取应收单所有的核心单据编号
    	Set<String> coreBillNos = new HashSet<>();
    	// Entry sequences are collected only to gate the query. The filters below match on core
    	// bill number alone.
    	Set<String> coreBillSeqs = new HashSet<>();
    	for(DynamicObject main : objArr) {
    		DynamicObjectCollection mainEntrys = main.getDynamicObjectCollection("entry");
    		for(DynamicObject mainEntry : mainEntrys) {
    			String coreBillNo = mainEntry.getString("e_corebillno");
            	String coreBillseq = mainEntry.getString("e_corebillentryseq");
            	// An entry missing either the core bill number or the entry sequence adds nothing
            	// to either set.
            	if(StringUtils.isEmpty(coreBillNo) || StringUtils.isEmpty(coreBillseq)) {
            		continue;
            	}
            	coreBillNos.add(coreBillNo);
        		coreBillSeqs.add(coreBillseq);
    		}
    	}
        DynamicObject[] asstObjs = null;
        // If no entry has both values, asstObjs stays null and batchAutoSettle returns early.
        if(coreBillNos.size() > 0 && coreBillSeqs.size() > 0){
        	QFilter[] recFilter = new QFilter[] {//没有 状态为C的限制
        			new QFilter("entry.e_corebillno", "in", coreBillNos),
   	 				new QFilter("entry.e_unsettledamt", "<>", 0)
   	 		};
   	 		DynamicObject[] recObjs = RecBillHandlerHelper.loadRec(recFilter);
   	 		QFilter[] recedFilter = new QFilter[] {
   	 				new QFilter("billstatus", "=", "C"),
   	 				new QFilter("entry.e_corebillno", "in", coreBillNos),
   	 				new QFilter("entry.e_unsettledamt", "<>", 0)
   	 		};
   	 		DynamicObject[] recedObjs = RecBillHandlerHelper.loadReced(recedFilter);
            // Cash receipts and received bills that share a core bill number are merged into one
            // asst array.
            asstObjs = (DynamicObject[])ArrayUtils.addAll(recObjs, recedObjs);
        }
        // The flag is set even when no receipt was found.
        scheme.setOnlyByCoreBill(true);// 按核心单据匹配
        return asstObjs;
    }
    
    
    /**
     * 收款单自动核销时获取应收单
     * @param asst
     * @param scheme
     * @return
     */
    private DynamicObject[] getMainObjs(DynamicObject asst, SettleSchemeVO scheme) {
    	 // 首先根据botp关系寻找收款单的源应收单
        DynamicObject[] mainBills = null;
        // BOTP sources take priority: if any exist, matching by core bill number is skipped
        // entirely.
        Set<Long> souBillIdSet = BOTPHelper.findSouBillIds(ASST_CAS_RECEIVEBILL, asst.getLong("id"), "ar_finarbill");
        if (souBillIdSet != null && souBillIdSet.size() > 0) {
          //获取有未核销的主单
        	 QFilter[] filter = new QFilter[] { new QFilter("id", "in", souBillIdSet), 
                        new QFilter("entry.e_unsettleamt", "<>", 0)};
            // Only receivables with at least one entry whose unsettled amount is non-zero are
            // loaded.
            mainBills = FinArBillHandleHelper.load(filter);
            scheme.setOnlyByBotp(true);// 仅按botp关系核销
            return mainBills;
        }
        // 上游应收单不存在，根据”面向核销的字段“进行匹配
        DynamicObjectCollection asstColl = QueryServiceHelper.query(ASST_CAS_RECEIVEBILL,
        		"id,entry.id,entry.e_corebillno,entry.e_corebillentryseq, entry.e_corebilltype,entry.e_settleorg", 
 				new QFilter[] { new QFilter("id", "=", asst.getPkValue())});
        //资金收款单信息
        Set<String> coreBillNos = new HashSet<>();
        Set<String> coreBillSeqs = new HashSet<>();
        Set<Long> settleOrgIds = new HashSet<>(asstColl.size());
    	Set<String> coreBillTypes = new HashSet<>(asstColl.size());
        for(DynamicObject asstObj : asstColl){
        	String coreBillNo = asstObj.getString("entry.e_corebillno");
        	String coreBillseq = asstObj.getString("entry.e_corebillentryseq");
        	String coreBillType = asstObj.getString("entry.e_corebilltype");//核心单据类型
        	long settleOrgId = asstObj.getLong("entry.e_settleorg");
        	if(StringUtils.isEmpty(coreBillNo) || StringUtils.isEmpty(coreBillseq)) {
        		continue;
        	}
        	coreBillNos.add(coreBillNo);
        	coreBillSeqs.add(coreBillseq);
        	coreBillTypes.add(coreBillType);
        	//多组织,获取收款单结算组织（如果存在）
            if(settleOrgId != 0){
            	settleOrgIds.add(settleOrgId);
            }
        }
        if(coreBillNos.size() > 0 && coreBillSeqs.size() > 0){//存在核心单据时，按核心单据查找应收单
        	/**单据编号 字段*/
            QFilter billNoFilter = new QFilter("billno", "in", coreBillNos);
    		billNoFilter.and(new QFilter("entry.e_unsettleamt", "<>", Integer.valueOf(0)));//应收单未核销冲销金额!= 0
    		billNoFilter.and(new QFilter("billstatus", "=", "C"));
    		
             /**面向核销的核心单据编号*/
    		QFilter coreBillNoFilter = new QFilter("entry.e_corebillno", "in", coreBillNos);
    		coreBillNoFilter.and(new QFilter("entry.e_unsettleamt", "<>", Integer.valueOf(0)));
    		coreBillNoFilter.and(new QFilter("billstatus", "=", "C"));
    		if(settleOrgIds.size() >0) {
    			coreBillNoFilter.and(new QFilter("org", "in", settleOrgIds));
    		}
    		DynamicObject[] billNoBills = null;
    		//核心单据为应收单时按单据编号查询
    		if(coreBillTypes.contains("ar_finarbill")){
    			 billNoBills = FinArBillHandleHelper.load(billNoFilter.toArray());		
    		}
    		DynamicObject[] coreBillNoBills = FinArBillHandleHelper.load(coreBillNoFilter.toArray());
    		// A bill can match both searches. The TreeSet below keys on id, so the first bill seen
    		// for each id is kept and the result is sorted by id: ids [7, 3, 7] become [3, 7].
    		mainBills = (DynamicObject[])ArrayUtils.addAll(billNoBills, coreBillNoBills);
            
            //单据去重
    		mainBills = Arrays.stream(mainBills).collect(
    			    Collectors.collectingAndThen(
    			        Collectors.toCollection(() -> 
    			        new TreeSet<DynamicObject>(Comparator.comparing(
    			        		bill -> bill.getLong("id")))), ArrayList::new)
    			).toArray(new DynamicObject[0]);
    		// Set only when core numbers existed. Otherwise mainBills stays null and
    		// batchAutoSettle returns early.
    		scheme.setOnlyByCoreBill(true);
        }
        return mainBills;
    }

    /**
     * 按核心单据进行匹配结算
     * @param mains
     * @param assts
     * @param scheme
     */
    private void settleByCoreBill(DynamicObject[] mains,DynamicObject[] assts, SettleSchemeVO scheme) {
        // 获取应收结算参数
        int arSettleParam = ArApHelper.getArSettleParam(mains[0].get("org.id"));
        // The AR settle parameter of the first main bill's org applies to every main bill in the
        // batch.
        scheme.setSettleEntryParam(arSettleParam);
        scheme.setSettle(true);
        // A value of 2 builds per-bill settle VOs tagged with core bill numbers. Any other value
        // settles the whole arrays directly.
        if (arSettleParam == 2){
            List<BillSettleVO> mainList = new ArrayList<>();
            for (DynamicObject main : mains) {
                DynamicObjectCollection  detailEntrys = main.getDynamicObjectCollection("entry");
                // Built per bill: the distinct non-empty core numbers across all of its entries,
                // attached to every VO that bill produces.
                Set<String> coreBillNoSet = new HashSet<>();
                for (DynamicObject detailEntry : detailEntrys) {
                    String coreBillNo = detailEntry.getString("e_corebillno");
                    if (!ObjectUtils.isEmpty(coreBillNo)) {
                        coreBillNoSet.add(coreBillNo);
                    }
                }
                List<BillSettleVO> mainPlanVO = FinArBillHandleHelper.getMainListVO(new DynamicObject[]{main}, scheme);
                for (BillSettleVO bill : mainPlanVO) {
                    bill.setCoreBillNum(coreBillNoSet);
                }
                // 按核心单据匹配且未确认时，存在计划来源则移除无核心单据号的行
                if(scheme.isOnlyByCoreBill() && !scheme.isConfirmLogo()){
         			// For example, if any plan entry has a plancorebillno, VOs whose corebillno
         			// extension field is empty are removed. If no plan entry has one, every VO is
         			// kept.
         			if(isNeedRemoveListVo(main, "plancorebillno")) {
         				for (Iterator<BillSettleVO> mainPlanVOIterator = mainPlanVO.iterator(); mainPlanVOIterator.hasNext();) {
         					BillSettleVO bill = mainPlanVOIterator.next();
         					Map<String, Object> extFields = bill.getExtFields();
         					if(ObjectUtils.isEmpty(extFields.get(("corebillno")))) {
         						mainPlanVOIterator.remove();
         					}
         				}
         			}
         		}
                mainList.addAll(mainPlanVO);
            }
            List<BillSettleVO> asstList = RecBillHandlerHelper.getAsstListVO(assts);

            // The main VOs, already filtered and tagged, are settled against receipt VOs built
            // from all assts.
            settleService.settleByVO(mainList, asstList,scheme,SettleTypeEnum.AUTO.getValue());
        }else {
            settleService.settle(mains, assts, scheme, SettleTypeEnum.AUTO.getValue());
        }
    }

    @Override
    public AbstractSettleTemplate getSettleService(String settleRelation) {
        // The settle template is chosen by the factory from the relation key.
        return  SettleServiceFactory.getService(settleRelation);
    }

    /**
     * Returns true as soon as a plan entry has a non-empty value for fieldKey. An empty planentity
     * collection returns false.
     */
    private  boolean isNeedRemoveListVo(DynamicObject main, String fieldKey){
        boolean isNeedRemove = false;//主界面是否存在计划来源信息
        DynamicObjectCollection planEntrys = main.getDynamicObjectCollection("planentity");
        out:for (DynamicObject planEntry : planEntrys) {
            if(!ObjectUtils.isEmpty(planEntry.getString(fieldKey))){
                isNeedRemove = true;
                break out;
            }
        }
        return isNeedRemove;
    }
}
