/*
 * Holds one trip read from JSON, skipping unknown properties, and can be written with Java object
 * serialization.
 */
package com.dorvemex.pbscard.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Data;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown=true)
@Data
@ToString
public class TripResponse implements Serializable {
    /**
     * This is a boxed Long, so a missing id stays null.
     */
    private Long id;
    private String icId;
    private String customerName;
    private String pickupAddress;
    private String destinationAddress;
}
