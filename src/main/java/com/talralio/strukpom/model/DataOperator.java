/*
 * Gson model with two strings, read from the JSON keys "nama" and "keterangan" and returned
 * unchanged by their getters.
 */
package com.talralio.strukpom.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DataOperator {

    @SerializedName("nama")
    @Expose
    private String nama;
    @SerializedName("keterangan")
    @Expose
    private String keterangan;

    @SerializedName("footer")
    public String getNama() {
        return nama;
    }

    public String getKeterangan() {
        return keterangan;
    }
}
