/*
 * Drives the list of receivable initialization records ("ar_init"), sending each toolbar click to
 * one of four flows: policy setting, finishing initialization, reverse-finishing initialization
 * and reconciliation. Finishing and reverse-finishing first ask InitHelper how many opening bills
 * the selected orgs hold. When that count is over the limit, a confirmation is shown, and its
 * callback ID later selects how the initialize operation is invoked. confirmCallBack runs the
 * operation on the selected rows' primary keys, closing the policy form refreshes the list, and
 * afterDoOperation handles submit messages and carries reconciliation on. The only state shared
 * between steps is the current list selection, and each helper reads it again when called.
 */
package kd.fi.ar.formplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.helper.BaseDataHelper;
import kd.fi.ar.helper.OrgHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.init.InitServiceHelper;
import kd.fi.arapcommon.service.AdjExchService;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * <p>Description : 
 * <p>
 * 期初初始化列表插件</p> 
*/
public class InitList extends AbstractListPlugin {
	
	/**
	 * Permission item ID passed with ENTITY_NAME to every permission check in setting.
	 */
	private static final String PERMISSION_FINISH_INIT = "4730fc9f000005ae";

	/**
	 * Callback ID for the reverse-finish confirmation when the data volume is not over the limit;
	 * confirmCallBack compares against this constant.
	 */
	private static final String adjExchCallBack = "adjExchCallBack";
	
