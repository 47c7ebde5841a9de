/*
 * Declares the Retrofit client for the mobile backend. Each method sends a POST to a path under
 * Semmaxmobile/webresources, with the caller's Authorization value and a request body object, and
 * maps the reply to a response model. Methods returning Single are RxJava streams that emit one
 * response or an error once subscribed. Methods returning Call run only when the caller executes
 * or enqueues them, and they can be cancelled. The interface keeps no state, so the header must be
 * supplied on every call, and some endpoints are declared twice, once for each return style.
 */
package com.talrifen.service;

import com.talrifen.model.AlnDomainResponse;
import com.talrifen.model.AppsResponse;
import com.talrifen.model.ClassStructureRequest;
import com.talrifen.model.ClassStructureResponse;
import com.talrifen.model.CreateAttributesResponse;
import com.talrifen.model.CreateRecordRequest;
import com.talrifen.model.CreateRecordResponse;
import com.talrifen.model.DocListRequest;
import com.talrifen.model.DocListResponse;
import com.talrifen.model.FiberRecordListRequest;
import com.talrifen.model.LoginResponse;
import com.talrifen.model.NumericDomainsResponse;
import com.talrifen.model.RecordListRequest;
import com.talrifen.model.RecordListResponse;
import com.talrifen.model.RtRecordListRequest;
import com.talrifen.model.RtRecordListResponse;
import com.talrifen.model.RtRouteAttributesRequest;
import com.talrifen.model.SynonymDomainRequest;
import com.talrifen.model.SynonymDomainResponse;
import com.talrifen.model.TableDomainRequest;
import com.talrifen.model.TableDomainResponse;
import com.talrifen.model.UpdateAttributeResponse;
import com.talrifen.model.UpdateAttributesRequest;
import com.talrifen.model.UpdateAttributesRequestNew;
import com.talrifen.model.UpdateRecordRequest;
import com.talrifen.model.UpdateRecordResponse;
import com.talrifen.model.UpdateTokenResponse;
import com.talrifen.service.dto.BaseAppRequestDto;
import com.talrifen.service.dto.LoginRequestDto;
import com.talrifen.service.dto.RouteAttributesRequestDto;
import com.talrifen.service.dto.SubscribeRequestDto;
import com.talrifen.service.dto.SubscribeResponseDto;
import com.talrifen.service.dto.TimerRequestDto;
import com.talrifen.service.dto.TimerResponse;
import com.talrifen.service.dto.UnsubscribeRequestDto;
import com.talrifen.service.dto.UnsubscribeResponseDto;
import com.talrifen.service.request.AttributeRequest;
import com.talrifen.service.request.CreateAttributeRequest;
import com.talrifen.service.request.SearchRecordRequest;
import com.talrifen.service.request.TokenRequest;

