/*
 * Declares no fields, so it carries no data of its own.
 */
package com.talrifen.service.dto;

public class UnsubscribeRequestDto {
}
