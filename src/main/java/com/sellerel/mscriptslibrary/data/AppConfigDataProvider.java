/*
 * Sends one app-config request and hands the raw reply text to a ServiceCallbackListener.
 * createAPI(), run by the constructor, builds a Retrofit service for the base URL held in a string
 * resource. It also fills requestData with {"data":{"getappjconfig":{...}}}, holding platform, app
 * version, client name and feature code. appConfig() posts that stored JSON asynchronously, so
 * createAPI() must have run first. The listener gets the body string on success and the text
 * "failure" when the call or the body read fails.
 */
package com.sellerel.mscriptslibrary.data;

import android.app.Activity;
import android.util.Log;

import com.google.gson.JsonObject;
import com.sellerel.mscriptslibrary.BuildConfig;
import com.sellerel.mscriptslibrary.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AppConfigDataProvider {

    /******************** global variable ************************/
    private Activity mActivity;
    private AppConfigDataProviderInterface appConfigDataProviderInterface;
    private JsonObject requestData;

    public AppConfigDataProvider(Activity mActivity)
    {
        this.mActivity = mActivity;
        // Must run here so that requestData and appConfigDataProviderInterface are set before any
        // appConfig() call.
        createAPI();
    }

    /***************************** Create retrofit api object ******************************************/
    public void createAPI()
    {
        // Retrofit throws IllegalArgumentException if the app_config_url path does not end in '/'.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(mActivity.getString(R.string.app_config_url)).addConverterFactory(GsonConverterFactory.create()).build();
        requestData = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject getappjconfig = new JsonObject();
        getappjconfig.addProperty("phoneplatform",  mActivity.getString(R.string.phoneplatform));
        // Example: BUILD_TYPE "prodFlybuy" becomes "prod", so the lookup below searches for a
        // string named "appversion_prod".
        String currentBuildType = BuildConfig.BUILD_TYPE.replace("Flybuy", "");
        String appSpecificVersionName = "appversion_"+currentBuildType;
        int versionStringId = mActivity.getResources().getIdentifier(appSpecificVersionName, "string", mActivity.getPackageName());
        // getIdentifier returns 0 when no such string exists, and the generic appversion string is
        // sent instead.
        if(versionStringId!=0)
         getappjconfig.addProperty("appversion",  mActivity.getString(versionStringId));
        else
         getappjconfig.addProperty("appversion",  mActivity.getString(R.string.appversion));

        // The client name is a string resource named after the build type
        int clientNameStringId = mActivity.getResources().getIdentifier(currentBuildType, "string", mActivity.getPackageName());
        // This lookup has no fallback. With "prod" it needs a string resource named "prod". If
        // getIdentifier returned 0, getString throws Resources.NotFoundException out of the
        // constructor.
        String clientName=mActivity.getResources().getString(clientNameStringId);
        getappjconfig.addProperty("clientname", clientName);
        Log.v("","client name_______"+clientName);
        getappjconfig.addProperty("featurecode",mActivity.getString(R.string.featurecode));
        data.add("getappjconfig",getappjconfig);
        requestData.add("data", data);
        Log.v("","--Request--"+getappjconfig.toString());
        appConfigDataProviderInterface= retrofit.create(AppConfigDataProviderInterface.class);
    }

    /*************************** call api for app config ***********************************************/
    public void appConfig(final ServiceCallbackListener listener)
    {
        try
        {
            // The body is the stored requestData serialized as JSON text with a UTF-8 JSON content
            // type. The same requestData is sent unchanged on every call.
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestData.toString());
            final Call<ResponseBody> call = appConfigDataProviderInterface.appConfig(body);

            // enqueue runs the request off the calling thread. On Android, Retrofit delivers these
            // callbacks on the main thread.
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try
                    {
                        // string() reads and closes the body, so it can be read once only. For a
                        // non-2xx response body() is null. The exception is then caught and the
                        // listener gets onFailure.
                        String responseStr = response.body().string();

                        if(responseStr==null)
                        {
                            listener.onResponse(null);
                        }
                        else
                        {
                            listener.onResponse(responseStr);
                        }
                    }
                    catch(Exception e)
                    {
                        listener.onFailure("failure");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Transport errors such as a failed connection or timeout arrive here and are
                    // reported with the same "failure" text as a failed body read.
                    listener.onFailure("failure");
                }
            });
        }
        catch (Exception e)
        {
            // Only errors thrown while building or enqueuing the call reach this catch. They are
            // printed, and the listener gets no callback.
            e.printStackTrace();
        }
    }

}
