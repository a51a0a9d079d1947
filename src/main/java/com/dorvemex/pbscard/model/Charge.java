/*
 * Serializable holder for one charge and its customer contacts, with accessors generated by
 * Lombok.
 */
package com.dorvemex.pbscard.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class Charge implements Serializable{
    private String currencySymbol;
    private Double price;
    private Double tip;
    private Boolean isTipPercent; // is tip percent?
    private Integer tipPercent;
    private CurrentRideResponse currentRide;
    private String customerEmail;
    private String customerPhone;

    /**
     * Both fields are unboxed, so a null price or tip throws NullPointerException; 10.0 plus 1.5
     * gives 11.5.
     */
    public Double getChargeAmount() { return price + tip; }
    /**
     * With symbol "$", price 10.0 and tip 1.5, this returns "$11.50".
     */
    public String getHumanChargeAmount() { return currencySymbol + String.format("%.2f", getChargeAmount()); }
}
