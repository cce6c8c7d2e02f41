/*
 * Binds orders to list rows inside a fragment. Each row shows the state, the fee, the order
 * number, a nested list of order items and up to two action buttons chosen by the order's state.
 * The first button (tv_change) cancels, confirms receipt, deletes, or opens WaybillActivity; the
 * second (tv_pay) opens PayActivity or OrderAddressActivity. Cancel, confirm and delete go through
 * a confirmation dialog, then a waiting dialog, then a WebServiceUtils call. That call's JSON
 * callback closes the dialog and, on a true status, updates or removes the row according to
 * order_type. Screens are started from the fragment with request codes, and the static click_item
 * records which row started them.
 */
package com.dorrovio.ereturn.profile.adapter;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrovio.ereturn.Constants;
import com.dorrovio.ereturn.R;
import com.dorrovio.ereturn.net.WebServiceUtils;
import com.dorrovio.ereturn.profile.OrderAddressActivity;
import com.dorrovio.ereturn.profile.PayActivity;
import com.dorrovio.ereturn.profile.WaybillActivity;
import com.dorrovio.ereturn.profile.entity.OrderEntity;
import com.dorrovio.ereturn.util.DialogTools;
import com.dorrovio.ereturn.util.NetworkUtil;
import com.dorrovio.ereturn.view.ListViewForScrollView;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderAdapter extends BaseAdapter {
	/**
	 * Static, so it is shared by every OrderAdapter instance; it holds the position of the row
	 * whose waybill, address or pay screen was opened last.
	 */
	public static int click_item;
	private Fragment fragment;
	private ArrayList<OrderEntity> orderEntities;
	private int order_type; // adapter type; 0 keeps changed orders in the list,
							// any other value removes them.

	public OrderAdapter(Fragment fragment,
			ArrayList<OrderEntity> orderEntities, int order_type) {
		this.fragment = fragment;
		this.order_type = order_type;
		this.orderEntities = orderEntities;
	}

	/**
	 * Update order'data.
	 * 
	 * @param orderEntities
	 */
	public void update(ArrayList<OrderEntity> orderEntities) {
		this.orderEntities = new ArrayList<OrderEntity>();
		this.orderEntities = orderEntities;
		notifyDataSetChanged();
	}

	/**
	 * Index-based removal shifts the later orders down by one; e.g. removing index 2 from five
	 * orders moves the old indexes 3 and 4 to 2 and 3.
	 */
	public void remove(int posititon) {
		this.orderEntities.remove(posititon);
		notifyDataSetChanged();
	}

	/**
	 * Replaces the order at position in place, keeping the list size; used after a cancel or
	 * confirm when order_type is 0.
	 */
	public void updateItem(OrderEntity orderEntity, int position) {
		this.orderEntities.set(position, orderEntity);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return orderEntities.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Standard holder reuse: views are looked up once per inflated row, and recycled rows take
		// them back from the tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(fragment.getActivity()).inflate(
					R.layout.order_listview_item, null);
			viewHolder.tv_state = (TextView) convertView
					.findViewById(R.id.order_item_tv_state);
			viewHolder.tv_fee = (TextView) convertView
					.findViewById(R.id.order_item_tv_fee);
			viewHolder.tv_order_no = (TextView) convertView
					.findViewById(R.id.order_item_tv_order_no);
			viewHolder.listView = (ListViewForScrollView) convertView
					.findViewById(R.id.order_item_lv);
			viewHolder.tv_change = (TextView) convertView
					.findViewById(R.id.order_item_btn_cancel);
			viewHolder.tv_pay = (TextView) convertView
					.findViewById(R.id.order_item_btn_pay);
			viewHolder.ll_fee = (LinearLayout) convertView
					.findViewById(R.id.order_item_ll_fee);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Final so that the click listeners created below can capture this row's order.
		final OrderEntity orderEntity = orderEntities.get(position);
		// A null or empty Chinese state blanks the label, so a recycled row never shows the
		// previous order's text.
		if (orderEntity.getChinese_state() != null
				&& !orderEntity.getChinese_state().equals("")) {
			viewHolder.tv_state.setText(orderEntity.getChinese_state());
		} else {
			viewHolder.tv_state.setText("");
		}
		// show the order's fee
		if (orderEntity.getState().equals(
				fragment.getString(R.string.order_state_wait_affirm))
				|| orderEntity.getState().equals(
						fragment.getString(R.string.order_state_wait_pay))) {
			// The fee is shown only for wait_affirm and wait_pay. wait_pay shows the express fee
			// and wait_affirm shows the total as the fixed fee, e.g. a total of 15 gives the
			// fix_fee text, a space, the RMB text, then 15.
			viewHolder.tv_fee.setVisibility(View.VISIBLE);
			if (orderEntity.getState().equals(
					fragment.getString(R.string.order_state_wait_pay))) {
				viewHolder.tv_fee.setText(fragment
						.getString(R.string.express_fee)
						+ " "
						+ fragment.getString(R.string.RMB)
						+ orderEntity.getExpress_fee());
			}
			if (orderEntity.getState().equals(
					fragment.getString(R.string.order_state_wait_affirm))) {
				viewHolder.tv_fee.setText(fragment.getString(R.string.fix_fee)
						+ " " + fragment.getString(R.string.RMB)
						+ orderEntity.getTotal());
			}
		} else {
			// INVISIBLE rather than GONE, so the fee keeps its space in the row layout.
			viewHolder.tv_fee.setVisibility(View.INVISIBLE);
		}
		// set order number
		if (orderEntity.getNumber() != null
				&& !orderEntity.getNumber().equals("")) {
			// The order label is prefixed directly to the number with no separator; null or empty
			// clears the field for recycled rows.
			viewHolder.tv_order_no.setText(fragment.getString(R.string.order)
					+ orderEntity.getNumber());
		} else {
			viewHolder.tv_order_no.setText("");
		}
		// A new OrderItemAdapter is built on every bind, so the nested list always shows this
		// order's items, even in a recycled row.
		OrderItemAdapter orderItemAdapter = new OrderItemAdapter(
				fragment.getActivity(), orderEntity.getOrder_items());
		viewHolder.listView.setAdapter(orderItemAdapter);

		// deal with the button's information
		final String state = orderEntity.getState();
		// The action bar shows for wait_receiving, wait_pay, wait_affirm, finish and canceled, and
		// for sending only while the order has no waybill; every other case falls to the branch
		// that hides both buttons and the fee bar.
		if (state.equals(fragment
				.getString(R.string.order_state_wait_receiving))
				|| state.equals(fragment.getString(R.string.order_state_wait_pay))
				|| state.equals(fragment
						.getString(R.string.order_state_wait_affirm))
				|| state.equals(fragment.getString(R.string.order_state_finish))
				|| state.equals(fragment.getString(R.string.order_state_canceled))
				|| ((state.equals(fragment
						.getString(R.string.order_state_sending)) &&
						(orderEntity.getSend_mail_no() == null || orderEntity.getSend_mail_no().equals("")) ))) {
			viewHolder.ll_fee.setVisibility(View.VISIBLE);
			viewHolder.tv_change.setVisibility(View.VISIBLE);
			// The listener is replaced on each bind with one that captures this row's order and
			// position; with no network available, the click does nothing.
			viewHolder.tv_change.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (NetworkUtil.isNetworkAvailable(fragment.getActivity())) {
						// Switches on the raw state: wait_pay and wait_affirm ask to cancel,
						// sending opens WaybillActivity, wait_receiving asks to confirm receipt,
						// and finish and canceled ask to delete; any other value does nothing.
						switch (state) {
						case "wait_pay":
							showCancelDialog(orderEntity, position);
							break;
						case "wait_affirm":
							showCancelDialog(orderEntity, position);
							break;
						case "sending":
							// Stores the row position in the static click_item before leaving for
							// the waybill screen.
							click_item = position;
							Intent intent = new Intent(fragment.getActivity(),
									WaybillActivity.class);
							intent.putExtra("orderEntity",
									orderEntities.get(position));
							// Started through the fragment, so the result is delivered to the
							// fragment's onActivityResult under REQUEST_CODE_ENTER_WAYBILL.
							fragment.startActivityForResult(intent,
									Constants.REQUEST_CODE_ENTER_WAYBILL);
							break;
						case "wait_receiving":
							showReceivingComfirmDialog(orderEntity, position);
							break;
						case "finish":
							showDeleteDialog(orderEntity, position);
							break;
						case "canceled":
							showDeleteDialog(orderEntity, position);
							break;
						}
					}
				}
			});
			
			// The second button appears only for wait_pay, wait_affirm and sending. sending labels
			// it check_address and opens OrderAddressActivity, while the other two label it pay
			// and open PayActivity.
			if (state.equals(fragment.getString(R.string.order_state_wait_pay)) ||
				state.equals(fragment.getString(R.string.order_state_wait_affirm)) ||
				state.equals(fragment.getString(R.string.order_state_sending))) {
				viewHolder.tv_pay.setVisibility(View.VISIBLE);
				if (state.equals(fragment.getString(R.string.order_state_sending))) {
					viewHolder.tv_pay.setText(fragment.getString(R.string.check_address));
					viewHolder.tv_pay.setOnClickListener(new OnClickListener() {
		
						@Override
						public void onClick(View v) {
							click_item = position;
							Intent intent = new Intent(fragment.getActivity(),
									OrderAddressActivity.class);
							intent.putExtra("orderEntity", orderEntity);
							// Shares REQUEST_CODE_ENTER_WAYBILL with the waybill screen, so
							// results from both screens arrive under one code.
							fragment.startActivityForResult(intent,
									Constants.REQUEST_CODE_ENTER_WAYBILL);
						}
					});
				} else {
					viewHolder.tv_pay.setText(fragment.getString(R.string.pay));
					viewHolder.tv_pay.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							click_item = position;
							Intent intent = new Intent(fragment.getActivity(),
									PayActivity.class);
							intent.putExtra("orderEntity", orderEntity);
							// Pay results come back under REQUEST_CODE_PAY, with click_item
							// already set to this row.
							fragment.startActivityForResult(intent,
									Constants.REQUEST_CODE_PAY);
						}
					});
				}
			} else {
				viewHolder.tv_pay.setVisibility(View.GONE);
			}
		} else {
			// GONE collapses the buttons and the fee bar, so rows without actions take no space
			// for them.
			viewHolder.tv_change.setVisibility(View.GONE);
			viewHolder.tv_pay.setVisibility(View.GONE);
			viewHolder.ll_fee.setVisibility(View.GONE);
		}
		// Labels the first button from the raw state: cancel for wait_pay and wait_affirm,
		// sure_pick for sending, ok for wait_receiving, and delete for finish and canceled.
		switch (state) {
		case "wait_pay":
			viewHolder.tv_change.setText(fragment.getString(R.string.cancel));
			break;
		case "wait_affirm":
			viewHolder.tv_change.setText(fragment.getString(R.string.cancel));
			break;
		case "sending":
			viewHolder.tv_change.setText(fragment
					.getString(R.string.sure_pick));
			break;
		case "wait_receiving":
			viewHolder.tv_change.setText(fragment.getString(R.string.ok));
			break;
		case "finish":
			viewHolder.tv_change.setText(fragment.getString(R.string.delete));
			break;
		case "canceled":
			viewHolder.tv_change.setText(fragment.getString(R.string.delete));
			break;
		}

		return convertView;
	}

	/**
	 * Deletes the order by unique id. A JSON reply whose status is true removes the row at
	 * position, whatever order_type is.
	 */
	private void deleteOrder(final OrderEntity orderEntity, final int position) {
		WebServiceUtils.getInstance().deleteOrder(orderEntity.getUnique_id(),
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						super.onSuccess(statusCode, headers, responseString);

					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						DialogTools.closeWaittingDialog();
						if (response != null) {
							try {
								// getBoolean accepts a boolean or the strings "true" and "false";
								// any other value throws a JSONException, which is only printed,
								// and the list is left unchanged.
								if (response.has("status")
										&& response.getBoolean("status") == true) {
									remove(position);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// One failure overload handles a JSON error body and the other a text
						// body; both close the waiting dialog and print the body, and neither
						// changes the list.
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						DialogTools.closeWaittingDialog();
						System.out.println("fail" + errorResponse);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						DialogTools.closeWaittingDialog();
						System.out.println("fail" + responseString);
					}
				});
	}

	/**
	 * Confirms receipt by unique id. On a true status the order moves to the finish state and its
	 * Chinese label; it is then redrawn in place when order_type is 0, or removed otherwise.
	 */
	private void comfirmOrder(final OrderEntity orderEntity, final int position) {
		WebServiceUtils.getInstance().comfirmReceiveOrder(
                                orderEntity.getUnique_id(),
                                new JsonHttpResponseHandler() {
                                   @Override
                                   public void onSuccess(int statusCode, Header[] headers,
                                                     JSONObject response) {
                                   	super.onSuccess(statusCode, headers, response);
                                   	DialogTools.closeWaittingDialog();
                                   	System.out.println(response);
                                   	if (response != null) {
                                   		try {
                                   			if (response.has("status")
                                   					&& response.getBoolean("status") == true) {
                                   				System.out.println(response.toString());
                                   				// Mutates the object captured at bind time, then
                                   				// updateItem writes it back at position before
                                   				// redrawing.
                                   				orderEntity.setChinese_state(fragment.getString(R.string.order_state_finish_chinese));
                                   				orderEntity.setState(fragment.getString(R.string.order_state_finish));
                                   				System.out.print("orderEntity" + orderEntity.toString());
                                   				if (order_type == 0) {
                                   					updateItem(orderEntity, position);
                                   				} else {
                                                                remove(position);
                                                                }
                                                                }
                                   		} catch (JSONException e) {
                                   			e.printStackTrace();
                                   		}
                                   	}
                                   }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers,
                                                    Throwable throwable, JSONObject errorResponse) {
                                            	super.onFailure(statusCode, headers, throwable,
                                            			errorResponse);
                                            	DialogTools.closeWaittingDialog();
                                            	System.out.println("fail" + errorResponse);
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers,
                                                    String responseString, Throwable throwable) {
                                            	super.onFailure(statusCode, headers, responseString,
                                            			throwable);
                                            	DialogTools.closeWaittingDialog();
                                            	System.out.println("fail" + responseString);
                                            }
                                });
	}

	/**
	 * Same flow as comfirmOrder, but a true status sets the canceled state and its Chinese label.
	 */
	private void cancelOrder(final OrderEntity orderEntity, final int position) {
		WebServiceUtils.getInstance().cancelOrder(orderEntity.getUnique_id(),
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						DialogTools.closeWaittingDialog();
						if (response != null) {
							try {
								if (response.has("status")
										&& response.getBoolean("status") == true) {
									orderEntity
											.setChinese_state(fragment
													.getString(R.string.order_state_canceled_chinese));
									orderEntity
											.setState(fragment
													.getString(R.string.order_state_canceled));
									// With order_type 0 the canceled order stays visible in its
									// new state; any other order_type drops it from this list.
									if (order_type == 0) {
										updateItem(orderEntity, position);
									} else {
										remove(position);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						DialogTools.closeWaittingDialog();
						System.out.println("fail" + errorResponse);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						DialogTools.closeWaittingDialog();
						System.out.println("fail" + responseString);
					}
				});
	}

	/**
	 * Asks before deleting; only the positive button starts the request, and the negative button
	 * just closes the dialog.
	 */
	private void showDeleteDialog(final OrderEntity orderEntity,
			final int position) {
		Builder builder = new AlertDialog.Builder(fragment.getActivity());

		builder.setMessage(R.string.dialog_are_you_sure_delete);
		builder.setTitle(R.string.tips);

		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The waiting dialog is shown before the request and closed in the JSON
						// success callback and in both failure callbacks.
						DialogTools.showWaittingDialog(fragment.getActivity());
						deleteOrder(orderEntity, position);
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Confirmation shown before cancelOrder, built like the delete dialog but with the cancel
	 * message.
	 */
	private void showCancelDialog(final OrderEntity orderEntity,
			final int position) {
		Builder builder = new AlertDialog.Builder(fragment.getActivity());

		builder.setMessage(R.string.dialog_are_you_sure_cancel);
		builder.setTitle(R.string.tips);

		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The waiting dialog stays up until cancelOrder's JSON success or either
						// failure callback closes it.
						DialogTools.showWaittingDialog(fragment.getActivity());
						cancelOrder(orderEntity, position);
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Confirmation shown before comfirmOrder, reached from the wait_receiving button.
	 */
	private void showReceivingComfirmDialog(final OrderEntity orderEntity,
			final int position) {
		Builder builder = new AlertDialog.Builder(fragment.getActivity());

		builder.setMessage(R.string.dialog_are_you_sure_receving);
		builder.setTitle(R.string.tips);

		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The waiting dialog stays up until comfirmOrder's JSON success or either
						// failure callback closes it.
						DialogTools.showWaittingDialog(fragment.getActivity());
						comfirmOrder(orderEntity, position);
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * The views of one row, found once at inflation and kept in the row's tag for reuse.
	 */
	class ViewHolder {
		TextView tv_state;
		TextView tv_fee;
		TextView tv_order_no;
		ListViewForScrollView listView;
		TextView tv_change;
		TextView tv_pay;
		LinearLayout ll_fee;
	}
}
