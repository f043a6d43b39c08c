/*
 * Static client for the app's backend. Each request method passes an endpoint path and flat
 * key/value strings to makeHttpPost. makeHttpPost adds the common session fields, which it reads
 * from the user JSON held in Config.User, and sends a UTF-8 form POST on an AsyncTask. Back on the
 * main thread, the response is read as a JSON envelope with code, msg and data. A call counts as
 * successful when the HTTP status is 200 and code is 0. A -999 code on any endpoint except signin
 * clears the session and opens the login screen instead of calling the listener.
 */
package com.melvelix.transunm.util;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.melvelix.libs.HttpUtils;
import com.melvelix.transunm.LoginActivity;
import com.melvelix.transunm.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Api {
    /**
     * On success, msg is null unless the server sent a non-empty one. On failure, msg is always
     * non-null. data is the envelope's "data" value, or null if it is absent.
     */
    public static interface IListener {
        void onResult(boolean success, String msg, Object data);
    }

    /**
     * One HttpUtils instance is shared by every request.
     */
    public static HttpUtils http = new HttpUtils("vendor/api", -1, -1);

    /**
     * The user counts as logged in only when Config.User exists and contains a token.
     */
    public static boolean IsLogined() {
        return Config.User!=null && Config.User.has("token");
    }

    public static String GetToken() { return Config.User != null ? Config.User.optString("token"):null; }
    /**
     * These getters expect a "user" object inside Config.User and return null when no one is
     * logged in. optString gives an empty string for a missing key.
     */
    public static String GetUid() { return Config.User != null ? Config.User.optJSONObject("user").optString("id"):null; }
    public static String GetAid() { return Config.User != null ? Config.User.optJSONObject("user").optString("aid"):null;}

    public static String GetUserAccount() {return Config.User != null ? Config.User.optJSONObject("user").optString("account"):null; }
    public static String GetCompus() { return Config.User != null ? Config.User.optJSONObject("user").optString("compus"):null; }
    public static String GetName() { return Config.User != null ? Config.User.optJSONObject("user").optString("name"):null; }
    /**
     * Returns 0 when no one is logged in, and that 0 is sent as the school parameter.
     */
    public static int GetSchool() {
        return Config.User != null ? Config.User.optJSONObject("user").optInt("school"):0;
    }

    //Register
    public static void Register(String account, String password, String pin, String phone, IListener listener) {
        // The password is sent as an MD5 hash from MD5Util, not as entered.
        makeHttpPost("signup", listener, "account",account, "password", MD5Util.getMD5String(password), "pin",pin,"phone",phone);
    }

    //GetPin
    public static void GetPin(String rollNo, String phone, boolean reset, IListener listener) {
        makeHttpPost("getpin", listener, "phone",phone,"rollno",rollNo,"reset",reset?"true":"false");
    }

    //Login
    public static void Login(String account, String password, IListener listener) {
        makeHttpPost("signin", listener, "account",account, "password", MD5Util.getMD5String(password), "type", "M");
    }

    //Logout
    public static void Logout(IListener listener) {
        makeHttpPost("logout", listener);
    }

    //Feedback
    public static void Feedback(String contact, String content, IListener listener) {
        makeHttpPost("monitor/feedback", listener, "contact", contact, "content", content);
    }

    //ChangePassword
    public static void ChangePassword(String account,String password,String oldPassword,IListener listener){
        makeHttpPost("resetpassword", listener, "account",account, "password",MD5Util.getMD5String(password), "oldPassword", MD5Util.getMD5String(oldPassword), "type", "T");
    }

    //ResetPassword
    public static void ResetPassword(String account,String password,String pin,IListener listener){
        // Uses the same endpoint as ChangePassword, but puts the pin unhashed in the oldPassword
        // slot, whereas ChangePassword hashes the old password.
        makeHttpPost("resetpassword", listener, "account",account, "password",MD5Util.getMD5String(password), "oldPassword", pin, "type", "T");
    }

    //List swipe events of the students in the begin date and end date
    public static void GetListSwipe(String studentIds, String beginDate, String endDate, IListener listener) {
        // login_name comes from the logged-in account; when it is null, makeHttpPost drops the
        // pair.
        makeHttpPost("Monitor/Swipe/List", listener, "login_name",GetUserAccount(), "student_ids", studentIds, "swipe_begin_date",beginDate,"swipe_end_date",endDate);
    }

    //Get the student photo
    public static String GetPhotoUrl(String rollNo) {
        // PHOTO_URL is filled with the school as an integer first, then the roll number.
        return String.format(Config.PHOTO_URL, GetSchool(), rollNo);
    }

    public static void GetMessageList(IListener listener) {
        makeHttpPost("monitor/messages", listener);
    }

    public static void CountMessage(IListener listener) {
        makeHttpPost("monitor/message_count", listener);
    }

    public static void MarkAllMessage(IListener listener) {
        makeHttpPost("monitor/message_markall", listener);
    }

    public static void DelMessage(String id, IListener listener) {
        makeHttpPost("monitor/message_del", listener, "id", id);
    }

    public static void FilterMessage(String typeKey, IListener listener) {
        makeHttpPost("monitor/message_filter", listener, "key", typeKey);
    }

    //get the vehicle info of the line and station
    public static void GetMonitorInfo(String lineId, String stationId, IListener listener) {
        makeHttpPost("monitor/info", listener, "line", lineId, "station", stationId);
    }

    //getstudent
    public static void GetStudents(IListener iListener) {
        makeHttpPost("monitor/students", iListener);
    }

    public static void GetRealtimes(IListener listener, Integer studentId) {
        // A null studentId leaves the parameter out of the request.
        makeHttpPost("monitor/realtimes", listener,"studentId", studentId==null?null:studentId.toString());
    }

    public static void GetEvents(int type, IListener listener) {
        makeHttpPost("monitor/events", listener, "type", Integer.toString(type));
    }

    public static void CancelEvents(int type,int id,IListener listener){
        makeHttpPost("monitor/cancelevents", listener,"type",Integer.toString(type),"id",Integer.toString(id));
    }

    public static void SaveEvent(int type,int beginDate,Integer endDate,String studentIds, String pod, String remark,IListener listener) {
        // The numeric type is sent as "t", while the "type" key carries pod.
        makeHttpPost("monitor/saveevents", listener,"t",Integer.toString(type),"beginDateInt",Integer.toString(beginDate), "endDateInt",endDate==null?null:endDate.toString(),"studentIds",studentIds,"type",pod, "remark", remark);
    }

    public static void GetRecord(IListener listener) {
        makeHttpPost("monitor/record", listener);
    }

    public static void GetVehicleTrack(String lineId, IListener listener) { makeHttpPost("monitor/vehicle_track", listener, "lineId",lineId);}

    public static void makeHttpPost(String url, IListener listener, String ... nameValuePairs) {
        List<BasicNameValuePair> params = new ArrayList<>();
        // An odd count is rejected before anything is sent; for example, ("id") alone throws.
        if (nameValuePairs.length % 2 != 0) throw new IllegalArgumentException("nameValues should be paired. key,value,key,value...");
        // The common fields come first. token and uid are null when no one is logged in.
        params.add(new BasicNameValuePair("token", GetToken()));
        params.add(new BasicNameValuePair("udid",Config.DEVICE_ID));
        params.add(new BasicNameValuePair("os","android"));
        params.add(new BasicNameValuePair("apvc",Config.APP_VERCODE));
        params.add(new BasicNameValuePair("uid", GetUid()));
        params.add(new BasicNameValuePair("school", Integer.toString(GetSchool())));

        for (int i=0;i<nameValuePairs.length;i+=2) {
            // A pair with a null key or value is skipped, which is how optional arguments such as
            // endDate are left out.
            if (nameValuePairs[i] == null || nameValuePairs[i+1] == null) continue;
            params.add(new BasicNameValuePair(nameValuePairs[i], nameValuePairs[i+1]));
        }

        HttpEntity entity = null;
        Log.i("test","request:"+url);
        try {
            // If encoding fails, entity stays null and the request is still sent with that null
            // body.
            entity = new UrlEncodedFormEntity(params, "UTF-8");
        } catch (Exception e) {
        }
        makeHttpPost(url,entity,listener);
    }

    public static void makeHttpPost(final String url, HttpEntity entity, final IListener listener) {
        AsyncTask<HttpEntity, Void, HttpUtils.HttpResponseData> task = new AsyncTask<HttpEntity, Void, HttpUtils.HttpResponseData>() {
            @Override
            protected HttpUtils.HttpResponseData doInBackground(HttpEntity... params) {
                // The full URL is SERVER_URL plus the endpoint path. Accept-Language carries
                // Config.LANGUAGE, and the final true is passed through to doHttpPost.
                final HttpUtils.HttpResponseData response = http.doHttpPost(Config.SERVER_URL + url
                        , Collections.<Header>singletonList(new BasicHeader("Accept-Language", Config.LANGUAGE))
                        , params[0]
                        , true);
                // getDataString is called here on the worker thread and its return value is
                // discarded; onPostExecute calls it again when parsing.
                if (response != null)
                    response.getDataString();
                return response;
            }

            @Override
            @SuppressLint("InlinedApi")
            protected void onPostExecute(HttpUtils.HttpResponseData result) {
                // With no listener the response is dropped completely, including the -999 handling
                // below.
                if (listener == null) return;
                // A null result means the request failed; it is logged as "Network Failed.".
                boolean success = (result!=null && result.getCode()==200);
                Log.i("test","response:" + (result==null?"Network Failed.": String.valueOf(result.getCode())));
                JSONObject json=null;
                if (success) {
                    try {
                        json = new JSONObject(result.getDataString());
                    } catch (Exception e) {
                        Log.e("VENDOR", "Failed parsing json", e);
                    }
                    // optInt returns 0 for a missing code, so a body like {"data":[]} counts as
                    // success.
                    success = json != null && json.optInt("code")==0;
                }
                // -999: session expired, go back to login
                if(json!=null&&json.optInt("code")==-999&&!url.equals("signin")) {
                        Config.Exit(Config.APP_CONTEXT);
                        // NEW_TASK is required because the start comes from the application
                        // context, not an activity; CLEAR_TASK removes the activities already
                        // open.
                        Config.APP_CONTEXT.startActivity(new Intent(Config.APP_CONTEXT, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        return;
                }
                // An empty object lets the optString and opt calls below run; in that case data
                // comes back null.
                if (json==null) json = new JSONObject();
                String msg= json.optString("msg");
                // optString returns "" for a missing msg, and that empty string is turned into
                // null.
                if(msg!=null&&"".equals(msg))msg=null;
                // Every failure therefore reaches the listener with a message, using the generic
                // server-failure text when the server gave none.
                if(!success&&msg==null)msg=Config.APP_CONTEXT.getString(R.string.tip_serverfailed);
                // For terminal/swipe only, server code 1 on failure is replaced with the string
                // "-9999" for the caller.
                if(url.equals("terminal/swipe")&&!success&&json.optInt("code")==1) msg="-9999";
                listener.onResult(success, msg, json.opt("data"));
            }
        };
        // AsyncTask requires execute to be called from the main thread; onPostExecute then runs on
        // the main thread.
        task.execute(entity);
    }
}
