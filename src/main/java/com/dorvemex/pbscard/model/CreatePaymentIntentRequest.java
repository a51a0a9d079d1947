/*
 * Trip price, tip, contacts and coordinates for a payment intent; @Data gives the package-private
 * fields public accessors too.
 */
package com.dorvemex.pbscard.model;

import lombok.Data;

@Data
public
class CreatePaymentIntentRequest {
    Long tripId;
    Double price;
    Double tip;
    Boolean isTipPercent;
    Integer tipPercent;
    String email;
    String phoneNumber;
    String formattedAddress;
    String paymentIntentId;
    private Double lat;
    private Double lng;
}
