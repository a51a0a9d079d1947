/*
 * Holds the details of one ride as a JSON response; Lombok generates accessors, equality and
 * toString, and unknown JSON fields are skipped instead of failing deserialization.
 */
package com.dorvemex.pbscard.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CurrentRideResponse implements Serializable {
    private Long tripId;
    private String faviconUrl;
    private String customerName;
    private String destination;
    private String logoUrl;
    private String siteMainColor;
    private String fleetName;
    /**
     * Numeric fields use boxed types, so a field missing from the JSON stays null rather than
     * becoming zero.
     */
    private Double tip;
    private String tipType;
    private String priceTag;
    private String driverName;
    private String tripIdentifier;
    /**
     * amount is kept as text, unlike the Double price fields.
     */
    private String amount;
    private Double priceEstimated;
    private Double priceCharged;
    private String tripStatus;
    private String currencySymbol;
    private String paymentStatus;
}
