/*
 * Shows the user's orders in the "sending" state as a paged list fetched from the web service, ten
 * per page. loadList fetches page 1 and replaces the list, while onLoadMore fetches the next page
 * and appends it; both share the static page counter, which failed load-more requests step back.
 * Tapping an order with no waybill number offers to enter one in WaybillActivity; otherwise
 * OrderDetailActivity opens. onActivityResult applies the returned change to the row recorded at
 * tap time, and swipe-to-refresh reloads from page 1.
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

public class PickOrderFragment extends Fragment implements XListView.IXListViewListener {

    private View rootView;
    private Context context;

    private OrderAdapter mAdapter;

    /**
     * Index in orderEntities of the last tapped row; onActivityResult uses it to know which row a
     * PICK_ORDER_REQUEST_CODE result applies to, and it stays -1 until a row is tapped.
     */
    private int current_seleted_item_position = -1;
    /**
     * Static, so it is shared by every instance of this fragment; loadList resets it to 1 and
     * onLoadMore advances it.
     */
    private static int page = 1;
    /**
     * Passed to OrderAdapter and OrderDetailActivity as the order_type of this list.
     */
    private static final int PICK_ORDER_TYPE = 2;
    private static final int PICK_ORDER_REQUEST_CODE = 2;
    private static final int RESULT_DELETE_ORDER = 1;
    private static final int RESULT_CANCEL_ORDER = 2;
    private static final int RESULT_UPDATE_ORDER = 3;
    private static final int RESULT_FINSIH_ENTER_WAYBILL = 5;
    /**
     * Page size sent to the server; a load-more page with fewer rows than this ends paging.
     */
    private int count = 10;
    /**
     * Guards onResume so the first fetch runs once, not again on every return from another screen.
     */
    private boolean isLoaded = false;

    private ArrayList<OrderEntity> orderEntities;

    private Gson gson;
    /**
     * Gson needs this full generic type to build an ArrayList<OrderEntity> from the "data" array,
     * because the element type is erased at runtime.
     */
    private Type listType;


    /* view */
    private TextView tv_empty_order_header;
    private XListView mListView;
    private SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the view inflated earlier when the fragment's view is created again, so initView
        // finds the same widgets.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_pick_order, container, false);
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
    public void onResume() {
        super.onResume();

        if (!isLoaded) {
            loadList();
            isLoaded = true;
        }
    }

    private void init() {
        context = getActivity();
        gson = new Gson();
        listType = new TypeToken<ArrayList<OrderEntity>>() {
        }.getType();
        if (orderEntities == null) {
            orderEntities = new ArrayList<>();
        }

        // The adapter gets the current list now; later fetches hand it the replaced or grown list
        // through update.
        mAdapter = new OrderAdapter(this, orderEntities, PICK_ORDER_TYPE);
    }

    private void initView() {
        tv_empty_order_header = (TextView) rootView.findViewById(R.id.fragment_pick_tv_empty_view);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.fragment_pick_order_swipe_refresh_layout);
        mListView = (XListView) rootView.findViewById(R.id.fragment_pick_order_lv_order);
    }

    private void loadView() {
        mListView.setXListViewListener(this);
        // XListView's own pull-to-refresh is off because SwipeRefreshLayout handles refreshing,
        // which is why onRefresh is empty; its footer load-more is on.
        mListView.setPullRefreshEnable(false);
        mListView.setPullLoadEnable(true);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are shifted by one against orderEntities, so position 1 is index 0;
                // positions past the end of the list are ignored.
                if (position - 1 < orderEntities.size()) {
                    current_seleted_item_position = position - 1;
                    // An order still being sent with no waybill number gets the dialog asking for
                    // one; any other order opens the detail screen directly.
                    if (orderEntities.get(position - 1).getState().equals(getString(R.string.order_state_sending))
                            &&(orderEntities.get(position-1).getSend_mail_no()==null||orderEntities.get(position-1).getSend_mail_no().equals(""))) {
                        showDialog(position - 1);
                    } else {
                        Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
                        intent.putExtra("order_type", PICK_ORDER_TYPE);
                        intent.putExtra("orderEntity", orderEntities.get(position - 1));
                        startActivityForResult(intent, PICK_ORDER_REQUEST_CODE);
                    }
                }
            }
        });

        mListView.setEmptyView(tv_empty_order_header);
        mListView.setAdapter(mAdapter);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a network the spinner is stopped at once; otherwise the success or
                // failure callback stops it.
                if (NetworkUtil.isNetworkAvailable(getActivity())) {
                    loadList();
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    private void loadList() {
        // Restarting at page 1 and re-enabling load-more lets paging resume after an earlier short
        // page turned it off.
        page = 1;
        getOrderListRefresh(page, count);
        mListView.setPullLoadEnable(true);
    }

    private void getOrderListRefresh(int page, int count) {
        WebServiceUtils.getInstance().getOrderList(page, count, "sending", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }

                try {
                    if (response != null && response.has("status") &&
                            response.getString("status").equals("true")) {
                        // On success the whole list is replaced with page 1; a status other than
                        // "true" or a JSON error leaves the old rows shown.
                        orderEntities = gson.fromJson(response.getJSONArray("data").toString(), listType);
                        updateList(orderEntities);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    private void getOrderListLoadMore(int _page, int _count) {
        WebServiceUtils.getInstance().getOrderList(_page, _count, "sending", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The footer is released first in every outcome, so the user can pull again.
                mListView.stopLoadMore();
                if (response != null) {
                    try {
                        // Any response without a true status and a data array undoes the increment
                        // from onLoadMore, so the next pull asks for the same page; e.g. page goes
                        // from 1 to 2, the call fails, page returns to 1, and the next pull asks
                        // for 2 again.
                        if (response.has("status") && response.getBoolean("status")) {
                            if (response.getString("data") != null) {
                                ArrayList<OrderEntity> tempOrderEntities = new ArrayList<OrderEntity>();
                                tempOrderEntities = gson.fromJson(response.getJSONArray("data").toString(), listType);
                                loadMoreList(tempOrderEntities);
                            } else {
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

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                mListView.stopLoadMore();
                page--;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mListView.stopLoadMore();
                page--;
            }
        });
    }

    /**
     * Appends the new page after the current rows and pushes the grown list to the adapter. A page
     * shorter than count, e.g. 7 rows when count is 10, is taken as the last one and turns
     * load-more off until loadList runs again.
     */
    private void loadMoreList(ArrayList<OrderEntity> tempOrderEntities) {
        for (int i = 0; i < tempOrderEntities.size(); i++) {
            orderEntities.add(tempOrderEntities.get(i));
        }

        mAdapter.update(orderEntities);

        if (tempOrderEntities.size() < count) {
            mListView.setPullLoadEnable(false);
        }
    }

    private void updateList(ArrayList<OrderEntity> orderEntities) {
        mAdapter.update(orderEntities);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from OrderDetailActivity apply to the row saved in
        // current_seleted_item_position: delete removes it, cancel swaps in the returned order,
        // update refetches from page 1 when online, and a waybill result stores the new number.
        if (requestCode == PICK_ORDER_REQUEST_CODE) {
            switch (resultCode) {
                case RESULT_DELETE_ORDER:
                    mAdapter.remove(current_seleted_item_position);
                    break;

                case RESULT_CANCEL_ORDER:
                    OrderEntity orderEntity = (OrderEntity) data.getExtras().getSerializable("orderEntity");
                    mAdapter.updateItem(orderEntity, current_seleted_item_position);
                    break;

                case RESULT_UPDATE_ORDER:
                    if (NetworkUtil.isNetworkAvailable(getActivity())) {
                        loadList();
                    }
                    break;
                case RESULT_FINSIH_ENTER_WAYBILL:
                    String waybill = data.getStringExtra("waybill");
                    OrderEntity hadChangeWaybillOrderEntity = orderEntities.get(current_seleted_item_position);
                    hadChangeWaybillOrderEntity.setSend_mail_no(waybill);
                    mAdapter.updateItem(hadChangeWaybillOrderEntity, current_seleted_item_position);
                    break;
            }
        } else if (resultCode == RESULT_FINSIH_ENTER_WAYBILL) {
            String waybill = data.getStringExtra("waybill");
            OrderEntity hadChangeWaybillOrderEntity = orderEntities.get(OrderAdapter.click_item);
            hadChangeWaybillOrderEntity.setSend_mail_no(waybill);
            mAdapter.updateItem(hadChangeWaybillOrderEntity, OrderAdapter.click_item);
        }
    }

    /**
     * Both buttons refer to the tapped row by the position captured here; the positive one also
     * saves it in OrderAdapter.click_item for onActivityResult.
     */
    private void showDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.dialog_waybill);
        builder.setPositiveButton(R.string.dialog_btn_enter_waybill, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OrderAdapter.click_item = position;
                Intent intent = new Intent(getActivity(), WaybillActivity.class);
                intent.putExtra("orderEntity", orderEntities.get(position));
                startActivityForResult(intent, Constants.REQUEST_CODE_ENTER_WAYBILL);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.dialog_btn_no_follow_express, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
                intent.putExtra("order_type", PICK_ORDER_TYPE);
                intent.putExtra("orderEntity", orderEntities.get(position));
                startActivityForResult(intent, PICK_ORDER_REQUEST_CODE);
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        // The page is raised before the request so the callbacks can step it back on failure;
        // without a network the footer is released and page stays as it was.
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            page += 1;
            getOrderListLoadMore(page, count);
        } else {
            mListView.stopLoadMore();
        }
    }
}
