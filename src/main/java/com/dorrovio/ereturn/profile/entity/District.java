/*
 * Holds one district record with the same seven text fields that DataBaseHelper creates as columns
 * in its province, city and county tables. Each field has a plain getter and setter, and the class
 * is Serializable so a record can be written out as a whole.
 */
package com.dorrovio.ereturn.profile.entity;

import java.io.Serializable;

/**
 * A row of the province, city or county table (see util/DataBaseHelper).
 */
public class District implements Serializable {
    private String code;
    private String countryCode;
    /**
     * When DataBaseHelper loads the CSV, it fills distId from the same field as code and parentId
     * from the same field as parentCode, so each pair holds equal values.
     */
    private String distId;
    private String level;
    private String name;
    private String parentCode;
    private String parentId;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getDistId() {
        return distId;
    }

    public void setDistId(String distId) {
        this.distId = distId;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentCode() {
        return parentCode;
    }

    public void setParentCode(String parentCode) {
        this.parentCode = parentCode;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
