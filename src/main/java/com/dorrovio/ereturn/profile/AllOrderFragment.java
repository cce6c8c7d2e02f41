/*
 * Lists the user's orders page by page in a list backed by OrderAdapter. The list is fetched on
 * the first resume, or when the swipe layout is pulled, through loadList. loadList resets page to
 * 1 and replaces the adapter's contents. Scrolling to the bottom calls onLoadMore, which advances
 * page and appends the next batch of count orders. Tapping an order opens its detail screen. For a
 * sending order with no waybill number, a dialog first asks whether to enter one. Results from
 * those screens patch, remove or reload rows.
 */
package com.dorrovio.ereturn.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.dorrovio.ereturn.Constants;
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

public class AllOrderFragment extends Fragment implements XListView.IXListViewListener{
	private View rootView;
	private Context context;
	private OrderAdapter mAdapter;
	private TextView tv_empty_order_header;
	private ArrayList<OrderEntity> orderEntities;
	private Gson gson;
	private Type listType;
	/**
	 * Page size sent with every request. A load-more reply shorter than this is treated as the
	 * last page.
	 */
	private int count = 10;
	/**
	 * Static, so one value is shared by every instance of this fragment. It is a 1-based page
	 * index that onLoadMore increments and any failed load-more rolls back.
	 */
	private static int page = 1;
	private static final int ALL_ORDER_REQUEST_CODE = 0;
	/**
	 * Order type passed both to OrderAdapter and to OrderDetailActivity.
	 */
	private static final int ALL_ORDER_TYPE = 0;
	/**
	 * Result codes handled in onActivityResult.
	 */
	private static final int RESULT_DELETE_ORDER = 1;
	private static final int RESULT_CANCEL_ORDER = 2;
	private static final int RESULT_UPDATE_ORDER = 3;
	private static final int RESULT_CODE_PAY_FINISH = 7;
	private static final int RESULT_FINSIH_ENTER_WAYBILL = 5;
	private SwipeRefreshLayout refreshLayout;
	private XListView mListView;
	
	/**
	 * Index into orderEntities of the last tapped row, or -1 before any tap. onActivityResult uses
	 * it for results returned under ALL_ORDER_REQUEST_CODE.
	 */
	private int current_seleted_item_position = -1;
	
