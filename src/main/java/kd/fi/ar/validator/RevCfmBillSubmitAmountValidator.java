/*
 * Builds the amount and quantity rules checked when a receivable revenue-confirmation bill is
 * submitted, as ValidateAndCorrectParam lists handed back to the inherited
 * AbstractBillSubmitAmountValidator. There are three kinds of rule. Entry rules compare fields
 * within each row of "entry". Sum rules compare each header amount with the total of an entry
 * column. Total rules compare header fields with one another. Equality and zero checks are added
 * only when the inherited isInDataBase flag is set. For bill type ar_revcfmbill_borrowar_BT_S, the
 * two post-process hooks remove the direction and absolute-value rules on confirmed and unverified
 * amounts.
 */
package kd.fi.ar.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.arapcommon.validator.amount.AbstractBillSubmitAmountValidator;
import kd.fi.arapcommon.validator.amount.AmountValidator;
import kd.fi.arapcommon.validator.amount.ValidateAndCorrectParam;

/**
 * description: 应收收入确认单提交校验金额字段
 */
public class RevCfmBillSubmitAmountValidator extends AbstractBillSubmitAmountValidator {

	/**
	 * Returns the one entry collection key, "entry", which also keys the maps built by
	 * buildEntryValidateParam and buildEntrySumValidateParam.
	 */
	protected List<String> entryKeys() {
		List<String> entryKeys = new ArrayList<>(2);
		entryKeys.add("entry");
		return entryKeys;
	}

	@Override
	protected void ValidateAndCorrectParamPostProcess(List<ValidateAndCorrectParam> entryParams, ExtendedDataEntity data) {
		// The base processing runs first, so the removal below also applies to whatever the base
		// leaves in entryParams.
		super.ValidateAndCorrectParamPostProcess(entryParams, data);
		DynamicObject dataEntity = data.getDataEntity();
		// The "billtype.number" path reads the number of the referenced bill type, which is then
		// compared with a fixed bill-type number.
		String billtype = dataEntity.getString("billtype.number");
		if ("ar_revcfmbill_borrowar_BT_S".equals(billtype)) {
            // Rules are matched by their loaded message text, not by rule kind. Removal therefore
            // works only while keys _4, _6, _8 and _10 load the same text as in
            // buildEntryValidateParam. The quantity rules (_5, _7, _9, _11) are kept for this bill
            // type.
            entryParams.removeIf(param ->  ResManager.loadKDString("确认金额与金额方向不一致，请检查。","RevCfmBillSubmitAmountValidator_4", "fi-ar-opplugin").equals(param.getValidateInfo())
                                        || ResManager.loadKDString("未核销金额与金额方向不一致，请检查。","RevCfmBillSubmitAmountValidator_6", "fi-ar-opplugin").equals(param.getValidateInfo())
                                        || ResManager.loadKDString("确认金额绝对值大于金额绝对值，请检查。","RevCfmBillSubmitAmountValidator_8", "fi-ar-opplugin").equals(param.getValidateInfo())
                                        || ResManager.loadKDString("未核销金额绝对值大于金额绝对值，请检查。","RevCfmBillSubmitAmountValidator_10", "fi-ar-opplugin").equals(param.getValidateInfo()));
        }
	}

