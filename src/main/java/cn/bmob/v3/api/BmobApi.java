/*
 * Wraps account, email, SMS, push and table-schema operations as POST calls under the "api"
 * prefix. Each public method builds a params JSON holding a "data" object, and often a "c" class
 * name. It puts that under "params" in a map, turns the map into a BmobRequest and sends it with
 * initThenSend on the RequestManager instance. The anonymous XListener turns the raw JsonElement
 * reply into the caller's listener form: either an onSuccess/onFailure pair or done(result,
 * BmobException), where one of the two is null. Login paths also write the reply and its
 * sessionToken to BmobPreferences, and BmobRequest reads that token back for push and
 * password-update calls.
 */
package cn.bmob.v3.api;

import android.content.Context;
import android.util.Log;

import cn.bmob.v3.datatype.BmobSmsState;
import cn.bmob.v3.datatype.BmobTableSchema;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.http.request.BmobRequest;
import cn.bmob.v3.listener.EmailVerifyListener;
import cn.bmob.v3.listener.GetAllTableSchemaListener;
import cn.bmob.v3.listener.GetTableSchemaListener;
import cn.bmob.v3.listener.LogInListener;
import cn.bmob.v3.listener.OtherLoginListener;
import cn.bmob.v3.listener.PushListener;
import cn.bmob.v3.listener.QuerySMSStateListener;
import cn.bmob.v3.listener.RequestSMSCodeListener;
import cn.bmob.v3.listener.ResetPasswordByCodeListener;
import cn.bmob.v3.listener.ResetPasswordByEmailListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.listener.VerifySMSCodeListener;
import cn.bmob.v3.listener.XListener;
import cn.bmob.v3.requestmanager.RequestManager;
import cn.bmob.v3.util.BmobPreferences;

import com.android.volley.Request.Method;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对外提供访问的类
 * 
 */
public final class BmobApi {
    
    /**
     * Static and shared by every instance: each method overwrites it with
     * RequestManager.getInstance(context) before sending, so it carries nothing between calls
     * beyond that reference.
     */
    private static RequestManager requestCommand;

    /**
     * 用第三方登录的形式来登录绑定用户
     */
    public void loginWithAuthData(final Context context, final JSONObject authData, final OtherLoginListener listener) {
        // Sends {"data":{"authData":...},"c":"_User"} under "params"; a JSONException is only
        // printed, so the request still goes out with whatever keys were added before it.
        JSONObject params = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("authData", authData);

            params.put("data", data);
            params.put("c", "_User");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("params", params);
        // The "api" prefix makes BmobRequest prepend the stored base URL to this relative path.
        BmobRequest requestApi = new BmobRequest(context, Method.POST, "api", "/8/login_or_signup", map);
        requestCommand = RequestManager.getInstance(context);// initThenSend,excute请求
        requestCommand.initThenSend(requestApi, new XListener() {
            @Override
            public void onSuccess(JsonElement response) {
                // Caches the whole reply as "user" and its sessionToken separately; a reply
                // without sessionToken makes get return null, so getAsString throws before the
                // listener is reached.
                new BmobPreferences(context).putValue("user", response.toString());
                new BmobPreferences(context).putValue("sessionToken",
                        response.getAsJsonObject().get("sessionToken").getAsString());
                // The listener gets back the authData the caller passed in, not the server reply.
                listener.onSuccess(authData);
            }

            @Override
            public void onFailure(int code, String msg) {
                listener.onFailure(code,msg);
            }
        });

    }

    /**
     * Asks for a verification email for mail on the _User class; only success or failure is
     * reported, and the reply body is ignored.
     */
    public void requestEmailVerify(final Context context, final String mail, final EmailVerifyListener listener) {
        JSONObject params = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("email", mail);
            params.put("data", data);
            params.put("c", "_User");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("params", params);
        BmobRequest requestApi = new BmobRequest(context,
                Method.POST, "api", "/8/email_verify", map);
        requestCommand = RequestManager.getInstance(context);// initThenSend,excute请求
        requestCommand.initThenSend(requestApi, new XListener() {
            @Override
            public void onSuccess(JsonElement response) {
                listener.onSuccess();
            }

            @Override
            public void onFailure(int code, String msg) {
                listener.onFailure(code,msg);
            }
        });
    }

