package com.dorrovio.ereturn.profile.entity;

import java.io.Serializable;

/**
 * Holds one route entry, a remark and an accept_time, both kept as unparsed strings, with plain
 * getters and setters.
 */
public class RouteEntity implements Serializable {
    private String remark;
    private String accept_time;

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getAccept_time() {
        return accept_time;
    }

    public void setAccept_time(String accept_time) {
        this.accept_time = accept_time;
    }
}
