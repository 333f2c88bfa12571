/*
 * Handles toolbar clicks that open the verification records linked to bills, from either a bill
 * list or a single bill form. itemClick first resolves the bill ids from the list selection or
 * from the open bill, then picks the record entity from the item key. It gets the record ids
 * through getBillVerifyRecordPKs or getVerifyRecordPKs and opens a list filtered to those ids in a
 * new main tab, or shows a tip when none are found. getVerifyRecordPKs uses isMain to decide
 * whether a bill is matched as the main bill or as the assisting bill of a record.
 */
package kd.fi.ar.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.ArApXDBHelper;
import kd.fi.arapcommon.service.helper.CommonVerifyServiceHelper;
import kd.fi.arapcommon.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

public class ViewverHelper {

	@SdkDeprecated
	public static void itemClick(ItemClickEvent evt, IDataModel model, IFormView view, boolean isList) {
		Object pk = 0L;
		String key = evt.getItemKey();
		Object[] pks;
		if (isList) {
			BillList billList = (BillList) view.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			pks = selectedRows.getPrimaryKeyValues();
			// An empty selection stops here, and viewver further requires exactly one selected
			// row.
			if (selectedRows.size() == 0) {
				view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ViewverHelper_0", "fi-ar-common"));
				return;
			}
			if ("viewver".equals(key)) {
				if (pks.length != 1) {
					view.showTipNotification(ResManager.loadKDString("请选择单条数据联查。", "ViewverHelper_1", "fi-ar-common"));
					return;
				}
			}
			// Only viewver uses this single key, while the other item keys query with the whole
			// pks array.
			ListSelectedRow row = selectedRows.get(0);
			pk = row.getPrimaryKeyValue();

		} else {
			// In form mode the open bill is the only id, so pks and pk hold the same value.
			pks = new Object[1];
			pk = model.getDataEntity().getPkValue();
			pks[0] = pk;
		}
		if ("viewver".equals(key)) {
			Set<Long> vrPKs = ViewverHelper.getBillVerifyRecordPKs(pk);
			if (!vrPKs.isEmpty()) {
				ListShowParameter parameter = new ListShowParameter();
				// The record ids decide which list is opened: ar_verifyrecord when
				// CommonVerifyServiceHelper classes them as finance verification records,
				// otherwise cal_salwfrecord.
				String billFormId = CommonVerifyServiceHelper.isFiVerifyRecord(vrPKs, true) ? "ar_verifyrecord"
						: "cal_salwfrecord";
				parameter.setBillFormId(billFormId);
				parameter.setLookUp(true);
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				ListFilterParameter param = new ListFilterParameter();
				param.setFilter(new QFilter("id", "in", vrPKs));
				parameter.setListFilterParameter(param);
				parameter.setCustomParam("billId", pk);
				parameter.setCustomParam("entity", "ar_finarbill");
				view.showForm(parameter);
			} else {
				view.showTipNotification(ResManager.loadKDString("暂无核销记录。", "ViewverHelper_2", "fi-ar-common"));
			}
		} else if ("viewver_arrev".equals(key)) {
			String verifyRecordName = "ar_revcrm_verifyrecord";
			String entityName;
			// The entity name decides in isMain whether the bill is matched as main or assisting
			// bill, so it is taken from the list's form configuration or from the form model.
			if (isList) {
				String entityId = ((ListView) view).getBillFormId();
				entityName = FormMetadataCache.getFormConfig(entityId).getEntityTypeId();
			} else {
				entityName = model.getDataEntityType().getName();
			}
			List<Object> vrPKs = ViewverHelper.getVerifyRecordPKs(pks, entityName, verifyRecordName);
			if (!vrPKs.isEmpty()) {
				ListShowParameter parameter = new ListShowParameter();
				parameter.setBillFormId(verifyRecordName);
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				ListFilterParameter param = new ListFilterParameter();
				param.setFilter(new QFilter("id", "in", vrPKs));
				parameter.setListFilterParameter(param);
				parameter.setCustomParam("isView", Boolean.TRUE);
				view.showForm(parameter);
			} else {
				view.showTipNotification(ResManager.loadKDString("暂无核销记录。", "ViewverHelper_2", "fi-ar-common"));
			}
		} else if ("viewvr_oriwf".equals(key)) {
			String verifyRecordName = "ar_originalwfrecord";
			// This branch and the next one pass ar_finarbill as the entity name, whichever form
			// the click came from.
			List<Object> vrPKs = ViewverHelper.getVerifyRecordPKs(pks, "ar_finarbill", verifyRecordName);
			if (!vrPKs.isEmpty()) {
				ListShowParameter parameter = new ListShowParameter();
				parameter.setBillFormId(verifyRecordName);
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				ListFilterParameter param = new ListFilterParameter();
				param.setFilter(new QFilter("id", "in", vrPKs));
				parameter.setListFilterParameter(param);
				parameter.setCustomParam("isView", Boolean.TRUE);
				view.showForm(parameter);
			} else {
				view.showTipNotification(ResManager.loadKDString("暂无核销记录。", "ViewverHelper_2", "fi-ar-common"));
			}
		} else if ("viewvr_saloutwf".equals(key)) {
			String verifyRecordName = "ar_saloutwfrecord";
			List<Object> vrPKs = ViewverHelper.getVerifyRecordPKs(pks, "ar_finarbill", verifyRecordName);
			if (!vrPKs.isEmpty()) {
				ListShowParameter parameter = new ListShowParameter();
				parameter.setBillFormId(verifyRecordName);
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				ListFilterParameter param = new ListFilterParameter();
				param.setFilter(new QFilter("id", "in", vrPKs));
				parameter.setListFilterParameter(param);
				parameter.setCustomParam("isView", Boolean.TRUE);
				view.showForm(parameter);
			} else {
				view.showTipNotification(ResManager.loadKDString("暂无核销记录。", "ViewverHelper_2", "fi-ar-common"));
			}
		}
	}