    /**
     * 通过邮箱来重置用户密码
     */
    public void resetPasswordByEmail(final Context context, final String email, final ResetPasswordByEmailListener listener) {
        // Unlike requestEmailVerify, no "c" class name is set here; only the email goes under
        // data.
        JSONObject params = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("email", email);

            params.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("params", params);
        BmobRequest requestApi = new BmobRequest(context,
                Method.POST, "api", "/8/reset", map);
        requestCommand = RequestManager.getInstance(context);// initThenSend,excute请求
        requestCommand.initThenSend(requestApi, new XListener() {
            @Override
            public void onSuccess(JsonElement response) {
                listener.onSuccess();
            }

            @Override
            public void onFailure(int code, String msg) {
                listener.onFailure(code,msg);
            }
        });
    }

    /*
     * 获取与服务器的时间戳
     */
    public void requestTimestamp(final Context context, final XListener listener) {
        // Sends an empty params object, to which BmobRequest still adds appSign, client info and a
        // timestamp before signing.
        JSONObject params = new JSONObject();
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("params", params);
        BmobRequest requestApi = new BmobRequest(context,
                Method.POST, "api", "/8/timestamp", map);
        requestCommand = RequestManager.getInstance(context);
        requestCommand.initThenSend(requestApi, new XListener() {
            @Override
            public void onSuccess(JsonElement response) {
                // Forwards only the "S" member of the reply as a raw JsonElement; if the reply has
                // no "S", the listener receives null.
                listener.onSuccess(response.getAsJsonObject().get("S"));
            }

            @Override
            public void onFailure(int code, String msg) {
                listener.onFailure(code,msg);
            }
        });
    }

    /**
     * Push推送：给特定设备发送推送消息
     * 
     * @param message
     *            消息内容
     */
    public void push(final Context context, final String message, final JSONObject whereJO, final PushListener listener) {
        // Wraps the text as {"alert": message}, so the body becomes
        // {"data":{"data":{"alert":...},"where":...}}; a null whereJO leaves out the where key
        // entirely.
        JSONObject params = new JSONObject();
        try {
            JSONObject json = new JSONObject();
            json.put("alert", message);

            JSONObject data = new JSONObject();
            data.put("data", json);
            if (whereJO != null) {
                data.put("where", whereJO);
            }
            params.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("params", params);
        // Because the path is /8/push, BmobRequest adds the stored sessionToken to these params.
        BmobRequest requestApi = new BmobRequest(context,
                Method.POST, "api", "/8/push", map);
        requestCommand = RequestManager.getInstance(context);// initThenSend,excute请求
        requestCommand.initThenSend(requestApi, new XListener() {
            @Override
            public void onSuccess(JsonElement response) {
                // The listener is optional: success is silent when it is null, and a failure is
                // written to the error log instead.
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) {
                    listener.onFailure(code,msg);
                } else {
                    Log.e("BmobPush", "Push Message Error: " + msg);
                }
            }
        });
    }

