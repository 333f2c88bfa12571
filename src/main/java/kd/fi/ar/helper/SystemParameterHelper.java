/*
 * Reads application parameters for an org from the parameter cache, using a fixed application id
 * and the accounting org view. It converts each value to a boolean or an int, with a default when
 * the parameter is not set.
 */
package kd.fi.ar.helper;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class SystemParameterHelper {
	public static final String APPID = "/BBRH+122=39";// 应收
	public static final String AR001 = "ar_001";
	public static final String AR002 = "ar_002";
	public static final String AR004 = "ar_004";
	// 应收收入同时确认
	public static final String AR005 = "ar_005";
	public static final String AR006 = "ar_006";
	public static final String AR007 = "ar_007";
	public static final String AR008 = "ar_008";
	public static final String AR009 = "ar_009";
	public static final String AR010 = "ar_010";
	public static final String AR011 = "ar_011";
	public static final String AR013 = "ar_013";
	public static final String AR014 = "ar_014";

	public static boolean getParameterBoolean(long orgPk, String key) {
		AppParam appParam = new AppParam(SystemParameterHelper.APPID, orgPk);
		appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
		Object param = SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
		// Returns false when no value is cached, and a non-null value must be a Boolean or the
		// cast throws.
		if (param == null) {
			return false;
		}
		return (boolean) param;
	}

	/**
	 * @param orgPk
	 * @param key
	 * @return 参数的整数值，未设置时为0
	 */
	public static int getParameterInteger(long orgPk, String key) {
		AppParam appParam = new AppParam(SystemParameterHelper.APPID, orgPk);
		appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
		Object param = SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
		if (param == null)
			return 0;
		// The value is parsed from its string form, so an integer stored as text also works, while
		// non-numeric text throws NumberFormatException.
		return Integer.parseInt(param.toString());
	}

}
