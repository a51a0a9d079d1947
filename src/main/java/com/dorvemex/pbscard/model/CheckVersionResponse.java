/*
 * Version-check reply bound by Jackson, which skips unknown JSON fields; Lombok supplies the
 * accessors.
 */
package com.dorvemex.pbscard.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public
class CheckVersionResponse {
    private Integer version;
    private String downloadUrl;
    private Boolean forceUpdate;
}
