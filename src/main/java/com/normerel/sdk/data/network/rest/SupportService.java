/*
 * Retrofit endpoints resolved against the base URL of the service that ApiProvider builds: a
 * multipart upload that takes any number of parts, and two JSON posts whose bodies and replies
 * Gson maps to entity types.
 */
package com.normerel.sdk.data.network.rest;

import com.normerel.sdk.domain.entity.rest.ConnectData;
import com.normerel.sdk.domain.entity.rest.SessionConfig;
import com.normerel.sdk.domain.entity.rest.SocketServerInfo;
import com.normerel.sdk.domain.entity.rest.SocketStartData;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface SupportService {

    /**
     * Each form field and the file go in as separate parts; ApiProvider.uploadFile sends four.
     */
    @Multipart
    @POST("uploadFile")
    Call<ResponseBody> uploadFile(@Part MultipartBody.Part... files);

    @POST("support/connect")
    Call<SessionConfig> connect(@Body ConnectData data);

    @POST("startSupportStream")
    Call<SocketServerInfo> socketStart(@Body SocketStartData data);

}
