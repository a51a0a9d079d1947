/*
 * Login request body; the all-args constructor takes the fields in declaration order.
 */
package com.dorvemex.pbscard.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class LoginRequest {
    private String siteId;
    private String vehicleRef;
    private String password;
    /**
     * Primitive int, so it is never null and defaults to zero.
     */
    private int appVersion;
    private String deviceInfo;
}
