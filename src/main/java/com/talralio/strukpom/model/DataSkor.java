/*
 * Holds one sale record as Gson reads it: each @SerializedName ties a field to its JSON key, and
 * @Expose keeps the field for a Gson built to honour exposure. All fields are private Strings with
 * getters only, so values come from deserialization, and figures such as liter or beli arrive as
 * text that callers must parse.
 */
package com.talralio.strukpom.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for a sale record of spTxt, with the "key" HistoriActivity adds. Fields missing from
 * the JSON stay null.
 */
public class DataSkor {

    @SerializedName("key")
    @Expose
    private String key;
    @SerializedName("no")
    @Expose
    private String no;
    @SerializedName("plat")
    @Expose
    private String plat;
    @SerializedName("odo")
    @Expose
    private String odo;
    @SerializedName("beli")
    @Expose
    private String beli;
    @SerializedName("jenis")
    @Expose
    private String jenis;
    @SerializedName("waktu")
    @Expose
    private String waktu;
    @SerializedName("liter")
    @Expose
    private String liter;
    @SerializedName("operator")
    @Expose
    private String operator;

    public String getKey() {
        return key;
    }

    public String getNo() {
        return no;
    }

    public String getPlat() {
        return plat;
    }

    public String getOdo() {
        return odo;
    }

    public String getBeli() {
        return beli;
    }

    public String getJenis() {
        return jenis;
    }

    public String getWaktu() {
        return waktu;
    }

    public String getLiter() {
        return liter;
    }

    public String getOperator() {
        return operator;
    }
}