	/**
	 * Example: ar_revcrm_verifyrecord with ar_finarbill returns true, so ids match entry.billid,
	 * while the same record with ar_revcfmbill returns false and ids match entry.assbillid. Both
	 * write-off record types always return true, and any other record name returns false.
	 */
	private static boolean isMain(String entityName, String verifyRecordName) {
		if ("ar_originalwfrecord".equals(verifyRecordName) || "ar_saloutwfrecord".equals(verifyRecordName)) {
			return true;
		} else if (("ar_revcrm_verifyrecord".equals(verifyRecordName))) {
			return "ar_finarbill".equals(entityName);
		}
		return false;
	}

	private static List<Object> getVerifyRecordPKs(Object[] billIds, String entityName, String verifyRecordName) {
		List<Object> verifyRecordPKs = new ArrayList<>(8);

		// Null or empty ids, or an empty entity name, give an empty list without querying.
		if (billIds == null || billIds.length == 0 || StringUtils.isEmpty(entityName)) {
			return verifyRecordPKs;
		}

		QFilter filter;

		boolean isMain = isMain(entityName, verifyRecordName);
		if (isMain) {
			filter = new QFilter("entry.billid", "in", billIds);
		} else {
			filter = new QFilter("entry.assbillid", "in", billIds);
		}
		verifyRecordPKs = QueryServiceHelper.queryPrimaryKeys(verifyRecordName, filter.toArray(), "", -1);

		return verifyRecordPKs;
	}

	/**
	 * Treats the single id as an ar_revcfmbill when building the cross-database filter.
	 */
	public static Set<Long> getBillVerifyRecordPKs(Object billId) {
		return ViewverHelper.getBillVerifyRecordPKs(new Object[] { billId }, "ar_revcfmbill");
	}

	/**
	 * 查询单据作为主单据或辅助单据所在的核销记录ID。
	 *
	 * @param billIds
	 * @param entityName
	 * @return
	 */
	public static Set<Long> getBillVerifyRecordPKs(Object[] billIds, String entityName) {
		Set<Long> billTypeSet = new HashSet<>(8);
		if (billIds == null || billIds.length == 0 || StringUtils.isEmpty(entityName)) {
			return billTypeSet;
		}
		// A record is found either when its header billid is one of the ids or when an entry's
		// e_billid is, and only the entry match gets the extra filter from ArApXDBHelper.
		QFilter mainFilter = new QFilter("billid", "in", billIds);
		QFilter asstFilter = new QFilter("entry.e_billid", "in", billIds);
		QFilter commonFilter = ArApXDBHelper.getVerifyRecordXDBFilter(entityName, billIds, true);
		asstFilter.and(commonFilter);
		// Each DataSet is closed by try-with-resources once read, and ids found by both queries
		// collapse into one entry in the set.
		try (DataSet vr4Mains = QueryServiceHelper.queryDataSet("queryVR4Main", "ar_verifyrecord", "id", new QFilter[] { mainFilter }, null)) {
			for (Row vr4Main : vr4Mains) {
				billTypeSet.add(vr4Main.getLong("id"));
			}
		}

		try (DataSet vr4Assts = QueryServiceHelper.queryDataSet("queryVR4Asst", "ar_verifyrecord", "id", new QFilter[] { asstFilter }, null)) {
			for (Row vr4Asst : vr4Assts) {
				billTypeSet.add(vr4Asst.getLong("id"));
			}
		}
		return billTypeSet;
	}

	/**
	 * Runs the same two queries as the overload above but without the ArApXDBHelper filter on the
	 * entry match.
	 */
	@Deprecated
	public static Set<Long> getBillVerifyRecordPKs(Object[] billIds) {
		Set<Long> billTypeSet = new HashSet<>(8);
		if (billIds == null || billIds.length == 0) {
			return billTypeSet;
		}
		try (DataSet vr4Mains = QueryServiceHelper.queryDataSet("queryVR4Main", "ar_verifyrecord", "id",
				new QFilter[] { new QFilter("billid", "in", billIds) }, null)) {
			for (Row vr4Main : vr4Mains) {
				billTypeSet.add(vr4Main.getLong("id"));
			}
		}

		try (DataSet vr4Assts = QueryServiceHelper.queryDataSet("queryVR4Asst", "ar_verifyrecord", "id",
				new QFilter[] { new QFilter("entry.e_billid", "in", billIds) }, null)) {
			for (Row vr4Asst : vr4Assts) {
				billTypeSet.add(vr4Asst.getLong("id"));
			}
		}

		return billTypeSet;
	}

}