import io.reactivex.Single;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface MaximobileService {

    /**
     * This path has no leading slash, so Retrofit resolves it relative to the base URL's path.
     * Every other path here starts with a slash and resolves from the host root. The Authorization
     * value is sent exactly as passed, so callers build the whole header themselves.
     */
    @POST("Semmaxmobile/webresources/login")
    Single<LoginResponse> attemptLogin(@Header("Authorization") String basic, @Body LoginRequestDto loginRequestDto);

    /**
     * Like every method below, this takes the Authorization value first and a body object that
     * Retrofit's configured converter serializes.
     */
    @POST("/Semmaxmobile/webresources/apps")
    Single<AppsResponse> apps(@Header("Authorization") String basic, @Body BaseAppRequestDto baseAppRequestDto);

    @POST("/Semmaxmobile/webresources/app/record/timer")
    Single<TimerResponse> startTimer(@Header("Authorization") String basic, @Body TimerRequestDto timerRequestDto);

    /**
     * This and searchRecords both return RecordListResponse, so a plain listing and a search
     * result parse the same way; they differ only in path and request body type.
     */
    @POST("/Semmaxmobile/webresources/app/recordList")
    Single<RecordListResponse> recordList(@Header("Authorization") String basic, @Body RecordListRequest recordListRequest);

    @POST("/Semmaxmobile/webresources/app/searchResultRecordList")
    Single<RecordListResponse> searchRecords(@Header("Authorization") String basic, @Body SearchRecordRequest searchRecordRequest);

    /**
     * This returns a Call rather than a Single, so the request runs only when the caller executes
     * or enqueues it. It reads the same response type as recordList but sends a fiber-specific
     * request.
     */
    @POST("/Semmaxmobile/webresources/app/redfiber")
    Call<RecordListResponse> fiberRecordList(@Header("Authorization") String basic, @Body FiberRecordListRequest recordListRequest);

    @POST("/Semmaxmobile/webresources/app/record/rtrecordlist")
    Call<RtRecordListResponse> getRtRecordList(@Header("Authorization") String basic, @Body RtRecordListRequest rtRecordListRequest);

    /**
     * Create and route form attributes share the CreateAttributesResponse model with the rt create
     * and route variants further down.
     */
    @POST("/Semmaxmobile/webresources/app/attributes/create")
    Single<CreateAttributesResponse> getCreateFormAttributes(@Header("Authorization") String basic, @Body CreateAttributeRequest createAttributeRequest);

    @POST("/Semmaxmobile/webresources/app/attributes/route")
    Single<CreateAttributesResponse> getRouteFormAttributes(@Header("Authorization") String basic, @Body RouteAttributesRequestDto routeAttributesRequestDto);

    /**
     * Sends an UpdateAttributesRequestNew, while rtUpdateAttributes below sends the other type,
     * UpdateAttributesRequest, with the same response model.
     */
    @POST("/Semmaxmobile/webresources/app/attributes/update")
    Single<UpdateAttributeResponse> updateAttributes(@Header("Authorization") String basic, @Body UpdateAttributesRequestNew updateAttributesRequestDto);

    /**
     * Update, save and createRecord below all send UpdateRecordRequest and read
     * UpdateRecordResponse; only the path tells the server which operation to perform.
     */
    @POST("/Semmaxmobile/webresources/app/record/update")
    Single<UpdateRecordResponse> updateRecord(@Header("Authorization") String basic, @Body UpdateRecordRequest updateRecordRequest);

    @POST("/Semmaxmobile/webresources/app/record/save")
    Single<UpdateRecordResponse> saveRecord(@Header("Authorization") String basic, @Body UpdateRecordRequest updateRecordRequest);

    @POST("/Semmaxmobile/webresources/app/record/update/token")
    Single<UpdateTokenResponse> updateToken(@Header("Authorization") String basic, @Body TokenRequest tokenRequest);

    /**
     * Same path and types as getDocList below, so both methods reach one endpoint.
     */
    @POST("/Semmaxmobile/webresources/app/record/docs")
    Single<DocListResponse> getDocs(@Header("Authorization") String basic, @Body DocListRequest docListRequest);

    @POST("/Semmaxmobile/webresources/app/attribute/synonymDomains")
    Single<SynonymDomainResponse> synonymDomains(@Header("Authorization") String basic, @Body SynonymDomainRequest synonymDomainRequest);

    /**
     * Same endpoint as synonymDomains, declared with a Call return so it can run synchronously or
     * by callback instead of through RxJava.
     */
    @POST("/Semmaxmobile/webresources/app/attribute/synonymDomains")
    Call<SynonymDomainResponse> synonymDomainsForController(@Header("Authorization") String basic, @Body SynonymDomainRequest synonymDomainRequest);

    /**
     * The domain lookups from here to classStructures all return Call. Numeric and numeric range
     * domains share their request and response types and differ only by path.
     */
    @POST("/Semmaxmobile/webresources/app/attribute/numericDomains")
    Call<NumericDomainsResponse> numericDomains(@Header("Authorization") String basic, @Body AttributeRequest attributeRequest);

    @POST("/Semmaxmobile/webresources/app/attribute/numericRangeDomains")
    Call<NumericDomainsResponse> numericRangeDomains(@Header("Authorization") String basic, @Body AttributeRequest attributeRequest);

    @POST("/Semmaxmobile/webresources/app/attribute/alnDomains")
    Call<AlnDomainResponse> alnDomains(@Header("Authorization") String basic, @Body AttributeRequest attributeRequest);

    @POST("/Semmaxmobile/webresources/app/attribute/tableDomains")
    Call<TableDomainResponse> tableDomains(@Header("Authorization") String basic, @Body TableDomainRequest tableDomainRequest);

    @POST("/Semmaxmobile/webresources/app/attribute/classstructures")
    Call<ClassStructureResponse> classStructures(@Header("Authorization") String basic, @Body ClassStructureRequest classStructureRequest);

    @POST("/Semmaxmobile/webresources/app/record/create")
    Call<UpdateRecordResponse> createRecord(@Header("Authorization") String basic, @Body UpdateRecordRequest createRecordRequest);

    /**
     * In this multipart upload the file part carries its own headers and content, and the three
     * strings are sent as named parts. Call<Void> discards the response body, so only the HTTP
     * status tells the caller the outcome.
     */
    @Multipart
    @POST("/Semmaxmobile/webresources/app/record/file/uploadFile")
    Call<Void> uploadFile(@Header("Authorization") String basic, @Part MultipartBody.Part file, @Part("userId") String userId, @Part("sessionId") String sessionId, @Part("path") String path);

    /**
     * Subscribe and unsubscribe manage push subscriptions on the backend, each with its own
     * request and response DTO.
     */
    @POST("/Semmaxmobile/webresources/push/subscribe")
    Call<SubscribeResponseDto> subscribe(@Header("Authorization") String basic, @Body SubscribeRequestDto subscribeRequestDto);

    @POST("/Semmaxmobile/webresources/push/unsubscribe")
    Call<UnsubscribeResponseDto> unsubscribe(@Header("Authorization") String basic, @Body UnsubscribeRequestDto unsubscribeRequestDto);

    @POST("/Semmaxmobile/webresources/app/record/docs")
    Single<DocListResponse> getDocList(@Header("Authorization") String basic, @Body DocListRequest docListRequest);

    /**
     * The rt create and route attribute calls both take RtRouteAttributesRequest as their body, so
     * one request object can drive either call.
     */
    @POST("/Semmaxmobile/webresources/app/record/rtattributes/create")
    Single<CreateAttributesResponse> getRtCreateFormAttributes(@Header("Authorization") String basic, @Body RtRouteAttributesRequest routeAttributesRequestDto);

    @POST("/Semmaxmobile/webresources/app/record/rtattributes/update")
    Single<UpdateAttributeResponse> rtUpdateAttributes(@Header("Authorization") String basic, @Body UpdateAttributesRequest updateAttributesRequest);

    @POST("/Semmaxmobile/webresources/app/record/rtattributes/route")
    Single<CreateAttributesResponse> getRtRouteFormAttributes(@Header("Authorization") String basic, @Body RtRouteAttributesRequest routeAttributesRequestDto);
}
