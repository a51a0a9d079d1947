/*
 * Holds a string trip id, with Lombok accessors and both no-argument and one-argument
 * constructors.
 */
package com.dorvemex.pbscard.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public
class CurrentRideRequest {
    private String tripId;
}