	private static final String ENTITY_NAME = "ar_init";//应收初始化
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Keys are lowercased with Locale.ENGLISH so matching ignores case and does not depend on
		// the default locale (for example, Turkish dotted/dotless i).
		switch (key.toLowerCase(Locale.ENGLISH)) {
			case "btn_policy":
				//设置事件
				this.setting();
				break;
			case "bar_anticlose":
				//反结束初始化
				this.antiClose();
				break;
			case "bar_closeinit":
				//结束初始化
				List<Long> orgIdsForInit = this.getSelectRowOrgIds();
				// With no rows selected, only a tip is shown and nothing runs.
				if(orgIdsForInit.isEmpty()) {
					getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "InitList_6", "fi-ar-formplugin", new Object[0]));
				} else {
					//检查期初数据量，数据量较大时提示用户确认
					Map<String, Object> result = InitHelper.checkDataVolume(true, true, orgIdsForInit);
					boolean isOver = (boolean)result.get("isOver");
					if (isOver) {
						long finBillCount = Long.parseLong(result.get("ar_finarbill").toString());
						long busBillCount = Long.parseLong(result.get("ar_busbill").toString());
						long recBillCount = Long.parseLong(result.get("ar_receivedbill").toString());
						String confirmTitle = ResManager.loadKDString("期初数据量较大，预计执行时间较长。本次操作将后台执行，执行结果会给操作用户发送消息通知。", "InitList_8", "fi-ar-formplugin", new Object[0]);
						String periodMsg = ResManager.loadKDString("期初单据数量：", "InitList_12", "fi-ar-formplugin", new Object[0]);
						String messageFin = ResManager.loadKDString("财务应收单数量：%s", "InitList_9", "fi-ar-formplugin", finBillCount);
						String messageBus = ResManager.loadKDString("暂估应收单数量：%s", "InitList_10", "fi-ar-formplugin", busBillCount);
						String messageRec = ResManager.loadKDString("期初预收单数量：%s", "InitList_11", "fi-ar-formplugin", recBillCount);
						String message = periodMsg + messageFin + messageBus + messageRec;
						// OK leads to confirmCallBack with "submitCallBack", which submits with
						// the final argument true; cancelling leaves everything unchanged.
						this.getView().showConfirm(confirmTitle, message, MessageBoxOptions.OKCancel,
								ConfirmTypes.Default, new ConfirmCallBackListener("submitCallBack"));
					} else {
						// Under the limit, submit runs at once without confirmation and with the
						// final argument false.
						InitHelper.invokeInitializeOp(this.getDataPk(), "ar_init", "initinitialize", "submit",true,getView(),false);
					}
				}
				break;
			case "bar_reconciliation":
				this.invokeReconciliation();
				break;
			default:
		}
	}

	/*
	 * 反结束初始化
	 */
	private void antiClose() {
		List<Long> orgIds = this.getSelectRowOrgIds();
		if (orgIds.isEmpty()) {
			//请选择要执行的数据。
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "InitList_6", "fi-ar-formplugin"));
		} else {
			//组织已计提非期初坏账时，不允许反结束初始化
			QFilter orgFilter = new QFilter("org", "in", orgIds);
			// An org is blocked when it has an accrual record with accrualstatus "1" that is not
			// an opening-period accrual (isperiod false).
			QFilter statusFilter = new QFilter("accrualstatus", "=", "1");
			QFilter beginPeriodFilter = new QFilter("isperiod", "=", false);
			DynamicObjectCollection accrues =  QueryServiceHelper.query("ar_baddebtaccrue","org, org.name, period", new QFilter[]{orgFilter,statusFilter,beginPeriodFilter});
			// Collecting into a set names an org only once even when it has accruals in several
			// periods; the names are joined with "、".
			Set<Object> orgNames = accrues.stream().map(accrual -> accrual.get("org.name")).collect(Collectors.toSet());
			String failOrgName = orgNames.stream().map(Object::toString).collect(Collectors.joining("、"));
			// Any blocked org stops the whole action before the volume check or confirmation, so
			// no selected org is reversed.
			if (failOrgName.length() > 0) {
				//反初始化失败，%s组织已计提非期初坏账，请先反计提。
				this.getView().showErrorNotification(ResManager.loadKDString("反初始化失败，%s组织已计提非期初坏账，请先反计提。", "InitList_15", "fi-ar-formplugin", failOrgName));
				return;
			}
			//检查期初数据量，数据量较大时提示用户确认
			Map<String, Object> result = InitHelper.checkDataVolume(true, false, orgIds);
			boolean isOver = (boolean)result.get("isOver");
			// message stays empty unless the volume is over, so the warning below either stands
			// alone or is appended after a newline.
			String message = "";
			//期初数据量较大，预计执行时间较长。本次操作将后台执行，执行结果会给操作用户发送消息通知。
			String confirmTitle = ResManager.loadKDString("期初数据量较大，预计执行时间较长。本次操作将后台执行，执行结果会给操作用户发送消息通知。", "InitList_8", "fi-ar-formplugin", new Object[0]);
			if (isOver) {
				long finBillCount = Long.parseLong(result.get("ar_finarbill").toString());
				long busBillCount = Long.parseLong(result.get("ar_busbill").toString());
				long recBillCount = Long.parseLong(result.get("ar_receivedbill").toString());
				String periodMsg = ResManager.loadKDString("期初单据数量：", "InitList_12", "fi-ar-formplugin", new Object[0]);
				String messageFin = ResManager.loadKDString("财务应收单数量：%s", "InitList_9", "fi-ar-formplugin", finBillCount);
				String messageBus = ResManager.loadKDString("暂估应收单数量：%s", "InitList_10", "fi-ar-formplugin", busBillCount);
				String messageRec = ResManager.loadKDString("期初预收单数量：%s", "InitList_11", "fi-ar-formplugin", recBillCount);
				message = periodMsg + messageFin + messageBus + messageRec;
			}
			// True if at least one selected org takes part in exchange adjustment; the warning
			// then also mentions deleting opening adjustment bills.
			boolean isAdj = this.participateInAdjExch();
			if (isAdj) {
				String adjMessage = ResManager.loadKDString("反结束初始化会自动删除期初调汇单和期初坏账准备单，是否继续？", "InitList_5", "fi-ar-formplugin");
				message = "".equals(message) ?  adjMessage : message + "\n" + adjMessage;
			} else {
				String badMessage = ResManager.loadKDString("反结束初始化会自动删除期初坏账准备单，是否继续？", "InitList_7", "fi-ar-formplugin");
				message = "".equals(message) ?  badMessage : message + "\n" + badMessage;
			}
			
			// The callback ID carries isOver into confirmCallBack: "adjExchCallBackOver" runs the
			// reverse with the final argument true, adjExchCallBack with false.
			String callBackListenerName = isOver ? "adjExchCallBackOver" : adjExchCallBack;
			this.getView().showConfirm(confirmTitle, message, MessageBoxOptions.OKCancel,
					ConfirmTypes.Default, new ConfirmCallBackListener(callBackListenerName));
		}
	}
	
	private void invokeReconciliation() {
		BillList billList = (BillList)this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// Collecting into a set means repeated selections of the same row count once.
		Set<Object> pkSet = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
		// Exactly one distinct record is required; the operation's result then continues in
		// afterDoOperation.
		if (pkSet.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "InitList_6", "fi-ar-formplugin", new Object[0]));
		} else if (pkSet.size() != 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据执行操作。", "InitList_3", "fi-ar-formplugin", new Object[0]));
		} else {
			this.getView().invokeOperation("reconciliation");
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackID = e.getCallBackId();
		// Only a Yes result triggers anything; every other result falls through all branches.
		boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
		if (isOK && Objects.equals(callBackID, adjExchCallBack)) {
			// getDataPk reads the selection when the dialog closes, not when it was opened.
			InitHelper.invokeInitializeOp(this.getDataPk(), "ar_init", "initinitialize", "anticloseinit",false, getView(), false);
		} else if (isOK && Objects.equals(callBackID, "adjExchCallBackOver")){
			InitHelper.invokeInitializeOp(this.getDataPk(), "ar_init", "initinitialize", "anticloseinit",false, getView(), true);
		}else if (isOK && Objects.equals(callBackID, "submitCallBack")){
			InitHelper.invokeInitializeOp(this.getDataPk(), "ar_init", "initinitialize", "submit",true, getView(), true);
		}
	}

	/**
	 * Branches on the selected row count. With none, it falls back to the list's main-org filter.
	 * With one, it checks that row's record. With more, it rejects the action.
	 */
	private void setting() {
		BillList billList = (BillList)this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (selectedRows.size() == 0) {
			IListView listView = (IListView) this.getView();
			List<Long> orgIds = listView.getSelectedMainOrgIds();
			// With no org or several orgs filtered, it only needs the user to hold the permission
			// in at least one org of this app before opening a new policy.
			if (ObjectUtils.isEmpty(orgIds) || orgIds.size() > 1) {
				List<Long> orgOfUsePer = OrgHelper.getAuthorizedBankOrgIdApp(RequestContext.get().getCurrUserId(), ENTITY_NAME, PERMISSION_FINISH_INIT, this.getView().getFormShowParameter().getAppId());
				if (ObjectUtils.isEmpty(orgOfUsePer)) {
					//您没有权限进行“应收初始化”的“结束初始化”操作。
					this.getView().showErrorNotification(ResManager.loadKDString("您没有权限进行“应收初始化”的“结束初始化”操作。", "InitList_4", "fi-ar-formplugin"));
				} else {
					this.showForm(OperationStatus.ADDNEW, null);
				}
			} else {
				// With exactly one filtered org, the permission is checked for that org alone.
				boolean checkPermission = BaseDataHelper.checkCurrentUserPermission(orgIds.get(0), ENTITY_NAME, PERMISSION_FINISH_INIT);
				if (!checkPermission) {
					//您没有权限进行“应收初始化”的“结束初始化”操作。
					this.getView().showErrorNotification(ResManager.loadKDString("您没有权限进行“应收初始化”的“结束初始化”操作。", "InitList_4", "fi-ar-formplugin"));
				} else {
					this.showForm(OperationStatus.ADDNEW, null);
				}
			}

		} else if (selectedRows.size() == 1) {
			ListSelectedRow selectedRow = selectedRows.get(0);
			Object pk = selectedRow.getPrimaryKeyValue();
			// Loads only the fields needed here: org, finish flag and policy ID.
			DynamicObject init = BusinessDataServiceHelper.loadSingle(pk, "ar_init", "org, isfinishinit, policyid");
			//组织pk
			long orgPk = (long)init.getDynamicObject("org").getPkValue();
			//设置之前校验权限
			boolean checkPermission = BaseDataHelper.checkCurrentUserPermission(orgPk, ENTITY_NAME, PERMISSION_FINISH_INIT);
			// Checks run in order (permission, already finished, existing business bills), and the
			// first failure decides the error shown.
			if (!checkPermission) {
				//您没有权限进行“应收初始化”的“结束初始化”操作。
				this.getView().showErrorNotification(ResManager.loadKDString("您没有权限进行“应收初始化”的“结束初始化”操作。", "InitList_4", "fi-ar-formplugin"));
			} else if (init.getBoolean("isfinishinit")) {
				//该组织已结束初始化，不能重新设置。
				this.getView().showErrorNotification(ResManager.loadKDString("该组织已结束初始化，不能重新设置。", "InitList_0", "fi-ar-formplugin"));
			} else if (existBizBill(orgPk)) {
				//该组织存在业务单据，无法重新设置。
				this.getView().showErrorNotification(ResManager.loadKDString("该组织存在业务单据，无法重新设置。", "InitList_2", "fi-ar-formplugin"));
			} else {
				// Reaching this point means the policy can still be changed, so its existing
				// policy opens in edit mode.
				this.showForm(OperationStatus.EDIT, init.getLong("policyid"));
			}
		} else {
			//请选择单条数据执行操作。
			this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据执行操作。", "InitList_3", "fi-ar-formplugin"));
		}
	}

	/**
	 * 校验组织是否存在业务单据
	 * @param orgPk 组织id
	 * @return 是否存在
	 */
	private boolean existBizBill(long orgPk) {
		boolean exist = false;
		QFilter qFilter = new QFilter("org", "=", orgPk);
		// Any bill of these five entities for the org counts, whatever its status; evaluation
		// stops at the first entity that has one.
		if (QueryServiceHelper.exists("ar_finarbill", new QFilter[]{qFilter})
				|| QueryServiceHelper.exists("ar_busbill", new QFilter[]{qFilter})
				|| QueryServiceHelper.exists("ar_receivedbill", new QFilter[]{qFilter})
				|| QueryServiceHelper.exists("ar_invoice", new QFilter[]{qFilter})
				|| QueryServiceHelper.exists("ar_revcfmbill", new QFilter[]{qFilter})) {
			exist = true;
		}
		return exist;
	}

	private void showForm(OperationStatus status, Long policyPk) {
		FormShowParameter parameter = new FormShowParameter();
		// Opens "ar_policysetting" modally; the "policy" close callback refreshes the list.
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setStatus(status);
		if (OperationStatus.ADDNEW.equals(status)) {
			IListView listView = (IListView)this.getView();
			List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
			// The org is preselected only when exactly one main org is filtered; otherwise the
			// form gets no org parameter.
			if (selectedMainOrgIds != null && selectedMainOrgIds.size() == 1) {
				parameter.setCustomParam("SELECT_ORG_ID", selectedMainOrgIds.get(0).toString());
			}
		} else if (!ObjectUtils.isEmpty(policyPk)) {
			parameter.setCustomParam("policyPk", policyPk);
		}
		parameter.setFormId("ar_policysetting");
		parameter.setCloseCallBack(new CloseCallBack(this, "policy"));
		this.getView().showForm(parameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// The refresh runs however the policy form was closed, including a cancel.
		if ("policy".equals(e.getActionId())) {
			this.getView().invokeOperation("refresh");
		}
	}

	/**
	 * <p>Description : 判断选中组织中是否有参与调汇的组织
	 * <p>@return 是否存在参与调汇的组织
	 */
	private boolean participateInAdjExch() {
		IListView iListView = (IListView) this.getView();
		ListSelectedRowCollection selectedRowsData = iListView.getSelectedRows();
		List<Long> orgIds = new ArrayList<>(selectedRowsData.size());
		for (ListSelectedRow rowData : selectedRowsData) {
			// The cast needs each row's main org ID to be a Long.
			orgIds.add((Long) rowData.getMainOrgId());
		}
		AdjExchService adjExchService = new AdjExchService("ar");
		Map<Long, Boolean> orgAndParamMap = adjExchService.getIsParticipateInAdjExchMap(orgIds);
		// True when at least one org maps to TRUE.
		return orgAndParamMap.containsValue(Boolean.TRUE);
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		AbstractOperate op = (AbstractOperate)args.getSource();
		OperationResult opResult = args.getOperationResult();
		String operateKey = op.getOperateKey().toLowerCase(Locale.ENGLISH);
		// A non-empty message from a successful submit is shown as a success notification, and the
		// operation's own message display is switched off so it does not appear twice.
		if ("submit".equals(operateKey) && opResult.isSuccess()) {
			String message = opResult.getMessage();
			if (EmptyUtils.isNotEmpty(message)) {
				opResult.setShowMessage(false);
				this.getView().showSuccessNotification(message);
			}

		}
		
		if ("reconciliation".equals(operateKey) && opResult.isSuccess()) {
			// invokeReconciliation allows only one selected record, so the first successful pk is
			// the reconciled record.
			InitServiceHelper.reconciliation(true, this.getView(), opResult.getSuccessPkIds().get(0));
		}
	}

	/**
	 * 获取列表上选中数据的组织id集合
	 * @return 组织id集合
	 */
	private List<Long> getSelectRowOrgIds() {
		// One entry per selected row; rows that share an org give duplicate IDs.
		List<Long> orgIds = new ArrayList<>(8);

		IListView iListView = (IListView) this.getView();
		ListSelectedRowCollection selectedRowsData = iListView.getSelectedRows();
		for (ListSelectedRow rowData : selectedRowsData) {
			orgIds.add((Long) rowData.getMainOrgId());
		}

		return orgIds;
	}
	/**
	 * 获取主键id集合
	 * @return 主键id集合
	 */
	private Set<Long> getDataPk(){
		// The set removes duplicate keys; each key must be a Long for the cast.
		Set<Long> ids = new HashSet<>(8);
		ListSelectedRowCollection selectedRows = getSelectedRows();
		Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
		for (Object primaryKeyValue : primaryKeyValues) {
			ids.add((Long) primaryKeyValue);
		}
		return ids;
	}

}
