package com.talrifen.service.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Request for the route (edit) form attributes of a record, identified by audit id, status and
 * site.
 */
public class RouteAttributesRequestDto {

    @SerializedName("auditId")
    private final String auditId;

    @SerializedName("status")
    private final String status;

    @SerializedName("site")
    private final String site;

    public RouteAttributesRequestDto(String auditId, String status, String site) {
        this.auditId = auditId;
        this.status = status;
        this.site = site;
    }
}
