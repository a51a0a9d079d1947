/*
 * Holds a login reply that Jackson reads from JSON, skipping unknown properties; Lombok generates
 * accessors, equals, hashCode and toString.
 */
package com.dorvemex.pbscard.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown=true)
@Data
@ToString
public class LoginResponse {
    private String token;
    private String title;
    private String logoUrl;
    private String faviconUrl;
    private String address;
    private String phone;
    private String stripeCurrency;
    private String currencySymbol;
    private String siteColor;
    private String siteName;
    private String companyName;
    private String vehicleRef;
    private String locationId;
    /**
     * This is a primitive int, so a reply without this property leaves it at 0, not null.
     */
    private int serverVersion;
}
