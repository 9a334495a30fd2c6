package com.sellerel.mscriptslibrary.data;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Retrofit service for the app config request: one POST of the prepared JSON body.
 */
public interface AppConfigDataProviderInterface {
    @POST("appconfig")
    Call<ResponseBody> appConfig(@Body RequestBody body);
}
