/*
 * Carries one token; Lombok adds no-argument and all-argument constructors, accessors and
 * toString.
 */
package com.dorvemex.pbscard.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class RegisterNotificationsRequest {
    private String token;
}
