/*
 * Holds one order as plain data: amounts, payment and mail numbers, state text, memos, customer
 * and service-center address and contact fields, order type, creation time and the list of
 * OrderItemEntity rows. Every field has a getter and setter with no checks, so any value, null
 * included, is stored and returned as given. Because it implements Serializable, a whole order,
 * item list included, serializes as one object graph, and toString renders every field.
 */
package com.dorrovio.ereturn.profile.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * No serialVersionUID is declared, so Java derives one from the class structure; adding, removing
 * or retyping a field changes it and makes previously serialized orders fail to deserialize.
 */
public class OrderEntity implements Serializable {
    private String back_mail_no;
    private String unique_id;
    /**
     * Amounts are binary floats, so decimal values such as 0.1 are stored only approximately; an
     * unset amount reads as 0.0, which cannot be told apart from a real zero.
     */
    private float total;
    private String number;
    private float express_fee;
    private String express_payment_number;
    private String recovery_payment_number;
    private String chinese_state;
    private String state;
    private String memo;
    private String back_memo;
    private long confirm_deadline;
    /**
     * Customer and service-center addresses are split into province, city, district and street
     * fields; nothing in this class joins them.
     */
    private String customer_city;
    private String customer_province;
    private String customer_district;
    private String customer_street;
    private String customer_phone;
    private String customer_contact;
    private String service_center_city;
    private String service_center_province;
    private String service_center_district;
    private String service_center_street;
    private String service_center_contact;
    private String service_center_phone;
    private String send_mail_no;
    private String order_type;

    private String created_at;
    /**
     * Package-private rather than private, so other classes in this package can reach the list
     * without the accessors; for serialization every OrderItemEntity in it must itself be
     * Serializable, or writing the order throws NotSerializableException.
     */
    ArrayList<OrderItemEntity> order_items;


    public String getBack_mail_no() {
        return back_mail_no;
    }

    public void setBack_mail_no(String back_mail_no) {
        this.back_mail_no = back_mail_no;
    }

    public String getBack_memo() {
        return back_memo;
    }

    public void setBack_memo(String back_memo) {
        this.back_memo = back_memo;
    }

    public String getChinese_state() {
        return chinese_state;
    }

    public void setChinese_state(String chinese_state) {
        this.chinese_state = chinese_state;
    }

    /**
     * Returns 0 when the deadline was never assigned, since long fields default to zero.
     */
    public long getConfirm_deadline() {
        return confirm_deadline;
    }

    public void setConfirm_deadline(long confirm_deadline) {
        this.confirm_deadline = confirm_deadline;
    }

    /**
     * Returned as the raw String stored; nothing here parses or checks its format.
     */
    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getCustomer_city() {
        return customer_city;
    }

    public void setCustomer_city(String customer_city) {
        this.customer_city = customer_city;
    }

    public String getCustomer_contact() {
        return customer_contact;
    }

    public void setCustomer_contact(String customer_contact) {
        this.customer_contact = customer_contact;
    }

    public String getCustomer_district() {
        return customer_district;
    }

    public void setCustomer_district(String customer_district) {
        this.customer_district = customer_district;
    }

    public String getCustomer_phone() {
        return customer_phone;
    }

    public void setCustomer_phone(String customer_phone) {
        this.customer_phone = customer_phone;
    }

    public String getCustomer_province() {
        return customer_province;
    }

    public void setCustomer_province(String customer_province) {
        this.customer_province = customer_province;
    }

    public String getCustomer_street() {
        return customer_street;
    }

    public void setCustomer_street(String customer_street) {
        this.customer_street = customer_street;
    }

    public float getExpress_fee() {
        return express_fee;
    }

    /**
     * Accepts any float, including negative values, NaN or infinity; nothing here validates the
     * amount.
     */
    public void setExpress_fee(float express_fee) {
        this.express_fee = express_fee;
    }

    public String getExpress_payment_number() {
        return express_payment_number;
    }

