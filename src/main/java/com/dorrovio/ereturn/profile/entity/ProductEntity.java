/*
 * Describes a product by brand, model, series, category, expiration date and warranty flag.
 * Extending LitePal's DataSupport makes each instance a table row: save() stores it, and
 * DataSupport.where(...).find(ProductEntity.class) reads rows back, as AccountTest does with
 * brand_id.
 */
package com.dorrovio.ereturn.profile.entity;

import java.io.Serializable;
import org.litepal.crud.DataSupport;

public class ProductEntity extends DataSupport implements Serializable {
    /**
     * Row id that LitePal manages for saved instances; a new, unsaved object holds the long
     * default 0.
     */
    private long id;
    /**
     * Field names are used as column names in queries exactly as written, underscores included,
     * e.g. "brand_id = ?".
     */
    private String unique_id;
    private String brand_id;
    private String model_number;
    private String series_number;
    private String category;
    /**
     * Kept as a plain String; nothing here parses it as a date.
     */
    private String expiration_date;
    private boolean is_in_warranty;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUnique_id() {
        return unique_id;
    }

    public void setUnique_id(String unique_id) {
        this.unique_id = unique_id;
    }

    public String getBrand_id() {
        return brand_id;
    }

    public void setBrand_id(String brand_id) {
        this.brand_id = brand_id;
    }

    public String getModel_number() {
        return model_number;
    }

    public void setModel_number(String model_number) {
        this.model_number = model_number;
    }

    public String getSeries_number() {
        return series_number;
    }

    public void setSeries_number(String series_number) {
        this.series_number = series_number;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getExpiration_date() {
        return expiration_date;
    }

    public void setExpiration_date(String expiration_date) {
        this.expiration_date = expiration_date;
    }

    public boolean isIs_in_warranty() {
        return is_in_warranty;
    }

    public void setIs_in_warranty(boolean is_in_warranty) {
        this.is_in_warranty = is_in_warranty;
    }
}
