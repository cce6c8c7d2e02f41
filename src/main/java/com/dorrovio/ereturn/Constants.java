/*
 * Shared constants: request and result codes, WeChat payment identifiers, and the brand and
 * category id strings sent with repair orders.
 */
package com.dorrovio.ereturn;

public class Constants {

	public static int FINISH_SCAN_WAYBILL = 4;
	public static int FINISH_ENTER_WAYBILL = 5;
	public static int REQUEST_CODE_ENTER_WAYBILL = 6;
	public static int RESULT_CODE_PAY_FINISH = 7;
	public static int REQUEST_CODE_PAY = 8;

	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	public static final String API_KEY = "YOUR_API_KEY";
	public static final String MCH_ID = "YOUR_MCH_ID";

	/**
	 * AreaFragment's "brand_id = '2'" and "'3'" queries use these same values.
	 */
	public static final String seagate = "2";
	public static final String data_recovery = "3";

	public static final String default_category = "2";

	public static boolean hasPayed = false;
}
