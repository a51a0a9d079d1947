/*
 * Pairs a trip id with a signature image; Lombok's all-argument constructor takes tripId first,
 * then b64Image.
 */
package com.dorvemex.pbscard.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class UploadSignatureRequest {
    private String tripId;

    private String b64Image;
}
