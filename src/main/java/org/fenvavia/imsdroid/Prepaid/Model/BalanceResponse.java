package org.fenvavia.imsdroid.Prepaid.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/**
 * Prepaid credit and its unit (e.g. "seconds" or a currency symbol).
 */
public class BalanceResponse {

    @SerializedName("credit")
    @Expose
    private BigDecimal credit;
    @SerializedName("unitSymbol")
    @Expose
    private String unitSymbol;

    public BigDecimal getCredit() {
        return credit;
    }

    public String getUnitSymbol() {
        return unitSymbol;
    }
}