    public void setExpress_payment_number(String express_payment_number) {
        this.express_payment_number = express_payment_number;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Returns the stored list itself, or null if none was set; adding to or removing from it
     * changes this order's items directly.
     */
    public ArrayList<OrderItemEntity> getOrder_items() {
        return order_items;
    }

    /**
     * Keeps the given list by reference, so later changes the caller makes to it show up in this
     * order.
     */
    public void setOrder_items(ArrayList<OrderItemEntity> order_items) {
        this.order_items = order_items;
    }

    public String getOrder_type() {
        return order_type;
    }

    public void setOrder_type(String order_type) {
        this.order_type = order_type;
    }

    public String getRecovery_payment_number() {
        return recovery_payment_number;
    }

    public void setRecovery_payment_number(String recovery_payment_number) {
        this.recovery_payment_number = recovery_payment_number;
    }

    public String getSend_mail_no() {
        return send_mail_no;
    }

    public void setSend_mail_no(String send_mail_no) {
        this.send_mail_no = send_mail_no;
    }

    public String getService_center_city() {
        return service_center_city;
    }

    public void setService_center_city(String service_center_city) {
        this.service_center_city = service_center_city;
    }

    public String getService_center_contact() {
        return service_center_contact;
    }

    public void setService_center_contact(String service_center_contact) {
        this.service_center_contact = service_center_contact;
    }

    public String getService_center_district() {
        return service_center_district;
    }

    public void setService_center_district(String service_center_district) {
        this.service_center_district = service_center_district;
    }

    public String getService_center_phone() {
        return service_center_phone;
    }

    public void setService_center_phone(String service_center_phone) {
        this.service_center_phone = service_center_phone;
    }

    public String getService_center_province() {
        return service_center_province;
    }

    public void setService_center_province(String service_center_province) {
        this.service_center_province = service_center_province;
    }

    public String getService_center_street() {
        return service_center_street;
    }

    public void setService_center_street(String service_center_street) {
        this.service_center_street = service_center_street;
    }

    /**
     * Independent of chinese_state: setting one never updates the other, so callers must keep both
     * in step themselves.
     */
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Returns 0.0 when unset; a float holds about seven significant digits, so a total of
     * 123456.78 is stored as 123456.78125.
     */
    public float getTotal() {
        return total;
    }

    public void setTotal(float total) {
        this.total = total;
    }

    public String getUnique_id() {
        return unique_id;
    }

    public void setUnique_id(String unique_id) {
        this.unique_id = unique_id;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes while numbers and the item list are not; null
        // fields print as null, and order_items prints through ArrayList.toString, which calls
        // toString on each OrderItemEntity, giving a form like [item1, item2].
        return "OrderEntity{" +
                "back_mail_no='" + back_mail_no + '\'' +
                ", unique_id='" + unique_id + '\'' +
                ", total=" + total +
                ", number='" + number + '\'' +
                ", express_fee=" + express_fee +
                ", express_payment_number='" + express_payment_number + '\'' +
                ", recovery_payment_number='" + recovery_payment_number + '\'' +
                ", chinese_state='" + chinese_state + '\'' +
                ", state='" + state + '\'' +
                ", memo='" + memo + '\'' +
                ", back_memo='" + back_memo + '\'' +
                ", confirm_deadline=" + confirm_deadline +
                ", customer_city='" + customer_city + '\'' +
                ", customer_province='" + customer_province + '\'' +
                ", customer_district='" + customer_district + '\'' +
                ", customer_street='" + customer_street + '\'' +
                ", customer_phone='" + customer_phone + '\'' +
                ", customer_contact='" + customer_contact + '\'' +
                ", service_center_city='" + service_center_city + '\'' +
                ", service_center_province='" + service_center_province + '\'' +
                ", service_center_district='" + service_center_district + '\'' +
                ", service_center_street='" + service_center_street + '\'' +
                ", service_center_contact='" + service_center_contact + '\'' +
                ", service_center_phone='" + service_center_phone + '\'' +
                ", send_mail_no='" + send_mail_no + '\'' +
                ", order_type='" + order_type + '\'' +
                ", created_at='" + created_at + '\'' +
                ", order_items=" + order_items +
                '}';
    }
}
