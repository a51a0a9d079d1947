/*
 * Payment-intent reply bound by Jackson, which ignores unknown properties. Amounts use BigDecimal
 * rather than the request's Double fields, so decimal values stay exact.
 */
package com.dorvemex.pbscard.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public
class CreatePaymentIntentResponse {
    Long id;
    String clientSecret;
    Long icId;
    String intentId;
    BigDecimal priceEstimated;
    BigDecimal priceCommitted;
    BigDecimal priceReserved;
    String setupIntentId;
    String status;
    String stripeCustomerId;
    BigDecimal tip;
}
