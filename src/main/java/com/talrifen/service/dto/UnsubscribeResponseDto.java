/*
 * Declares no fields, so any reply mapped to it keeps no values.
 */
package com.talrifen.service.dto;

public class UnsubscribeResponseDto {
}
