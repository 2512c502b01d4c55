/*
 * Gson model for one entry: a string in "nama", a string in "posisi", an int in "tipe", and
 * Boolean or Float values under keys such as tebal, size, center, kolor and wide. Gson fills the
 * fields by reflection, and callers read them only through getters.
 */
package com.talralio.strukpom.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DataKasir {

    @SerializedName("nama")
    @Expose
    private String nama;
    /**
     * Boxed Boolean and Float fields stay null when their key is absent, so unboxing a getter's
     * result, as in if (getTebal()), throws NullPointerException.
     */
    @SerializedName("tebal")
    @Expose
    private Boolean tebal;
    @SerializedName("size")
    @Expose
    private Float size;
    @SerializedName("scale")
    @Expose
    private Boolean scale;
    @SerializedName("center")
    @Expose
    private Boolean center;
    @SerializedName("font")
    @Expose
    private Boolean font;
    @SerializedName("space")
    @Expose
    private Float space;
    @SerializedName("kolor")
    @Expose
    private Boolean kolor;
    @SerializedName("fontb")
    @Expose
    private Boolean fontb;
    @SerializedName("wide")
    @Expose
    private Boolean wide;
    /**
     * This field is primitive, so a missing "tipe" reads as 0 instead of null.
     */
    @SerializedName("tipe")
    @Expose
    private int tipe;
    @SerializedName("posisi")
    @Expose
    private String posisi;

    public String getNama() {
        return nama;
    }

    public Boolean getTebal() {
        return tebal;
    }

    public Float getSize() {
        return size;
    }

    public Boolean getScale() {
        return scale;
    }

    public Boolean getCenter() {
        return center;
    }

    public Boolean getFont() {
        return font;
    }

    public Float getSpace() {
        return space;
    }

    public Boolean getKolor() {
        return kolor;
    }

    public Boolean getFontb() {
        return fontb;
    }

    public Boolean getWide() {
        return wide;
    }

    public int getTipe() {
        return tipe;
    }

    public String getPosisi() {
        return posisi;
    }
}
