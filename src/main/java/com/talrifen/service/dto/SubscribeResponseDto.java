package com.talrifen.service.dto;

import com.talrifen.model.ServiceBase;

/**
 * Response of the push subscription call; only the common response fields.
 */
public class SubscribeResponseDto extends ServiceBase {
}
