/*
 * Builds the app's calls to the e-return web service. Each public method prepares request
 * parameters and hands the request, with the caller's handler, to the shared HttpUtils client,
 * which may first renew an overdue token. All methods share one RequestParams field on a lazily
 * created singleton, and each begins with initHeader, which replaces that field and, when logged
 * in, sets the Bearer header from the stored access token. Fixed endpoints come from URLTools,
 * while paths that carry ids are built here by concatenating onto URLTools.URL.
 */
package com.dorrovio.ereturn.net;

import com.dorrovio.ereturn.App;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class WebServiceUtils {

	private static WebServiceUtils instance;
	/**
	 * Rebuilt by every initHeader call, so it holds only the entries of the current request, and
	 * each put must come after initHeader in its method.
	 */
	private RequestParams params;

	/**
	 * Created on the first call; later calls return the same instance.
	 */
	public static WebServiceUtils getInstance() {
		if (instance == null) {
			instance = new WebServiceUtils();
		}
		return instance;
	}

	/**
	 * Sends the password-grant log-in with the given credentials; if the stored token is overdue,
	 * HttpUtils first logs in again with the stored credentials before sending this.
	 */
	public void login(String telephone, String password,
			JsonHttpResponseHandler handler) {
		initHeader();
		params.put("grant_type", "password");
		params.put("telephone", telephone);
		params.put("password", password);
		HttpUtils.getInstance().httpPostWebServiceJson(URLTools.URL_Login,
				params, handler);
	}

	public void register(String telephone, String code, String password,
			JsonHttpResponseHandler handler) {
		initHeader();
		params.put("telephone", telephone);
		params.put("code", code);
		params.put("password", password);
		HttpUtils.getInstance().httpPostWebServiceJson(
				URLTools.URL_Register, params, handler);
	}

	public void modifyPassword(String code, String password,
			JsonHttpResponseHandler handler) {
		initHeader();
		params.put("code", code);
		params.put("password", password);
		HttpUtils.getInstance().httpPostWebServiceJson(
				URLTools.URL_Modify_Password, params, handler);
	}

	public void modifyTelephone(String telephone, String code,
			JsonHttpResponseHandler handler) {
		initHeader();
		params.put("telephone", telephone);
		params.put("code", code);
		HttpUtils.getInstance().httpPostWebServiceJson(
				URLTools.URL_Modify_Telephone, params, handler);
	}

	/**
	 * Takes the telephone from the stored username rather than from a parameter.
	 */
	public void verifyOldTelephone(String code, JsonHttpResponseHandler handler) {
		initHeader();
		params.put("telephone", App.getInstance().getUsername());
		params.put("code", code);
		HttpUtils.getInstance().httpPostWebServiceJson(
				URLTools.URL_Verify_Old_Telephone, params, handler);
	}

	public void getRegisterVerificationCode(String telephone,
			JsonHttpResponseHandler handler) {
		initHeader();
		params.put("telephone", telephone);
		HttpUtils.getInstance().httpPostWebServiceJson(
				URLTools.URL_Verification_Register, params, handler);
	}

	public void getVerifyOldTelephoneVerificationCode(
			JsonHttpResponseHandler handler) {
		initHeader();
		params.put("telephone", App.getInstance().getUsername());
		HttpUtils.getInstance().httpPostWebServiceJson(
				URLTools.URL_Verification_Old_Telephone, params, handler);
	}

	public void getModifyPasswordVerificationCode(String telephone,
			JsonHttpResponseHandler handler) {
		initHeader();
		params.put("telephone", telephone);
		HttpUtils.getInstance().httpPostWebServiceJson(
				URLTools.URL_Verification_Modify, params, handler);
	}

	public void getReceiveAddresses(JsonHttpResponseHandler handler) {
		initHeader();
		HttpUtils.getInstance().httpGetWebServiceJson(URLTools.URL_Address,
				handler);
	}

	public void addAddress(String district_code, String telephone,
			String contact, String street, String is_default,
			JsonHttpResponseHandler handler) {
		initHeader();
		params.put("district_code", district_code);
		params.put("telephone", telephone);
		params.put("contact", contact);
		params.put("street", street);
		params.put("is_default", is_default);
		System.out.println("params" + params.toString());
		HttpUtils.getInstance().httpPostWebServiceJson(
				URLTools.URL_Address, params, handler);
	}

	/**
	 * The id goes both into the PUT path and into the parameters; for example, id 7 gives URL +
	 * "/addresses/7.json".
	 */
	public void editAddress(String id, String district_code, String telephone,
			String contact, String street, String is_default,
			JsonHttpResponseHandler handler) {
		initHeader();
		params.put("id", id);
		params.put("district_code", district_code);
		params.put("telephone", telephone);
		params.put("contact", contact);
		params.put("street", street);
		params.put("is_default", is_default);
		HttpUtils.getInstance().httpPutWebServiceJson(
				URLTools.URL + "/addresses/" + id + ".json", params, handler);
	}

	public void deleteAddress(String id, JsonHttpResponseHandler handler) {
		initHeader();
		HttpUtils.getInstance().httpDeleteWebServiceJson(
				URLTools.URL + "/addresses/" + id + ".json", handler);
	}

	public void getOrderList(int page, int per_page, String state,
			JsonHttpResponseHandler handler) {
		initHeader();
		// A null or empty state leaves the filter out; for example, page 2, per_page 10 and state
		// "paid" give URL + "/orders.json?page=2&per_page=10&state=paid".
		String stateString="";
		if (state != null&&!(state.equals(""))) {
			stateString="&state=" + state;
		}
		HttpUtils.getInstance().httpGetWebServiceJson(
				URLTools.URL + "/orders.json?page=" + page + "&per_page="
						+ per_page + stateString, handler);
	}

	public void getExpressFee(String service_center_id, String address_id,
			String product_unique_id_list, JsonHttpResponseHandler handler) {
		initHeader();
		params.put("service_center_id", service_center_id);
		params.put("address_id", address_id);
		params.put("product_unique_id_list", product_unique_id_list);
		System.out.println("params" + params.toString());
		// This is a GET with params, so the three ids travel in the query string.
		HttpUtils.getInstance().httpGetWebServiceJson(URLTools.URL_Express_Fee,
				params, handler);
	}

	public void createOrder(String service_center_id, String address_id,
			String express_fee, String memo, String product_unique_id_list,
			String order_type, JsonHttpResponseHandler handler) {
		initHeader();
		params.put("service_center_id", service_center_id);
		params.put("address_id", address_id);
		params.put("express_fee", express_fee);
		// memo is optional and is sent only when it is non-empty.
		if (memo != null&&!memo.equals("")) {
			params.put("memo", memo);
		}
		// order_type must be non-null, because equals is called on it; an empty value or
		// "maintain" leaves the key out.
		if (!order_type.equals("")&&!order_type.equals("maintain")) {
			params.put("order_type", order_type);
		}
		// The caller's product list is sent under the key product_list, not under the parameter's
		// own name.
		params.put("product_list", product_unique_id_list);
		System.out.println("params" + params.toString());
		HttpUtils.getInstance().httpPostWebServiceJson(URLTools.URL + "/orders.json",
				params, handler);
	}

	public void deleteOrder(String unique_id, JsonHttpResponseHandler handler) {
		initHeader();
		HttpUtils.getInstance().httpDeleteWebServiceJson(
				URLTools.URL + "/orders/" + unique_id + ".json", handler);
	}

	public void updateWaybill(String unique_id, String waybill,
			JsonHttpResponseHandler handler) {
		initHeader();
		params.put("unique_id", unique_id);
		// The waybill is sent as send_mail_no in a POST to the order's own path, with unique_id
		// repeated in the parameters.
		params.put("send_mail_no", waybill);
		HttpUtils.getInstance().httpPostWebServiceJson(
				URLTools.URL + "/orders/" + unique_id + ".json", params, handler);
	}

	/**
	 * A PUT with no body parameters; the whole action lies in the path
	 * /orders/{unique_id}/finish.json.
	 */
	public void comfirmReceiveOrder(String unique_id,
			JsonHttpResponseHandler handler) {
		initHeader();
		HttpUtils.getInstance().httpPutWebServiceJson(
				URLTools.URL + "/orders/" + unique_id + "/finish.json", handler);
	}

	public void cancelOrder(String unique_id, JsonHttpResponseHandler handler) {
		initHeader();
		HttpUtils.getInstance().httpPutWebServiceJson(
				URLTools.URL + "/orders/" + unique_id + "/cancle.json", handler);
	}

	public void getBrands(JsonHttpResponseHandler handler) {
		initHeader();
		HttpUtils.getInstance().httpGetWebServiceJson(URLTools.URL_Brands,
				handler);
	}

	/**
	 * Fetches by id from /service_centers/{id}.json; the id is concatenated as given, like every
	 * path id here.
	 */
	public void getServiceCenters(String id, JsonHttpResponseHandler handler) {
		initHeader();
		HttpUtils.getInstance().httpGetWebServiceJson(
				URLTools.URL + "/service_centers/" + id + ".json", handler);
	}

	public void checkWarranty(String brand_id, String model_number,
			String series_number, JsonHttpResponseHandler handler) {
		initHeader();
		// The model and series numbers go in params, which the client encodes into the query string.
		params.put("model_number", model_number);
		params.put("series_number", series_number);
		HttpUtils.getInstance()
				.httpGetWebServiceJson(
						URLTools.URL + "/products/" + brand_id
								+ "/in_warranty.json", params, handler);
	}

	public void changePayment(String payment, JsonHttpResponseHandler handler) {
		initHeader();
		params.put("payment_number", payment);
		HttpUtils.getInstance().httpPostWebServiceJson(URLTools.URL_Payment,
				params, handler);
	}

	/**
	 * The tracking number forms a path segment, as in "/orders/tracking_info/" + number + ".json".
	 */
	public void checkRouteService(String tracking_number,
			JsonHttpResponseHandler handler) {
		initHeader();
		HttpUtils.getInstance().httpGetWebServiceJson(
				URLTools.URL + "/orders/tracking_info/" + tracking_number
						+ ".json", handler);

	}

	/**
	 * Must run first in each request method. It replaces params with a fresh empty set, so no
	 * entries from the previous call carry over, and it adds the Authorization header only when
	 * the login flag is exactly 1.
	 */
	public void initHeader() {
		params = new RequestParams();
		if (App.getInstance().getLogin() == 1) {
			HttpUtils.getInstance().addHeader(
					"Authorization",
					"Bearer " + App.getInstance().getAccessToken());
		}
	}
}