    /**
     * Push推送：给特定设备发送推送消息
     */
    public void push(final Context context, final JSONObject dataJO, final JSONObject whereJO, final PushListener listener) {
        // Same flow as the text overload, but dataJO is sent as the payload unchanged, so keys
        // other than alert can be pushed.
        JSONObject params = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("data", dataJO);
            if (whereJO != null) {
                data.put("where", whereJO);
            }
            params.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("params", params);
        BmobRequest requestApi = new BmobRequest(context,
                Method.POST, "api", "/8/push", map);
        requestCommand = RequestManager.getInstance(context);
        requestCommand.initThenSend(requestApi, new XListener() {
            @Override
            public void onSuccess(JsonElement response) {
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) {
                    listener.onFailure(code,msg);
                } else {
                    Log.e("BmobPush", "Push Message Error: " + msg);
                }
            }
        });
    }

    /* 
     * 请求短信接口
     */
    public void requestSMS(final Context context, final String mobilePhoneNumber, final String content, final String sendTime, final RequestSMSCodeListener listener) {
        // The phone number, content and sendTime are put as given; a JSONException here is
        // swallowed without printing, unlike the email and push methods.
        JSONObject params = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("mobilePhoneNumber",
                mobilePhoneNumber);
            data.put("content", content);
            data.put("sendTime", sendTime);
            params.put("data", data);

        } catch (JSONException e) {
        }
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("params", params);
        BmobRequest requestApi = new BmobRequest(context,
                Method.POST, "api", "/8/request_sms", map);
        requestCommand = RequestManager.getInstance(context);// initThenSend,excute请求
        requestCommand.initThenSend(requestApi, new XListener() {
            @Override
            public void onSuccess(JsonElement response) {
                // The reply must carry a numeric smsId, which goes to done with a null error;
                // failures arrive as done(null, BmobException(code, msg)).
                Integer smsId = response.getAsJsonObject().get("smsId").getAsInt();
                listener.done(smsId,null);
            }

            @Override
            public void onFailure(int code, String msg) {
                listener.done(null,new BmobException(code, msg));
            }
        });
    }
    
    /**
     * 发送短信验证码
     */
    public void requestSMSCode(final Context context, final String mobilePhoneNumber, final String template, final RequestSMSCodeListener listener) {
        // Same request shape and reply handling as requestSMS, but it sends a template name
        // instead of content and sendTime, to /8/request_sms_code.
        JSONObject params = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("mobilePhoneNumber",
                mobilePhoneNumber);
            data.put("template", template);
            params.put("data", data);

        } catch (JSONException e) {
        }
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("params", params);
        BmobRequest requestApi = new BmobRequest(context,
                Method.POST, "api", "/8/request_sms_code", map);
        requestCommand = RequestManager.getInstance(context);// initThenSend,excute请求
        requestCommand.initThenSend(requestApi, new XListener() {
            @Override
            public void onSuccess(JsonElement response) {
                Integer smsId = response.getAsJsonObject().get("smsId").getAsInt();
                listener.done(smsId,null);
            }

            @Override
            public void onFailure(int code, String msg) {
                listener.done(null,new BmobException(code, msg));
            }
        });
    }

    /* 
     * 验证短信验证码是否正确
     */
    public void verifySMSCode(final Context context, final String mobilePhoneNumber, final String codeNumber, final VerifySMSCodeListener listener) {
        // Success is signalled as done(null) and failure as done(exception), so a null argument
        // means the server accepted the code.
        JSONObject params = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("mobilePhoneNumber",
                mobilePhoneNumber);
            data.put("smsCode", codeNumber);
            params.put("data", data);

        } catch (JSONException e) {
        }
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("params", params);
        BmobRequest requestApi = new BmobRequest(context, Method.POST, "api", "/8/verify_sms_code", map);
        requestCommand = RequestManager.getInstance(context);
        requestCommand.initThenSend(requestApi, new XListener() {
            @Override
            public void onSuccess(JsonElement response) {
                listener.done(null);
            }

            @Override
            public void onFailure(int code, String msg) {
                listener.done(new BmobException(code, msg));
            }
        });
    }
    
    /* 
     * 获得短信发送状态 
     */
    public void querySMSState(final Context context, final int smsId, final QuerySMSStateListener listener) {
        // smsId is the number handed back by requestSMS or requestSMSCode.
        JSONObject params = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("smsId", smsId);
            params.put("data", data);

        } catch (JSONException e) {
        }
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("params", params);
        BmobRequest requestApi = new BmobRequest(context,
                Method.POST, "api", "/8/query_sms", map);
        requestCommand = RequestManager.getInstance(context);// initThenSend,excute请求
        requestCommand.initThenSend(requestApi, new XListener() {
            @Override
            public void onSuccess(JsonElement response) {
                // Both states are read as strings and wrapped in BmobSmsState; if either member is
                // missing, get returns null and getAsString throws.
                JsonObject json = response.getAsJsonObject();
                String sms_state = json.get("sms_state").getAsString();
                String verify_state = json.get("verify_state").getAsString();
                listener.done(new BmobSmsState(sms_state, verify_state), null);
            }

            @Override
            public void onFailure(int code, String msg) {
                listener.done(null,new BmobException(code, msg));
            }
        });
    }

    /**
     * 通过短信重置用户
     */
    public void resetPasswordBySMSCode(final Context context, final String smsCode, final String password, final ResetPasswordByCodeListener listener) {
        // Only smsCode and the new password are sent, under class _User, with no phone number.
        JSONObject params = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("smsCode", smsCode);
            data.put("password", password);
            params.put("data", data);
            params.put("c", "_User");
        } catch (JSONException e) {
        }
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("params", params);
        BmobRequest requestApi = new BmobRequest(context,
                Method.POST, "api", "/8/phone_reset", map);
        requestCommand = RequestManager.getInstance(context);// initThenSend,excute请求
        requestCommand.initThenSend(requestApi, new XListener() {
            @Override
            public void onSuccess(JsonElement response) {
                listener.done(null);
            }

            @Override
            public void onFailure(int code, String msg) {
                listener.done(new BmobException(code, msg));
            }
        });
    }

    /*
     * 登录
     */
    public <T> void logIn(final Context context, final String name, final String password, final Class<T> clazz, final LogInListener<T> listener) {
        // Sends username and password for _User; on success it stores the reply the same way as
        // loginWithAuthData, then hands the caller a typed object.
        JSONObject params = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("username", name);
            data.put("password", password);
            params.put("data", data);
            params.put("c", "_User");
        } catch (JSONException e) {
        }
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("params", params);
        BmobRequest requestApi = new BmobRequest(context,
                Method.POST, "api", "/8/login", map);
        requestCommand = RequestManager.getInstance(context);// initThenSend,excute请求
        requestCommand.initThenSend(requestApi, new XListener() {
            @Override
            public void onSuccess(JsonElement response) {
                new BmobPreferences(context).putValue("user", response.toString());
                new BmobPreferences(context).putValue("sessionToken",
                    response.getAsJsonObject().get("sessionToken").getAsString());
                // Gson fills clazz fields by matching reply member names; members with no matching
                // field are skipped, and unmatched fields keep their defaults.
                Gson parser = new GsonBuilder().create();
                T user = parser.fromJson(response, clazz);
                listener.done(user,null);
            }

            @Override
            public void onFailure(int code, String msg) {
                listener.done(null,new BmobException(code, msg));
            }
        });
    }

    /**
     * action is the whole relative endpoint path, so the caller chooses which operation receives
     * the phone number and code; storage and conversion match logIn.
     */
    public <T> void logInBySMSCode(final Context context, final String action, final String phoneNumber, final String smsCode, final Class<T> clazz,
            final LogInListener<T> listener) {
        JSONObject params = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("mobilePhoneNumber", phoneNumber);
            data.put("smsCode", smsCode);
            params.put("data", data);
            params.put("c", "_User");
        } catch (JSONException e) {
        }
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("params", params);
        BmobRequest requestApi = new BmobRequest(context,
            Method.POST, "api", action, map);
        requestCommand = RequestManager.getInstance(context);// initThenSend,excute请求
        requestCommand.initThenSend(requestApi, new XListener() {
            @Override
            public void onSuccess(JsonElement response) {
                new BmobPreferences(context).putValue("user", response.toString());
                new BmobPreferences(context).putValue("sessionToken",
                    response.getAsJsonObject().get("sessionToken").getAsString());

                Gson parser = new GsonBuilder().create();
                T user = parser.fromJson(response, clazz);
                listener.done(user,null);
            }

            @Override
            public void onFailure(int code, String msg) {
                listener.done(null,new BmobException(code, msg));
            }
        });
    }

    /**
     * Sends an empty class name in c, unlike getTableSchema, and expects a reply that wraps the
     * schemas in a results array.
     */
    public void getAllTableSchemas(final Context context, final GetAllTableSchemaListener listener) {
        JSONObject params = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            params.put("data", data);
            params.put("c", "");
        } catch (JSONException e) {
        }
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("params", params);
        BmobRequest requestApi = new BmobRequest(context,
                Method.POST, "api", "/8/schemas", map);
        requestCommand = RequestManager.getInstance(context);// initThenSend,excute请求
        requestCommand.initThenSend(requestApi, new XListener() {
            @Override
            public void onSuccess(JsonElement response) {
                try {
                    JsonArray results = response.getAsJsonObject()
                            .getAsJsonArray("results");
                    // The Gson array is reserialized and parsed again with org.json, so each entry
                    // can be read with getString and getJSONObject and handed to parseFields.
                    JSONArray resultsArray = new JSONArray(results.toString());
                    List<BmobTableSchema> list = new ArrayList<BmobTableSchema>();
                    String name;
                    JSONObject fields;
                    // An empty results array still yields an empty list, passed as done(list,
                    // null), never null.
                    if (resultsArray.length() > 0) {
                        for (int i = 0; i < resultsArray.length(); i++) {
                            JSONObject json = resultsArray.getJSONObject(i);
                            name = json.getString("className");
                            fields = json.getJSONObject("fields");
                            list.add(new BmobTableSchema(name, parseFields(fields)));
                        }
                    }
                    listener.done(list,null);
                } catch (Exception e) {
                    // Any parse problem, such as an entry without className or fields, is reported
                    // with the fixed code 9015 and the exception message instead of a server code.
                    listener.done(null,new BmobException(9015, e.getLocalizedMessage()));
                }

            }

            @Override
            public void onFailure(int code, String msg) {
                listener.done(null,new BmobException(code, msg));
            }
        });
    }

    /**
     * Turns {"age":{"type":"Number"}} into age -> {type -> "Number"}, copying each attribute value
     * as org.json returns it. A field whose value is not an object makes getJSONObject throw; the
     * catch then returns the map built so far, so the remaining fields are dropped without any
     * error.
     */
    private static Map<String, Map<String, Object>> parseFields(JSONObject fields) {
        Map<String, Map<String, Object>> map = new HashMap<String, Map<String, Object>>();
        try {
            Iterator<String> keys = fields.keys();// 元数据里的字段名
            while (keys.hasNext()) {
                String fname = keys.next();// 元数据里的字段名
                JSONObject fValue = fields.getJSONObject(fname);
                Map<String, Object> maps = new HashMap<String, Object>();
                if (fValue != null) {
                    Iterator<String> iter = fValue.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        maps.put(key, fValue.get(key));
                    }
                    map.put(fname, maps);
                }
            }
        } catch (Exception e) {
        }
        return map;
    }

    /**
     * Puts the class name in c with an empty data object; the reply is read directly as one schema
     * with className and fields, with no results array.
     */
    public void getTableSchema(final Context context, final String className, final GetTableSchemaListener listener) {
        JSONObject params = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            params.put("data", data);
            params.put("c", className);
        } catch (JSONException e) {
        }
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("params", params);
        BmobRequest requestApi = new BmobRequest(context,
                Method.POST, "api", "/8/schemas", map);
        requestCommand = RequestManager.getInstance(context);// initThenSend,excute请求
        requestCommand.initThenSend(requestApi, new XListener() {
            @Override
            public void onSuccess(JsonElement response) {
                // Like the list case, the reply is reparsed with org.json, and any missing key is
                // reported as code 9015.
                try {
                    JsonObject schema = response.getAsJsonObject();
                    JSONObject json = new JSONObject(schema.toString());
                    String name = json.getString("className");
                    JSONObject fields = json.getJSONObject("fields");
                    listener.done(new BmobTableSchema(name, parseFields(fields)),null);
                } catch (Exception e) {
                    listener.done(null,new BmobException(9015, e.getLocalizedMessage()));
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                listener.done(null,new BmobException(code, msg));
            }
        });
    }

    /**
     * updatePassword:修改用户密码. <br/>
     */
    public void updatePassword(final Context context, final String objectId, final String oldPassword, final String newPassword, final UpdateListener listener) {
        // objectId sits beside data at the params level, not inside it. The path ends with
        // /8/update_user_password, so BmobRequest attaches the stored sessionToken.
        JSONObject params = new JSONObject();
        try {
            JSONObject data = new JSONObject();

            data.put("oldPassword", oldPassword);
            data.put("newPassword", newPassword);
            params.put("data", data);
            params.put("objectId", objectId);
            params.put("c", "_User");
        } catch (JSONException e) {
        }
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("params", params);
        BmobRequest requestApi = new BmobRequest(context,
                Method.POST, "api", "/8/update_user_password", map);
        requestCommand = RequestManager.getInstance(context);// initThenSend,excute请求
        requestCommand.initThenSend(requestApi, new XListener() {
            @Override
            public void onSuccess(JsonElement response) {
                listener.onSuccess();
            }

            @Override
            public void onFailure(int code, String msg) {
                listener.onFailure(code,msg);
            }
        });
    }

}
