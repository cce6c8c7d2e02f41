/*
 * Holds one address as a Serializable bean of strings. ManageAddressActivity fills it with Gson
 * from the server's list reply and returns it to callers as the "address" Intent extra. Gson here
 * matches JSON keys to field names, so renaming a field stops it being filled, and a key missing
 * from the reply leaves the field null. The id is what deleteAddress sends to remove the address.
 */
package com.dorrovio.ereturn.profile.entity;

import java.io.Serializable;

public class AddressEntity implements Serializable {
    private String id;
    private String contact;
    private String telephone;
    private String street;
    private String district_code;
    private String province_name;
    private String city_name;
    private String district_name;
    /**
     * Kept as a String, not a boolean, so any test of it must compare text.
     */
    private String is_default;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getDistrict_code() {
        return district_code;
    }

    public void setDistrict_code(String district_code) {
        this.district_code = district_code;
    }

    public String getProvince_name() {
        return province_name;
    }

    public void setProvince_name(String province_name) {
        this.province_name = province_name;
    }

    public String getCity_name() {
        return city_name;
    }

    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }

    public String getDistrict_name() {
        return district_name;
    }

    public void setDistrict_name(String district_name) {
        this.district_name = district_name;
    }

    public String getIs_default() {
        return is_default;
    }

    public void setIs_default(String is_default) {
        this.is_default = is_default;
    }
}