	@Override
	protected void ValidateAndCorrectParamPostTotalProcess(List<ValidateAndCorrectParam> entryParams, ExtendedDataEntity data) {
		super.ValidateAndCorrectParamPostTotalProcess(entryParams, data);
		DynamicObject dataEntity = data.getDataEntity();
		String billtype = dataEntity.getString("billtype.number");
		if ("ar_revcfmbill_borrowar_BT_S".equals(billtype)) {
            // Removes header rules _28, _29, _30 and _31, again by message text. After this, only
            // the equality rule _27 from buildTotalValidateParam can remain for this bill type.
            entryParams.removeIf(param ->   ResManager.loadKDString("表头“确认金额”与表头“金额”方向不一致，请检查。","RevCfmBillSubmitAmountValidator_28", "fi-ar-opplugin").equals(param.getValidateInfo())
                                        || ResManager.loadKDString("表头“未核销金额”与表头“金额”方向不一致，请检查。","RevCfmBillSubmitAmountValidator_30", "fi-ar-opplugin").equals(param.getValidateInfo())
                                        || ResManager.loadKDString("表头“确认金额”绝对值大于表头“金额”绝对值，请检查。","RevCfmBillSubmitAmountValidator_29", "fi-ar-opplugin").equals(param.getValidateInfo())
                                        || ResManager.loadKDString("表头“未核销金额”绝对值大于表头“金额”绝对值，请检查。","RevCfmBillSubmitAmountValidator_31", "fi-ar-opplugin").equals(param.getValidateInfo()));
        }
	}
	
	/**
	 * Rules are grouped per entry key. Each rule reads srcKey in a row and compares it with
	 * tarKeys, or with zero when no target is set.
	 */
	protected Map<String,List<ValidateAndCorrectParam>> buildEntryValidateParam() {
		Map<String, List<ValidateAndCorrectParam>> entryParamMap = new HashMap<>(16);
		List<ValidateAndCorrectParam> entryParams = new ArrayList<>(16);
		entryParamMap.put("entry", entryParams);
		// Equality and zero checks apply only when isInDataBase is set. For example, a row with
		// confirm 100, unverified 100 and verified 0 passes, while unverified 60 fails the first
		// rule.
		if(isInDataBase) {
			entryParams.add(ValidateAndCorrectParam.New().
					setSrcKey("e_unverifyamt").
					setTarKeys("e_confirmamt").
					setValidateInfo(ResManager.loadKDString("未核销金额与确认金额不相等，请检查。","RevCfmBillSubmitAmountValidator_0", "fi-ar-opplugin")));

			entryParams.add(ValidateAndCorrectParam.New().
					setSrcKey("e_unverifyqty").
					setTarKeys("e_confirmqty").
					setValidateInfo(ResManager.loadKDString("未核销数量与确认数量不相等，请检查。","RevCfmBillSubmitAmountValidator_1", "fi-ar-opplugin")));

			// No target key is set here, and the message requires the verified amount to be 0.
			entryParams.add(ValidateAndCorrectParam.New().
					setSrcKey("e_verifiedamt").
					setValidateInfo(ResManager.loadKDString("已核销金额应等于0，请检查。","RevCfmBillSubmitAmountValidator_2", "fi-ar-opplugin")));

			entryParams.add(ValidateAndCorrectParam.New().
					setSrcKey("e_verifiedqty").
					setValidateInfo(ResManager.loadKDString("已核销数量应等于0，请检查。","RevCfmBillSubmitAmountValidator_3", "fi-ar-opplugin")));
		}
		// Direction rules require the source to share the sign of the target. Confirm 100 against
		// amount -100 fails, while confirm -40 against amount -100 passes.
		entryParams.add(ValidateAndCorrectParam.New(AmountValidator.AMOUNT_SAME_DIRECTION).
						setSrcKey("e_confirmamt").
						setTarKeys("e_amount").
						setValidateInfo(ResManager.loadKDString("确认金额与金额方向不一致，请检查。","RevCfmBillSubmitAmountValidator_4", "fi-ar-opplugin")));
		
		entryParams.add(ValidateAndCorrectParam.New(AmountValidator.AMOUNT_SAME_DIRECTION).
				setSrcKey("e_confirmqty").
				setTarKeys("e_quantity").
				setValidateInfo(ResManager.loadKDString("确认数量与数量方向不一致，请检查。","RevCfmBillSubmitAmountValidator_5", "fi-ar-opplugin")));
		
		entryParams.add(ValidateAndCorrectParam.New(AmountValidator.AMOUNT_SAME_DIRECTION).
				setSrcKey("e_unverifyamt").
				setTarKeys("e_amount").
				setValidateInfo(ResManager.loadKDString("未核销金额与金额方向不一致，请检查。","RevCfmBillSubmitAmountValidator_6", "fi-ar-opplugin")));
		
		entryParams.add(ValidateAndCorrectParam.New(AmountValidator.AMOUNT_SAME_DIRECTION).
				setSrcKey("e_unverifyqty").
				setTarKeys("e_quantity").
				setValidateInfo(ResManager.loadKDString("未核销数量与数量方向不一致，请检查。","RevCfmBillSubmitAmountValidator_7", "fi-ar-opplugin")));
		
		// Absolute-value rules require |source| <= |target|. Confirm -80 against amount -100
		// passes because 80 <= 100, while confirm 120 against amount 100 fails.
		entryParams.add(ValidateAndCorrectParam.New(AmountValidator.AMOUNT_ABS_LESS_THAN_EQUALS).
				setSrcKey("e_confirmamt").
				setTarKeys("e_amount").
				setValidateInfo(ResManager.loadKDString("确认金额绝对值大于金额绝对值，请检查。","RevCfmBillSubmitAmountValidator_8", "fi-ar-opplugin")));
		
		entryParams.add(ValidateAndCorrectParam.New(AmountValidator.AMOUNT_ABS_LESS_THAN_EQUALS).
				setSrcKey("e_confirmqty").
				setTarKeys("e_quantity").
				setValidateInfo(ResManager.loadKDString("确认数量绝对值大于数量绝对值，请检查。","RevCfmBillSubmitAmountValidator_9", "fi-ar-opplugin")));
		
		entryParams.add(ValidateAndCorrectParam.New(AmountValidator.AMOUNT_ABS_LESS_THAN_EQUALS).
				setSrcKey("e_unverifyamt").
				setTarKeys("e_amount").
				setValidateInfo(ResManager.loadKDString("未核销金额绝对值大于金额绝对值，请检查。","RevCfmBillSubmitAmountValidator_10", "fi-ar-opplugin")));
		
		entryParams.add(ValidateAndCorrectParam.New(AmountValidator.AMOUNT_ABS_LESS_THAN_EQUALS).
				setSrcKey("e_unverifyqty").
				setTarKeys("e_quantity").
				setValidateInfo(ResManager.loadKDString("未核销数量绝对值大于数量绝对值，请检查。","RevCfmBillSubmitAmountValidator_11", "fi-ar-opplugin")));
		
		// The returned map holds a single list that is always non-empty, since the eight direction
		// and absolute-value rules are added whatever the value of isInDataBase.
		return entryParamMap;
	}
	
