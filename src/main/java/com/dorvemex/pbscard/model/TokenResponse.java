/*
 * Reads one token from JSON, ignoring unknown properties; Lombok generates its accessors and
 * toString.
 */
package com.dorvemex.pbscard.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown=true)
@Data
@ToString
public class TokenResponse {
    private String token;
}
