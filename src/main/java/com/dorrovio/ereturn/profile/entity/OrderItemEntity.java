/*
 * Pairs a category label with one ProductEntity and has plain getters and setters; Serializable,
 * so the pair can be written out as a whole.
 */
package com.dorrovio.ereturn.profile.entity;

import java.io.Serializable;

public class OrderItemEntity implements Serializable {
    private String chinese_category;
    private ProductEntity product;

    public String getChinese_category() {
        return chinese_category;
    }

    public void setChinese_category(String chinese_category) {
        this.chinese_category = chinese_category;
    }

    public ProductEntity getProduct() {
        return product;
    }

    public void setProduct(ProductEntity product) {
        this.product = product;
    }
}
