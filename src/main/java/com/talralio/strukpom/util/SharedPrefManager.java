/*
 * Wraps one private SharedPreferences file, named by SP_SS_APP, and stores every setting as a
 * string under the key constants below. The one write path here is saveSPString; each getter reads
 * one key and supplies a fallback when that key has never been written. Array-type keys hold JSON
 * array text that callers must parse themselves, and they default to "[]" or to a built-in array.
 * Scalar keys default to "" or to a number written as text. The preferences object and a single
 * editor are created in the constructor and shared by all methods.
 */
package com.talralio.strukpom.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefManager {
    SharedPreferences sp;
    /**
     * One editor is created per instance and reused for every save, so each call to saveSPString
     * commits through the same object.
     */
    SharedPreferences.Editor spEditor;

    //shared preference application
    public static final String SP_SS_APP = "spPOM";

    //shared preference array variable
    public static final String SP_TXT = "spTxt";
    public static final String SP_BBM = "spBbm";
    public static final String SP_SET = "spSet";
    public static final String SP_PRN = "spPrn";
    public static final String SP_CUS = "spCus";

    //shared preference string variable
    public static final String SP_POMPA = "spPompa";
    public static final String SP_SELANG = "spSelang";
    public static final String SP_OPERATOR = "spOperator";
    public static final String SP_SHIFT = "spShift";
    public static final String SP_IP = "spIp";
    public static final String SP_PORT = "spPort";
    public static final String SP_DBC1 = "spDbc1";
    public static final String SP_DBC2 = "spDbc2";
    public static final String SP_DBC3 = "spDbc3";
    public static final String SP_DBP = "spDbp";
    public static final String SP_CEK = "spCek";
    public static final String SP_OPR = "spOpr";

    //simple app variable
    public static final String SP_THEME = "spTheme";
    public static final String SP_CAR = "spCar";
    public static final String SP_BIO = "spBio";

    /**
     * Every instance opens the same file by name, so managers built from different contexts read
     * and write the same stored values.
     */
    public SharedPrefManager(Context context){
        sp = context.getSharedPreferences(SP_SS_APP, Context.MODE_PRIVATE);
        spEditor = sp.edit();
    }

    /**
     * commit writes synchronously and blocks the calling thread until the value is stored. Its
     * boolean result is discarded, so callers get no success flag.
     */
    public void saveSPString(String keySP, String value){
        spEditor.putString(keySP, value);
        spEditor.commit();
    }

    //getting shared preference array variable
    public String getSpTxt(){
        // Defaults to "[]" so a JSON parse on first run yields an empty array rather than a
        // missing value.
        return sp.getString(SP_TXT, "[]");
    }

    public String getSpBbm(){
        // The default holds four fuel objects, each with nama, harga and subsidi. Prices are JSON
        // strings, not numbers; for example, Pertamax has harga "12500", which must be converted
        // before any arithmetic.
        return sp.getString(SP_BBM,
                "[{\"nama\":\"Pertalite\",\"harga\":\"10000\",\"subsidi\":\"0\"}," +
                        "{\"nama\":\"Pertamax\",\"harga\":\"12500\",\"subsidi\":\"0\"}," +
                        "{\"nama\":\"Pertamina Dex\",\"harga\":\"13850\",\"subsidi\":\"0\"}," +
                        "{\"nama\":\"Bio Solar\",\"harga\":\"6800\",\"subsidi\":\"0\"}]");
    }

    //getting setting array
    public String getSpSet(){
        // The default holds seven template objects with differing key sets; for example, the
        // fourth and fifth have no logo fields. Boolean keys ending in _r sit beside value keys
        // such as pompa and operator. Each \\n in the Java source becomes \n in the stored JSON,
        // which a JSON parser turns into a line break in subtitle and footer.
        return sp.getString(SP_SET,
                "[{\"logo_r\":true,\"logo\":310,\"title\":\"POM MINI XXXXXX\",\"subtitle\":\"JL. XXXXXX\\nTLP. XXXXXX\",\"pompa_r\":true," +
                        "\"selang_r\":true,\"selang\":\"\",\"operator_r\":true,\"operator\":\"\",\"nopol_r\":true," +
                        "\"footer\":\"PREMIUM hanya untuk Golongan Tidak Mampu\\nTerimakasih dan Selamat jalan\",\"tengah\":false,\"tebal\":true}," +

                        "{\"logo_r\":true,\"logo\":138,\"title\":\"POM MINI XXXXXX\",\"subtitle\":\"JL. XXXXXX\\nTLP. XXXXXX\",\"shift_r\":true," +
                        "\"shift\":\"\",\"pompa_r\":true,\"pompa\":\"\",\"operator_r\":true,\"operator\":\"\",\"nopol_r\":true,\"odo_r\":true," +
                        "\"odo\":\"\",\"footer\":\"TERIMA KASIH\\nSELAMAT JALAN\"}," +

                        "{\"logo_r\":true,\"logo\":138,\"title\":\"POM MINI XXXXXX\",\"subtitle\":\"JL. XXXXXX\\nTLP. XXXXXX\",\"shift_r\":true," +
                        "\"shift\":\"\",\"pompa_r\":true,\"pompa\":\"\",\"operator_r\":true,\"operator\":\"\",\"nopol_r\":true," +
                        "\"odo_r\":true,\"odo\":\"\",\"footer\":\"TERIMAKASIH DAN SELAMAT JALAN\"}," +

                        "{\"title\":\"POM MINI XXXXXX\",\"subtitle\":\"JL. XXXXXX\\nTLP. XXXXXX\",\"shift_r\":true," +
                        "\"shift\":\"\",\"pompa_r\":true,\"pompa\":\"\",\"footer\":\"TERIMA KASIH SELAMAT JALAN\\n" +
                        "\\\"PREMIUM UNTUK GOLONGAN TIDAK MAMPU\\\"\\n\\\"MARI GUNAKAN BBM NON SUBSIDI\\\"\"}," +

                        "{\"title\":\"POM MINI XXXXXX\",\"subtitle\":\"JL. XXXXXX\\nTLP. XXXXXX\",\"pompa_r\":true," +
                        "\"pompa\":\"\",\"nopol_r\":true,\"nopol\":\"Not Entered\",\"footer\":\"TERIMA KASIH DAN SELAMAT JALAN\",\"satuan\":true,\"tengah\":false}," +

                        "{\"logo_r\":true,\"logo\":138,\"title\":\"POM MINI XXXXXX\",\"subtitle\":\"JL. XXXXXX\\nTLP. XXXXXX\",\"shift_r\":true," +
                        "\"shift\":\"\",\"pompa_r\":true,\"pompa\":\"\",\"operator_r\":true,\"operator\":\"\",\"nopol_r\":true," +
                        "\"odo_r\":true,\"odo\":\"\",\"footer\":\"TERIMA KASIH\\nSELAMAT JALAN\"}," +

                        "{\"logo_r\":true,\"logo\":138,\"title\":\"POM MINI XXXXXX\",\"subtitle\":\"JL. XXXXXX\\nTLP. XXXXXX\",\"shift_r\":true," +
                        "\"shift\":\"\",\"pompa_r\":true,\"pompa\":\"\",\"operator_r\":true,\"operator\":\"\",\"nopol_r\":true,\"odo_r\":true," +
                        "\"odo\":\"\",\"footer\":\"TERIMA KASIH\\nSELAMAT JALAN\"}]");
    }

    //getting printer array
    public String getSpPrn(){
        // The default holds three entries in the order HEADER, Text, Footer, all with the same
        // keys. Only tebal, scale and center differ: HEADER sets all three true, Text sets none,
        // and Footer sets only center.
        return sp.getString(SP_PRN,
                "[{\"nama\":\"HEADER\",\"tebal\":true,\"size\":16f,\"scale\":true,\"center\":true,\"font\":false,\"space\":0f,\"kolor\":false,\"wide\":false,\"fontb\":false}," +
                        "{\"nama\":\"Text\",\"tebal\":false,\"size\":16f,\"scale\":false,\"center\":false,\"font\":false,\"space\":0f,\"kolor\":false,\"wide\":false,\"fontb\":false}," +
                        "{\"nama\":\"Footer\",\"tebal\":false,\"size\":16f,\"scale\":false,\"center\":true,\"font\":false,\"space\":0f,\"kolor\":false,\"wide\":false,\"fontb\":false}]");
    }

    //getting custom layout array
    public String getSpCus(){
        // The default holds nine rows, all with tipe 1 and the same keys. Only the third row,
        // HEADER, is centered, and only the eighth row has scale set.
        return sp.getString(SP_CUS,
                "[{\"nama\":\"\",\"tebal\":false,\"scale\":false,\"center\":false,\"wide\":false,\"fontb\":false,\"tipe\":1}," +
                        "{\"nama\":\"\",\"tebal\":false,\"scale\":false,\"center\":false,\"wide\":false,\"fontb\":false,\"tipe\":1}," +
                        "{\"nama\":\"HEADER\",\"tebal\":false,\"scale\":false,\"center\":true,\"wide\":false,\"fontb\":false,\"tipe\":1}," +
                        "{\"nama\":\"\",\"tebal\":false,\"scale\":false,\"center\":false,\"wide\":false,\"fontb\":false,\"tipe\":1}," +
                        "{\"nama\":\"00/00/0000 00:00:00  00/00/00\",\"tebal\":false,\"scale\":false,\"center\":false,\"wide\":false,\"fontb\":false,\"tipe\":1}," +
                        "{\"nama\":\"No Nota: 123456   ABCDEFGHIJK\",\"tebal\":false,\"scale\":false,\"center\":false,\"wide\":false,\"fontb\":false,\"tipe\":1}," +
                        "{\"nama\":\"abcdefghij\",\"tebal\":false,\"scale\":false,\"center\":false,\"wide\":false,\"fontb\":false,\"tipe\":1}," +
                        "{\"nama\":\"ABCDEFGHIJKLMNOP       123456\",\"tebal\":false,\"scale\":true,\"center\":false,\"wide\":false,\"fontb\":false,\"tipe\":1}," +
                        "{\"nama\":\"ABCDEFGHIJKLMNOPQRSTUVW  1234\",\"tebal\":false,\"scale\":false,\"center\":false,\"wide\":false,\"fontb\":false,\"tipe\":1}]");
    }


    //getting shared preference string variable
    public String getSpPompa(){
        // This and the next five scalar getters default to "", so an empty result means the key
        // was never saved.
        return sp.getString(SP_POMPA, "");
    }

    public String getSpSelang(){
        return sp.getString(SP_SELANG, "");
    }

    public String getSpOperator(){
        return sp.getString(SP_OPERATOR, "");
    }

    public String getSpShift(){
        return sp.getString(SP_SHIFT, "");
    }

    public String getSpIp(){
        return sp.getString(SP_IP, "");
    }

    public String getSpPort(){
        return sp.getString(SP_PORT, "");
    }

    public String getSpDbc1(){
        // The three Dbc keys and Dbp share the "[]" default, so each parses to an empty JSON array
        // until something is saved.
        return sp.getString(SP_DBC1, "[]");
    }

    public String getSpDbc2(){
        return sp.getString(SP_DBC2, "[]");
    }

    public String getSpDbc3(){
        return sp.getString(SP_DBC3, "[]");
    }

    public String getSpDbp(){
        return sp.getString(SP_DBP, "[]");
    }

    /**
     * Defaults to "", not "[]", so it is read as plain text rather than as an array.
     */
    public String getSpCek(){
        return sp.getString(SP_CEK, "");
    }



    /**
     * SP_OPR defaults to "[]", unlike SP_OPERATOR, which defaults to "".
     */
    public String getSpOpr(){
        return sp.getString(SP_OPR, "[]");
    }


    public String getSpTheme(){
        // Numeric defaults like this "1" are returned as text, so numeric use needs a conversion.
        return sp.getString(SP_THEME, "1");
    }

    public String getSpCar(){
        // Falls back to "32" when nothing is stored; like the theme, the value comes back as a
        // string.
        return sp.getString(SP_CAR, "32");
    }

    public String getSpBio(){
        // Falls back to "0" when nothing is stored, again as a string.
        return sp.getString(SP_BIO, "0");
    }

}
