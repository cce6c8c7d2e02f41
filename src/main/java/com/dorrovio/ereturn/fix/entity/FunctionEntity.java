/*
 * Holds a name, a description and an int icon id as a Serializable bean, so it can travel inside
 * an Intent or Bundle; it has only plain getters and setters.
 */
package com.dorrovio.ereturn.fix.entity;

import java.io.Serializable;

public class FunctionEntity implements Serializable {
    private String name;
    private String description;
    private int iconId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }
}