	//判断是否已经load过一次数据，第一次加载后设为true,保证只加载一次
	private boolean isLoaded = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept and returned again if the fragment's view is requested more
		// than once.
		if(rootView == null){
			rootView = inflater.inflate(R.layout.fragment_all_order, container, false);
		}
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters: init creates the adapter and initView finds the views before loadView
		// wires them together.
		init();
		initView();
		loadView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Loads only on the first resume of this instance. Later reloads come from a swipe, or
		// from an update result in onActivityResult.
		if(!isLoaded){
			loadList();
			isLoaded = true;
		}
	}

	private void init() {
		context = getActivity();
		gson = new Gson();
		// The TypeToken keeps the generic element type, so Gson builds OrderEntity objects rather
		// than untyped maps.
		listType = new TypeToken<ArrayList<OrderEntity>>(){}.getType();
		if(orderEntities == null){
			orderEntities = new ArrayList<OrderEntity>();
		}
		mAdapter = new OrderAdapter(this,orderEntities,ALL_ORDER_TYPE);
	}
	
	private void initView() {
		tv_empty_order_header = (TextView) rootView.findViewById(R.id.fragment_all_order_tv_empty_view);
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.fragment_all_order_swipe_refresh_layout);
		mListView = (XListView) rootView.findViewById(R.id.fragment_all_order_lv_order);
	}

	private void loadView() {

		//添加XListView的监听器
		mListView.setXListViewListener(this);
		// The XListView's own pull-to-refresh stays off because refresh goes through the
		// SwipeRefreshLayout, which is why onRefresh below is empty.
		mListView.setPullRefreshEnable(false);
		mListView.setPullLoadEnable(true);
		//添加ListView的item点击事件
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// List positions are offset by one from orderEntities indexes, so position 1 maps
				// to index 0.
				if(position - 1 < orderEntities.size()){
					current_seleted_item_position = position - 1;
					// The waybill dialog appears only when the state equals the sending-state
					// string and send_mail_no is null or empty. Every other order opens its detail
					// screen directly.
					if((orderEntities.get(position - 1).getState().equals(getString(R.string.order_state_sending)))
							&& (orderEntities.get(position - 1).getSend_mail_no() == null 
							|| orderEntities.get(position - 1).getSend_mail_no().equals(""))){
						showDialog(position - 1);
					}else{
						Intent intent = new Intent(getActivity(),OrderDetailActivity.class);
						intent.putExtra("order_type", ALL_ORDER_TYPE);
						intent.putExtra("orderEntity", orderEntities.get(position - 1));
						startActivityForResult(intent, ALL_ORDER_REQUEST_CODE);
					}
				}
			}
		});
		
		mListView.setEmptyView(tv_empty_order_header);
		
		mListView.setAdapter(mAdapter);
		
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				if(NetworkUtil.isNetworkAvailable(getActivity())){
					loadList();
				}else{
					refreshLayout.setRefreshing(false);
				}
			}
		});
	}
	
	private void showDialog(final int position){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.dialog_waybill);  
		builder.setPositiveButton(R.string.dialog_btn_enter_waybill,  
				new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) {  
						// The index goes into the static OrderAdapter.click_item because the
						// waybill result returns under a different request code. That branch of
						// onActivityResult reads the row index from here.
						OrderAdapter.click_item = position;
						Intent intent = new Intent(getActivity(),WaybillActivity.class);
						intent.putExtra("orderEntity", orderEntities.get(position));
						startActivityForResult(intent, Constants.REQUEST_CODE_ENTER_WAYBILL);
						dialog.dismiss();  
					}  
				});  
		builder.setNegativeButton(R.string.dialog_btn_no_follow_express,  
				new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) {  
						Intent intent = new Intent(getActivity(),OrderDetailActivity.class);
						intent.putExtra("order_type", ALL_ORDER_TYPE);
						intent.putExtra("orderEntity", orderEntities.get(position));
						startActivityForResult(intent, ALL_ORDER_REQUEST_CODE);
						dialog.dismiss();  
					}  
				});  
		builder.create().show();  
	
	}
	
	private void loadList(){
		// Page resets to 1, and load-more is re-enabled because an earlier short page may have
		// turned it off.
		page = 1;
		getOrderListRefresh(page, count);
		mListView.setPullLoadEnable(true);
	}
	
	private void getOrderListRefresh(int page,int count) {
		WebServiceUtils.getInstance().getOrderList(page, count,"", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// The swipe spinner is stopped on success and on both failure paths.
				if(refreshLayout.isRefreshing()){
					refreshLayout.setRefreshing(false);
				}
				try {
					// When status is missing or false, the rows stay unchanged.
					if(response != null && response.has("status") && response.getBoolean("status")){

						// The field is replaced by a freshly parsed list, and later load-more
						// replies append to that new list.
						orderEntities = gson.fromJson(response.getJSONArray("data").toString(), listType);
						updateList(orderEntities);
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if(refreshLayout.isRefreshing()){
					refreshLayout.setRefreshing(false);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if(refreshLayout.isRefreshing()){
					refreshLayout.setRefreshing(false);
				}
			}

		});
	}
	
	private void getOrderListLoadMore(int _page,int _count) {
		WebServiceUtils.getInstance().getOrderList(_page, _count,"",new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				mListView.stopLoadMore();
					try {
						if(response != null){
							 if(response.has("status") && response.getBoolean("status")){
								// If "data" is absent, getString throws JSONException, which the
								// catch below handles by rolling back page.
								if(response.getString("data") != null){
									
									ArrayList<OrderEntity> tempOrderEntities = new ArrayList<OrderEntity>();
									tempOrderEntities = gson.fromJson(response.getJSONArray("data").toString(), listType);
									loadMoreList(tempOrderEntities);
								}  else{
									// Rolling back page makes the next load-more request the same
									// page again. For example, if page 3 fails, page returns to 2
									// and the next pull asks for 3 again.
									--page;
								}
							}else{
								--page;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						--page;
					}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				mListView.stopLoadMore();
				--page;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				mListView.stopLoadMore();
				--page;
			}

		});
	}
	
	private void loadMoreList(ArrayList<OrderEntity> tempOrderEntities) {
		// New orders are appended after the existing ones, and the whole list is handed to the
		// adapter.
		for(int i = 0; i < tempOrderEntities.size(); i++){
			orderEntities.add(tempOrderEntities.get(i));
		}
		mAdapter.update(orderEntities);
		// For example, with count 10 and 4 orders returned, load-more is disabled until loadList
		// runs again.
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
		// Results from the detail screen opened with ALL_ORDER_REQUEST_CODE apply to the row at
		// current_seleted_item_position.
		if(requestCode == ALL_ORDER_REQUEST_CODE){
			switch (resultCode) {
			// The deleted order's row is removed from the adapter.
			case RESULT_DELETE_ORDER:
				mAdapter.remove(current_seleted_item_position);
				break;
			case RESULT_CANCEL_ORDER:
			// Cancel and payment results carry the updated entity in the "orderEntity" extra,
			// which replaces the row in place.
			case RESULT_CODE_PAY_FINISH:
				OrderEntity orderEntity = (OrderEntity) data.getExtras().getSerializable("orderEntity");
				mAdapter.updateItem(orderEntity, current_seleted_item_position);
				break;
			// An update triggers a full reload from page 1, but only while the network is
			// available.
			case RESULT_UPDATE_ORDER:
				if(NetworkUtil.isNetworkAvailable(getActivity())){
					loadList();
				}
				break;
			case RESULT_FINSIH_ENTER_WAYBILL:
				// The returned waybill number is written into the stored entity and that row is
				// redrawn.
				String waybill = data.getStringExtra("waybill");
				OrderEntity hadChangeWaybillOrderEntity = orderEntities.get(current_seleted_item_position);
				hadChangeWaybillOrderEntity.setSend_mail_no(waybill);
				mAdapter.updateItem(hadChangeWaybillOrderEntity, current_seleted_item_position);

			default:
				break;
			}
		}else if(resultCode == RESULT_FINSIH_ENTER_WAYBILL){
			String waybill = data.getStringExtra("waybill");
			OrderEntity hadChangeWaybillOrderEntity = orderEntities.get(OrderAdapter.click_item);
			hadChangeWaybillOrderEntity.setSend_mail_no(waybill);
			mAdapter.updateItem(hadChangeWaybillOrderEntity, OrderAdapter.click_item);
		}else if(resultCode == RESULT_CODE_PAY_FINISH){
			OrderEntity orderEntity = (OrderEntity) data.getExtras().getSerializable("orderEntity");
			mAdapter.updateItem(orderEntity, OrderAdapter.click_item);
		}
	}

	@Override
	public void onRefresh() {
		//当用刷新listview下拉刷新时的回调函数
	}

	@Override
	public void onLoadMore() {
		//当用加载更多时（也就是上拉滑动到底部时的回调函数）
		if(NetworkUtil.isNetworkAvailable(getActivity())){
			page ++ ;
			getOrderListLoadMore(page, count);
		}else{
			mListView.stopLoadMore();
		}
	}
	
}
