/*
 * Gson model of the prepaid balance reply; the "response" object maps to balanceResponse, null
 * when absent.
 */
package org.fenvavia.imsdroid.Prepaid.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Prepaid balance reply.
 */
public class BalanceModel {

    @SerializedName("response")
    @Expose
    private BalanceResponse balanceResponse;

    public BalanceResponse getBalanceResponse() {
        return balanceResponse;
    }
}
