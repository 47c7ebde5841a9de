package com.talrifen.model;

/**
 * Request body for creating a record. The create endpoint takes the same body as an update
 * (the create screen actually sends an UpdateRecordRequest), so this class adds nothing to it.
 */
public class CreateRecordRequest extends UpdateRecordRequest {
}
