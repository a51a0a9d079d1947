/*
 * Generic JSON response envelope with message, path, status and timestamp around a payload.
 */
package com.dorvemex.pbscard.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataResponse {
    private String message;
    /**
     * Untyped JSON tree, so any payload shape deserializes.
     */
    private JsonNode data;
    private String path;
    private int status;
    private long timestamp;
}
