/*
 * Lists the orders waiting for payment in a paged list and opens an order's detail screen on tap.
 * The list is fetched on the first onResume and again on swipe-to-refresh, each time from page 1.
 * Scrolling to the end fetches the next page of count entries and appends it, turning further
 * loading off when a page comes back short. The shared page counter is raised before a load-more
 * request and lowered again when that request fails, so it tracks the last page loaded. Results
 * from the detail screen remove, replace or reload entries using the remembered tapped position.
 */
package com.dorrovio.ereturn.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorrovio.ereturn.R;
import com.dorrovio.ereturn.net.WebServiceUtils;
import com.dorrovio.ereturn.profile.adapter.OrderAdapter;
import com.dorrovio.ereturn.profile.entity.OrderEntity;
import com.dorrovio.ereturn.util.NetworkUtil;
import com.dorrovio.ereturn.view.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PayOrderFragment extends Fragment implements XListView.IXListViewListener{

	/**
	 * Result codes returned by the detail screen, matched in onActivityResult.
	 */
	private static final int RESULT_DELETE_ORDER = 1;
	private static final int RESULT_CANCEL_ORDER = 2;
	private static final int RESULT_UPDATE_ORDER = 3;
	private static final int RESULT_FINSIH_ENTER_WAYBILL = 5;
	private static final int RESULT_CODE_PAY_FINISH = 7;
	
	private static final int PAY_ORDER_TYPE =1;
	private static final int PAY_ORDER_REQUEST_CODE =1;
	
	/**
	 * Static, so the counter is shared by every instance of this fragment rather than held per
	 * instance.
	 */
	private static int page = 1;
	private View rootView;

	private ArrayList<OrderEntity> orderEntities;
	private Context context;

	private OrderAdapter mAdapter;
	private XListView mListView;
	private Gson gson;
	private Type listType;

	private TextView tv_empty_order_header;
	private SwipeRefreshLayout refreshLayout;
	
	/**
	 * List index of the last tapped order, header row excluded; -1 until an item is tapped.
	 */
	private int current_seleted_item_position = -1;
	
	/**
	 * Page size sent with every request; a load-more page smaller than this ends paging.
	 */
	private int count = 10;
	
	private boolean isLoaded = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The inflated view is kept and returned again when the pager asks for this fragment's
		// view a second time, instead of inflating anew.
		if(rootView == null){
			rootView = inflater.inflate(R.layout.fragment_pay_order, container, false);
		}
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
		initView();
		loadView();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// isLoaded limits the automatic fetch to the first resume of this instance; later
		// refreshes come from the swipe gesture or detail results.
		if(!this.isLoaded){
			loadList();
			this.isLoaded = true;
		}
	}

	private void init() {
		context = getActivity();
		gson = new Gson();
		listType = new TypeToken<ArrayList<OrderEntity>>() {
		}.getType();
		// An existing list is kept when onActivityCreated runs again, so loaded entries are handed
		// to the new adapter.
		if(orderEntities == null){
			orderEntities = new ArrayList<OrderEntity>();
		}
		mAdapter = new OrderAdapter(this, orderEntities, PAY_ORDER_TYPE);
	}
	
	
	private void initView() {
		refreshLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.fragment_pay_order_swipe_refresh_layout);
		
		tv_empty_order_header = (TextView) rootView.findViewById(R.id.fragment_pay_tv_empty_view);
		mListView = (XListView) rootView.findViewById(R.id.fragment_pay_order_lv_order);
	}
	
	private void loadView() {
		mListView.setXListViewListener(this);
		mListView.setPullRefreshEnable(false);
		mListView.setPullLoadEnable(true);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions are shifted by one for the list's header row, so a tap on position 3
				// opens orderEntities.get(2); positions past the data, such as the footer, are
				// ignored.
				if(position-1 < orderEntities.size()){
					current_seleted_item_position = position - 1;
					// The adapter also keeps the tapped index, which the payment-finished result
					// uses later.
					mAdapter.click_item = current_seleted_item_position;
					Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
					intent.putExtra("order_type", PAY_ORDER_TYPE);
					intent.putExtra("orderEntity", orderEntities.get(position-1));
					startActivityForResult(intent, PAY_ORDER_REQUEST_CODE);
				}
			}
		});
		
		mListView.setEmptyView(tv_empty_order_header);
		mListView.setAdapter(mAdapter);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Offline, the spinner is stopped and the list is left as it is.
				if (NetworkUtil.isNetworkAvailable(getActivity())) {
					loadList();
				} else {
					refreshLayout.setRefreshing(false);
				}
			}
		});
	}
	
	private void loadList(){
		// Resets the shared counter so the next load-more asks for page 2.
		page = 1;
		getOrderListRefresh(page, count);
		// Turns load-more back on, since loadMoreList may have turned it off after a short page.
		mListView.setPullLoadEnable(true);
	}
	
	private void getOrderListLoadMore(int _page ,int _count){
		
		WebServiceUtils.getInstance().getOrderList(_page, _count ,"wait_pay",new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				mListView.stopLoadMore();
				if (response != null) {
					try {
						// An unsuccessful answer undoes the increment made in onLoadMore, so the
						// same page is asked for next time; if page 3 fails, page goes back to 2.
						if (response.has("status")
								&& response.getString("status").equals("true")) {
							if (response.getString("data") != null) {
								ArrayList<OrderEntity> tempOrderEntities = new ArrayList<OrderEntity>();
								tempOrderEntities = gson.fromJson(response.getJSONArray("data").toString(), listType);
								loadMoreList(tempOrderEntities);
							}else{
								page--;
							}
						} else {
							page--;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						page--;
					}
				}
			}
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				mListView.stopLoadMore();
				page--;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable e, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, e, errorResponse);
				mListView.stopLoadMore();
				page--;
			}
		});
	}
	
	private void getOrderListRefresh(int page , int count){
		WebServiceUtils.getInstance().getOrderList(page, count , "wait_pay", new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (refreshLayout.isRefreshing()) {
					refreshLayout.setRefreshing(false);
				}

				try {
					if (response != null) {
						if (response.has("status") && response.getString("status").equals("true")) {
								// The field is replaced with a new list built from the response,
								// and later load-more pages are appended to this new list.
								orderEntities =  gson.fromJson(response.getJSONArray("data").toString(), listType);
								updateList(orderEntities);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				// A failed refresh only stops the spinner; the list and the counter reset by
				// loadList stay as they are.
				if (refreshLayout.isRefreshing()) {
					refreshLayout.setRefreshing(false);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable e, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, e, errorResponse);
				if (refreshLayout.isRefreshing()) {
					refreshLayout.setRefreshing(false);
				}
			}
		});
	}
	
	private void loadMoreList(ArrayList<OrderEntity> tempOrderEntities) {
		// Appends the new page to the shared list, then hands the whole list to the adapter.
		for(int i=0; i<tempOrderEntities.size(); i++){
			orderEntities.add(tempOrderEntities.get(i));
		}
		mAdapter.update(orderEntities);
		// A page with fewer than count entries, such as 7 of 10, is taken as the last one, so
		// pull-to-load is turned off until loadList turns it on again.
		if(tempOrderEntities.size() < count){
			mListView.setPullLoadEnable(false);
		}
	}
	
	
	private void updateList(ArrayList<OrderEntity> orderEntities) {
		mAdapter.update(orderEntities);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		//从订单详情页面返回
		if(requestCode == PAY_ORDER_REQUEST_CODE){
			switch(resultCode){
			case RESULT_DELETE_ORDER:
				// The index remembered at tap time, so it refers to the order that was opened.
				mAdapter.remove(current_seleted_item_position);
				break;
			case RESULT_CANCEL_ORDER:
				OrderEntity orderEntity = (OrderEntity) data.getExtras().getSerializable("orderEntity");
				mAdapter.updateItem(orderEntity, current_seleted_item_position);
				break;
			case RESULT_CODE_PAY_FINISH:
				mAdapter.remove(mAdapter.click_item);
				break;
			case RESULT_UPDATE_ORDER:
				if (NetworkUtil.isNetworkAvailable(getActivity())) {
					loadList();
				}
				break;
			}
		}else if(resultCode == RESULT_CODE_PAY_FINISH){
			mAdapter.remove(mAdapter.click_item);
		}
	}
	

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore(){
		if (NetworkUtil.isNetworkAvailable(getActivity())) {
			// Raised before the request; getOrderListLoadMore lowers it again if the page cannot
			// be loaded.
			this.page++;
			getOrderListLoadMore(page, count);
		}else{
			mListView.stopLoadMore();
		}
	}
	
}
