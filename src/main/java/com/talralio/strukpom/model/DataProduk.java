package com.talralio.strukpom.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for a product of spBbm. Fields missing from the JSON stay null.
 */
public class DataProduk {

    @SerializedName("nama")
    @Expose
    private String nama;
    @SerializedName("harga")
    @Expose
    private String harga;
    @SerializedName("subsidi")
    @Expose
    private String subsidi;

    public String getNama() {
        return nama;
    }

    public String getHarga() {
        return harga;
    }

    public String getSubsidi() {
        return subsidi;
    }
}
