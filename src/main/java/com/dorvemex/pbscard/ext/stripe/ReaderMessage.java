/*
 * Lombok @Data generates getters, setters, equals, hashCode and toString for both fields.
 */
package com.dorvemex.pbscard.ext.stripe;

import lombok.Data;

public @Data
class ReaderMessage {
    private String type;
    private String text;
}
