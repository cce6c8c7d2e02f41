/*
 * Lists orders under the "wait_affirm" filter in a paged XListView wrapped in a
 * SwipeRefreshLayout. Setup runs in onActivityCreated, and the first onResume fetches page 1.
 * Swiping reloads from page 1 and replaces the data. Reaching the end of the list requests the
 * next page through the shared static page counter and appends the results. A tapped row's index
 * is stored both here and in the adapter's click_item before OrderDetailActivity is started for a
 * result. onActivityResult then deletes, replaces or reloads rows, or removes the clicked row
 * after a pay-finished result.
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

public class SureOrderFragment extends Fragment implements
        XListView.IXListViewListener {

    private View rootView;
    private Context context;

    private Gson gson;
    private Type listType;
    private ArrayList<OrderEntity> orderEntities;
    private OrderAdapter mAdapter;

    private XListView mListView;
    private SwipeRefreshLayout refreshLayout;
    private TextView tv_empty_order_header;

    /**
     * List index of the row last opened in the detail screen; it stays -1 until a tap and is used
     * by the delete and cancel results.
     */
    private int current_seleted_item_position = -1;
    private static final int RESULT_DELETE_ORDER = 1;
    private static final int RESULT_CANCEL_ORDER = 2;
    private static final int RESULT_UPDATE_ORDER = 3;
    /**
     * Pay-finished result code. Unlike the other codes, it is acted on under this fragment's
     * request code and also under any other request code.
     */
    private static final int RESULT_CODE_PAY_FINISH = 7;

    private static final int SURE_ORDER_REQUEST_CODE = 3;

    /**
     * Request code and list type share the value 3; the type goes to OrderAdapter and to the
     * detail Intent as "order_type".
     */
    private static final int SURE_ORDER_TYPE = 3;

    /**
     * Static, so every instance of this class shares one counter; it is reset by loadList, raised
     * by onLoadMore and lowered when a load-more reply adds nothing.
     */
    private static int page = 1; // 订单的列表的页数索引
    private int count = 10; //订单列表每页数量

    /**
     * Makes only the first onResume fetch the list; after that, reloads come from a swipe or an
     * update result.
     */
    private boolean isLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflates once and returns the same view on later calls, keeping the widget tree found in
        // initView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_sure_order, container,
                    false);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // init must create the adapter and initView must find the widgets before loadView binds
        // them together.
        init();
        initView();
        loadView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isLoaded)
        {
            loadList();
            isLoaded = true;
        }
    }

    private void init() {
        context = getActivity();
        gson = new Gson();
        // The anonymous TypeToken subclass captures ArrayList<OrderEntity>, so Gson parses the
        // data array into typed entities.
        listType = new TypeToken<ArrayList<OrderEntity>>() {
        }.getType();
        if (orderEntities == null) {
            orderEntities = new ArrayList<>();
        }

        mAdapter = new OrderAdapter(SureOrderFragment.this,
                orderEntities,
                SURE_ORDER_TYPE);
    }

    private void initView() {
        tv_empty_order_header = (TextView)rootView.findViewById(R.id.fragment_sure_tv_empty_view);
        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.fragment_sure_order_swipe_refresh_layout);
        mListView = (XListView) rootView.findViewById(R.id.fragment_sure_order_lv_order);
    }

    private void loadView() {
        mListView.setXListViewListener(this);
        // The list's own pull refresh is off, since refreshing belongs to the SwipeRefreshLayout;
        // the list only loads more on pull-up.
        mListView.setPullRefreshEnable(false);
        mListView.setPullLoadEnable(true);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Row positions are one ahead of list indexes, so position 1 opens
                // orderEntities.get(0); positions past the last order are ignored.
                if (position - 1 < orderEntities.size()) {
                    current_seleted_item_position = position - 1;
                    // The same index goes into the adapter's click_item field, and the
                    // pay-finished branches read the row to remove from there.
                    mAdapter.click_item = current_seleted_item_position;

                    Intent intent = new Intent(getActivity(),
                            OrderDetailActivity.class);
                    intent.putExtra("order_type", SURE_ORDER_TYPE);
                    intent.putExtra("orderEntity", orderEntities.get(position - 1));
                    startActivityForResult(intent, SURE_ORDER_REQUEST_CODE);
                }
            }

        });
        mListView.setEmptyView(tv_empty_order_header);
        mListView.setAdapter(mAdapter);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a network no request is made, so the spinner is stopped here directly.
                if (NetworkUtil.isNetworkAvailable(getActivity())) {
                    loadList();
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    private void loadList() {
        // Resets to the first page and turns pull-up load back on, since loadMoreList may have
        // turned it off after a short page.
        page = 1;
        getOrderListRefresh(page, count);
        mListView.setPullLoadEnable(true);
    }

    /**
     * The page and count parameters hide the fields of the same name. Each callback stops the
     * swipe spinner before anything else.
     */
    private void getOrderListRefresh(int page,int count) {
        WebServiceUtils.getInstance().getOrderList(page, count, "wait_affirm",
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        if (refreshLayout.isRefreshing())
                        {
                            refreshLayout.setRefreshing(false);
                        }

                        try {
                            if (response != null) {
                                if (response.has("status")) {
                                    // Here status is read as text and compared with "true", while
                                    // the load-more path reads it with getBoolean.
                                    if (response.getString("status")
                                            .equals("true")) {
                                        // The field now points to the freshly parsed list, which
                                        // updateList passes to the adapter and loadMoreList later
                                        // appends to.
                                        orderEntities = gson.fromJson(response
                                                .getJSONArray("data").toString(),
                                                listType);

                                        updateList(orderEntities);

                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                          Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);

                        if (refreshLayout.isRefreshing())
                        {
                            refreshLayout.setRefreshing(false);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);

                        if (refreshLayout.isRefreshing())
                        {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                });
    }

    /**
     * Requests one further page. Every callback ends the list's load-more state, and any outcome
     * that appends nothing (status false, a JSONException or a failed request) decrements page so
     * the same page is asked for next time.
     */
    private void getOrderListLoadMore(int _page, int _count) {
        WebServiceUtils.getInstance().getOrderList(_page, _count,
                "wait_affirm", new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        mListView.stopLoadMore();

                        if (response != null) {
                            try {
                                if (response.has("status")) {
                                    boolean status = response.getBoolean("status");

                                    if (status) {

                                        if (response.getString("data") != null) {
                                            ArrayList<OrderEntity> tempOrderEntities = new ArrayList<OrderEntity>();
                                            tempOrderEntities = gson.fromJson(
                                                    response.getJSONArray("data").toString(),
                                                    listType);
                                            loadMoreList(tempOrderEntities);
                                        } else {
                                            page--;
                                        }

                                    } else {
                                        page--;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                page--;
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                          Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);

                        mListView.stopLoadMore();
                        page--;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);

                        mListView.stopLoadMore();
                        page--;
                    }
                });
    }

    private void loadMoreList(ArrayList<OrderEntity> tempOrderEntities) {
        for (int i = 0; i < tempOrderEntities.size(); i++) {
            orderEntities.add(tempOrderEntities.get(i));

        }

        mAdapter.update(orderEntities);

        // Fewer than count items marks the last page. For example, with count 10, a reply of 7
        // items turns pull-up load off until loadList enables it again.
        if (tempOrderEntities.size() < count) {
            mListView.setPullLoadEnable(false);
        }
    }

    private void updateList(ArrayList<OrderEntity> orderEntities) {
        mAdapter.update(orderEntities);
    }

    /**
     * Empty because pull refresh on the XListView is disabled.
     */
    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            // Advances the page first and lets the callbacks step it back. From page 2 this
            // requests page 3, and a failed reply returns page to 2.
            page++;
            getOrderListLoadMore(page, count);
        } else {
            mListView.stopLoadMore();
        }

    }

    /**
     * Results from the detail screen use current_seleted_item_position or click_item to find the
     * affected row. A pay-finished result under another request code is also honoured.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SURE_ORDER_REQUEST_CODE: {
                switch (resultCode) {
                    case RESULT_DELETE_ORDER: {
                        mAdapter.remove(current_seleted_item_position);
                    }
                    break;

                    case RESULT_CANCEL_ORDER: {
                        // The cancelled order comes back in the extras and replaces the row in
                        // place.
                        OrderEntity orderEntity = (OrderEntity) data.getExtras().getSerializable("orderEntity");
                        mAdapter.updateItem(orderEntity, current_seleted_item_position);
                    }
                    break;

                    case RESULT_UPDATE_ORDER: {
                        // Reloads from page 1 only while the network is available.
                        if (NetworkUtil.isNetworkAvailable(getActivity())) {
                            loadList();
                        }
                    }
                    break;

                    case RESULT_CODE_PAY_FINISH: {
                        // Removes the row recorded in click_item, which is set on each row tap.
                        mAdapter.remove(mAdapter.click_item);
                    }
                    break;

                    default:
                    break;
                }
            }
            break;

            // For any request code other than this fragment's, only the pay-finished result does
            // anything, and it removes the row in click_item.
            default: {
                switch (resultCode) {
                    case RESULT_CODE_PAY_FINISH: {
                        mAdapter.remove(mAdapter.click_item);
                    }
                    break;

                    default:
                    break;
                }
            }
        }
    }

}
