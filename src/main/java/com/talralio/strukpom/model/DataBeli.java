/*
 * Gson model holding one string from the JSON key "isi", read through getIsi.
 */
package com.talralio.strukpom.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DataBeli {

    @SerializedName("isi")
    @Expose
    private String isi;

    public String getIsi() {
        return isi;
    }
}