	/**
	 * Each rule pairs a header field (srcKey) with the entry column it should equal in total. For
	 * example, header amount 300 against rows of 100 and 150 (a sum of 250) fails. Every rule here
	 * sets correctFlag to true, unlike the header-only rules below.
	 */
	protected Map<String, List<ValidateAndCorrectParam>>  buildEntrySumValidateParam() {
		Map<String,List<ValidateAndCorrectParam>> paramMap = new HashMap<>();
		List<ValidateAndCorrectParam> params = new ArrayList<>(10);
		paramMap.put("entry", params);
		params.add(ValidateAndCorrectParam.New().
				setSrcKey("amount").
				setTarKeys("e_amount").
				setCorrectFlag(true).
				setValidateInfo(ResManager.loadKDString("表头金额与分录金额总和不相等，请检查。","RevCfmBillSubmitAmountValidator_12", "fi-ar-opplugin")));
		
		params.add(ValidateAndCorrectParam.New().
				setSrcKey("localamt").
				setTarKeys("e_localamt").
				setCorrectFlag(true).
				setValidateInfo(ResManager.loadKDString("表头的“金额（本位币）”与分录的“金额（本位币）”总和不相等，请检查。","RevCfmBillSubmitAmountValidator_13", "fi-ar-opplugin")));
		
		params.add(ValidateAndCorrectParam.New().
				setSrcKey("confirmamt").
				setTarKeys("e_confirmamt").
				setCorrectFlag(true).
				setValidateInfo(ResManager.loadKDString("表头的“确认金额”与分录的“确认金额”总和不相等，请检查。","RevCfmBillSubmitAmountValidator_14", "fi-ar-opplugin")));
		
		params.add(ValidateAndCorrectParam.New().
				setSrcKey("unverifyamt").
				setTarKeys("e_unverifyamt").
				setCorrectFlag(true).
				setValidateInfo(ResManager.loadKDString("表头的“未核销金额”与分录的“未核销金额”总和不相等，请检查。","RevCfmBillSubmitAmountValidator_15", "fi-ar-opplugin")));
		return paramMap;
	}
	
