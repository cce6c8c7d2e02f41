/*
 * Serializable holder pairing a mail number with its list of RouteEntity records, the type
 * RouteAdapter displays; both accessors store and return values as given, null until set.
 */
package com.dorrovio.ereturn.profile.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class RouteResponseEntity implements Serializable {
    private String mailno;
    private ArrayList<RouteEntity> Route;

    public String getMailno() {
        return mailno;
    }

    public void setMailno(String mailno) {
        this.mailno = mailno;
    }

    public ArrayList<RouteEntity> getRoute() {
        return Route;
    }

    public void setRoute(ArrayList<RouteEntity> route) {
        Route = route;
    }

    @Override
    public String toString() {
        return "RouteResponseEntity{" +
                "mailno='" + mailno + '\'' +
                ", Route=" + Route +
                '}';
    }
}
