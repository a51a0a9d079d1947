/*
 * Adds a float progress to ReaderMessage; Lombok generates accessors, and equality ignores
 * inherited fields.
 */
package com.dorvemex.pbscard.ext;

import com.dorvemex.pbscard.ext.stripe.ReaderMessage;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper=false)
public class ReaderUpdateMessage extends ReaderMessage {
	
	private float progress;

}