	/**
	 * Header-to-header rules, all with correctFlag false. The direction and absolute-value checks
	 * mirror the entry rules at header level.
	 */
	protected List<ValidateAndCorrectParam> buildTotalValidateParam() {
		List<ValidateAndCorrectParam> params = new ArrayList<>(16);
		// The same isInDataBase condition as the entry equality checks, applied to header
		// unverified and confirmed amounts.
		if(isInDataBase) {
			params.add(ValidateAndCorrectParam.New().
					setSrcKey("unverifyamt").
					setTarKeys("confirmamt").
					setCorrectFlag(false).
					setValidateInfo(ResManager.loadKDString("表头未核销金额与表头确认金额不相等，请检查。","RevCfmBillSubmitAmountValidator_27", "fi-ar-opplugin")));
		}

		params.add(ValidateAndCorrectParam.New(AmountValidator.AMOUNT_SAME_DIRECTION).
				setSrcKey("confirmamt").
				setTarKeys("amount").
				setCorrectFlag(false).
				setValidateInfo(ResManager.loadKDString("表头“确认金额”与表头“金额”方向不一致，请检查。","RevCfmBillSubmitAmountValidator_28", "fi-ar-opplugin")));

		params.add(ValidateAndCorrectParam.New(AmountValidator.AMOUNT_ABS_LESS_THAN_EQUALS).
				setSrcKey("confirmamt").
				setTarKeys("amount").
				setCorrectFlag(false).
				setValidateInfo(ResManager.loadKDString("表头“确认金额”绝对值大于表头“金额”绝对值，请检查。","RevCfmBillSubmitAmountValidator_29", "fi-ar-opplugin")));

		params.add(ValidateAndCorrectParam.New(AmountValidator.AMOUNT_SAME_DIRECTION).
				setSrcKey("unverifyamt").
				setTarKeys("amount").
				setCorrectFlag(false).
				setValidateInfo(ResManager.loadKDString("表头“未核销金额”与表头“金额”方向不一致，请检查。","RevCfmBillSubmitAmountValidator_30", "fi-ar-opplugin")));

		params.add(ValidateAndCorrectParam.New(AmountValidator.AMOUNT_ABS_LESS_THAN_EQUALS).
				setSrcKey("unverifyamt").
				setTarKeys("amount").
				setCorrectFlag(false).
				setValidateInfo(ResManager.loadKDString("表头“未核销金额”绝对值大于表头“金额”绝对值，请检查。","RevCfmBillSubmitAmountValidator_31", "fi-ar-opplugin")));
		return params;
	}

	/**
	 * A static list of every field key referenced by the three rule builders above: nine entry
	 * keys and four header keys. A rule on a new field needs its key added here as well.
	 */
	public static List<String> getRequiredFields(){

		List<String> lst = new LinkedList<>();

		lst.add("e_unverifyamt");
		lst.add("e_verifiedamt");
		lst.add("e_verifiedqty");
		lst.add("e_unverifyqty");
		lst.add("e_amount");
		lst.add("e_localamt");
		lst.add("e_confirmamt");
		lst.add("e_confirmqty");
		lst.add("e_quantity");
		// The header keys used by the sum and total rules.
		lst.add("amount");
		lst.add("localamt");
		lst.add("confirmamt");
		lst.add("unverifyamt");

		return lst;
	}
}
