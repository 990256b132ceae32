/*
 * Wraps a Weibo OAuth2 access token and calls the Weibo REST API v2 to list friends, check and
 * create follow relations, read statuses, comments and user profiles, and comment on or repost
 * statuses. The constructor registers the SDK and loads the stored token; reloadToken and logOut
 * replace or clear it. Each request method builds an AsyncTask that adds the token to a query
 * string or form, runs on TCApplication's shared executor, and turns the JSON reply into
 * TCWeiboUser or TCWeibo objects through the static helpers getTCUser and getTcWeibo. The result
 * goes to a TCStatusListener as (success flag, data) from onPostExecute. mAccessToken must be
 * non-null whenever a request method runs, and the cached userScreenName is shared by
 * getLoginUser, reloadToken and logOut.
 */
package com.tc.sns;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.net.TCNetUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds one session. Request methods read the current mAccessToken when their
 * background work starts, not when they are called.
 */
public final class TCSinaWeibo {
    /**
     * The target account for hasFollowTC and followTC. Both pass it straight to isAfollowB and
     * follow.
     */
    private static final String TC_UID = "1734891192";
    private static final String REDIRECT_URI = "http://www.sample-app.example";
    /**
     * A comma-separated list of permission scopes requested at authorization through the AuthInfo
     * built in the constructor.
     */
    private static final String SCOPE = "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write";

    private static final String GET_FRIENDS_URL = "https://api.weibo.com/2/friendships/friends.json";
    private static final String A_B_RELATION_URL = "https://api.weibo.com/2/friendships/show.json";//查看两个用户之间的关注关系(id,id)
    private static final String SEND_WEIBO_URL = "https://api.weibo.com/2/statuses/update.json";//用户发布 微博
    private static final String SEND_WEIBO_WITH_PIC_URL = "https://upload.api.weibo.com/2/statuses/upload.json";//用户发布 带图片 微博
    private static final String REPOST_RUL = "https://api.weibo.com/2/statuses/repost.json";//转发 微博
    private static final String GET_WEIBO_BY_ID_URL = "https://api.weibo.com/2/statuses/show.json";//获取 微博
    private static final String GET_WEIBOS_BY_IDS_URL = "https://api.weibo.com/2/statuses/show_batch.json";//批量获取 微博
    private static final String GET_COMMENTS_BY_ID_URL = "https://api.weibo.com/2/comments/show.json";//获取 微博评论
    private static final String FOLLOW_URL = "https://api.weibo.com/2/friendships/create.json";//关注某用户
    private static final String COMMENT_URL = "https://api.weibo.com/2/comments/create.json";//评论
    private static final String USER_INFO_RUL = "https://api.weibo.com/2/users/show.json";//获取用户信息
    private static final String USER_TIMELINE_RUL = "https://api.weibo.com/2/statuses/user_timeline.json";//获取用户timeline信息

    /**
     * The SharedPreferences file name and key under which getLoginUser stores the fetched screen
     * name.
     */
    private static final String WEIBO_INFO = "SINA_WEIBO_INFO";
    private static final String USER_SCREEN_NAME = "USER_SCREEN_NAME";

    /**
     * This is null after logOut. Every request method calls getToken() or getUid() on it without a
     * check, so a request made while it is null throws inside the task or the caller.
     */
    private Oauth2AccessToken mAccessToken;
    /**
     * Caches the screen name fetched by getLoginUser. A null value means "not fetched yet", and
     * both reloadToken and logOut reset it to null.
     */
    private String userScreenName;

    /**
     * The AuthInfo is built from appKey, the REDIRECT_URI constant and SCOPE. After the SDK is
     * installed, the token saved by an earlier authorization is read back from storage.
     */
    public TCSinaWeibo(Context context, String appKey, String redirectURI) {
        WbSdk.install(context, new AuthInfo(context, appKey, REDIRECT_URI, SCOPE));

        // The stored token may have expired or may never have been set. Callers should check
        // isAuthorised before making requests.
        mAccessToken = AccessTokenKeeper.readAccessToken(context);
        boolean isSessionValid = mAccessToken.isSessionValid();
    }

    /**
     * Call this after a new authorization has been saved. Clearing userScreenName makes the next
     * getLoginUser fetch the name for the account that may now be logged in.
     */
    public void reloadToken(Context context) {
        mAccessToken = AccessTokenKeeper.readAccessToken(context);
        userScreenName = null;

    }

    /**
     * Returns true only when a token is loaded and its session is still valid. After logOut it
     * returns false.
     */
    public boolean isAuthorised() {
        if (mAccessToken != null && mAccessToken.isSessionValid()) {
            return true;
        }
        return false;
    }

    public void logOut(Context mContext) {
        // Clears the stored token as well as the in-memory one. userScreenName is reset too.
        AccessTokenKeeper.clear(mContext);
        mAccessToken = null;
        userScreenName = null;
    }

    /**
     * Treats a null or empty body as a failure, and also any body that contains the substrings
     * "error_code" and "error". For example, {"error":"x","error_code":21327} counts as an error.
     * The test is a plain substring match on the raw text, not a JSON parse.
     */
    private boolean isError(String json_string) {
        if (TextUtils.isEmpty(json_string) || (json_string.contains("error_code") && json_string.contains("error"))) {
            return true;
        }
        return false;
    }

    /**
     * Every one of the twelve fields is read with getString or getInt, so a missing field throws a
     * JSONException. That exception is caught here and null is returned, and callers treat null as
     * a parse failure. getFriends adds the result without checking it, so its list can hold null
     * entries.
     */
    public static TCWeiboUser getTCUser(JSONObject jUser) {
        TCWeiboUser mUser = null;
        try {
            mUser = new TCWeiboUser("SINA", jUser.getString("id"), jUser.getString("screen_name"), jUser.getString("gender"), jUser.getString("name"), jUser.getString("url"), jUser.getString("profile_image_url"), jUser.getString("location"), jUser.getString("description"), jUser.getInt("followers_count"), jUser.getInt("friends_count"), jUser.getInt("statuses_count"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mUser;
    }

    /**
     * The user, id, created_at, text and source fields are required; if any is missing, the whole
     * status becomes null. The picture URLs fall back to "" and the counts fall back to 0 through
     * optString and optInt. A null user from getTCUser also gives null.
     */
    public static TCWeibo getTcWeibo(JSONObject jWeibo) {
        TCWeibo tcWeibo = null;
        try {
            TCWeiboUser tcUser = getTCUser(jWeibo.getJSONObject("user"));
            if (tcUser == null) {
                return null;
            }
            tcWeibo = new TCWeibo();
            tcWeibo.id = jWeibo.getString("id");
            tcWeibo.created_at = jWeibo.getString("created_at");
            tcWeibo.text = jWeibo.getString("text");
            tcWeibo.source = jWeibo.getString("source");
            tcWeibo.user = tcUser;
            tcWeibo.thumbnail_pic = jWeibo.optString("thumbnail_pic");
            tcWeibo.bmiddle_pic = jWeibo.optString("bmiddle_pic");
            tcWeibo.original_pic = jWeibo.optString("original_pic");
            tcWeibo.reposts_count = jWeibo.optInt("reposts_count");
            tcWeibo.comments_count = jWeibo.optInt("comments_count");
            tcWeibo.attitudes_count = jWeibo.optInt("attitudes_count");

            // geo may be absent or JSON null, and optJSONObject returns null in both cases, so the
            // status then keeps no Geo.
            JSONObject jGeo = jWeibo.optJSONObject("geo");
            if (jGeo != null) {
                try {
                    // Geo is an inner class, so it needs an enclosing TCWeibo instance. If any of
                    // the five named fields is missing, the catch below tries the coordinates
                    // array instead.
                    tcWeibo.geo = tcWeibo.new Geo(jGeo.getDouble("longitude"), jGeo.getDouble("latitude"), jGeo.getString("city_name"), jGeo.getString("province_name"), jGeo.getString("address"));
                } catch (JSONException e) {
                    // 仅有坐标数组时：[纬度, 经度]
                    JSONArray coordinates = jGeo.getJSONArray("coordinates");
                    // Index 1 goes into the first (longitude) slot and index 0 into the latitude
                    // slot. For example, [39.9, 116.4] gives Geo(116.4, 39.9, null, null, null).
                    // If coordinates is also missing, the exception escapes to the outer catch and
                    // the status is returned as null.
                    tcWeibo.geo = tcWeibo.new Geo(coordinates.getDouble(1), coordinates.getDouble(0), null, null, null);
                    System.out.println("日！！");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return tcWeibo;
    }


    /**
     * 获取当前用户的关注列表
     *
     * @param count       需要获取的数量
     * @param cursor      返回结果的游标，即上一次的 next_cursor
     * @param trim_status 用户返回结果中的每条status是否返回精简格式。1：返回精简格式 0：返回完整格式
     * @param statusResp  结果回调
     */
    public void getFriends(final int count, final int cursor, final int trim_status, final TCStatusListener statusResp) {
        // friends stays null on every failure path: a non-200 status, an error body, or an IO or
        // JSON exception. The listener then receives (false, null).
        AsyncTask<Void, Void, Void> getUser = new AsyncTask<Void, Void, Void>() {
            TCWeiboFriends friends = null;

            @Override
            protected Void doInBackground(Void... voids) {
                List<NameValuePair> queryString = new ArrayList<NameValuePair>();
                queryString.add(new BasicNameValuePair("access_token", mAccessToken.getToken()));
                queryString.add(new BasicNameValuePair("uid", mAccessToken.getUid()));
                // The numbers are turned into strings by concatenation, and all of them are sent
                // even when zero.
                queryString.add(new BasicNameValuePair("count", count + ""));
                queryString.add(new BasicNameValuePair("cursor", cursor + ""));
                queryString.add(new BasicNameValuePair("trim_status", trim_status + ""));

                // The pairs are URL-encoded as UTF-8 and appended after "?" to form a plain GET
                // URL.
                HttpGet get = new HttpGet(GET_FRIENDS_URL + "?" + URLEncodedUtils.format(queryString, "UTF-8"));
                HttpClient httpClient = TCNetUtil.getHttpClient(true);
                try {
                    HttpResponse resp = httpClient.execute(get);
                    // Only an HTTP 200 reply is read. Any other status leaves friends null without
                    // reading the body.
                    if (resp.getStatusLine().getStatusCode() == 200) {
                        HttpEntity entity = resp.getEntity();

                        String json_string = EntityUtils.toString(entity);
                        if (!isError(json_string)) {
                            ArrayList<TCWeiboUser> mUsers = new ArrayList<>();
                            JSONObject jUsers = new JSONObject(json_string);
                            JSONArray jUserArray = jUsers.getJSONArray("users");
                            for (int i = 0; i < jUserArray.length(); i++) {
                                mUsers.add(getTCUser(jUserArray.getJSONObject(i)));
                            }

                            // The requested cursor and the reply's next_cursor are stored together
                            // with the users. getAllFriends uses arg1 of this object as the cursor
                            // for the next page.
                            friends = new TCWeiboFriends(cursor, jUsers.getInt("next_cursor"), mUsers);
                        }
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (statusResp != null) {
                    // This runs on the main thread after doInBackground, so the listener can touch
                    // the UI. Success is simply whether friends was built.
                    statusResp.onTCStatus(friends != null, friends);
                }
            }
        };
        // Uses the app's shared executor instead of AsyncTask's default serial one, so this
        // request can run alongside other tasks.
        getUser.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches pages of 200 in compact form, starting at cursor 0, and adds each page to one list.
     * Each page's callback requests the next page until arg1 is 0. If a page fails, the listener
     * gets false together with the users gathered so far. For example, if page three fails after
     * two full pages, it gets (false, 400 users).
     */
    public void getAllFriends(final TCStatusListener tcStatusListener) {
        final ArrayList<TCWeiboUser> users = new ArrayList<>();
        getFriends(200, 0, 1, new TCStatusListener() {
            @Override
            public void onTCStatus(boolean b, Object data) {
                TCWeiboFriends friends = (TCWeiboFriends) data;
                if (friends == null) {
                    // users holds only the pages that succeeded before this failure, and it may be
                    // empty.
                    tcStatusListener.onTCStatus(false, users);
                } else {
                    users.addAll(friends.users);
                    if (friends.arg1 == 0) {
                        tcStatusListener.onTCStatus(true, users);
                    } else {
                        // this is the same anonymous listener, so every page goes through this
                        // callback and adds to the same users list.
                        getFriends(200, friends.arg1, 1, this);
                    }
                }
            }
        });
    }

    /**
     * 查询源用户aUid与目标用户bUid之间的关注关系，
     * 结果为 {源用户是否被目标用户关注, 源用户是否关注目标用户}
     */
    public void isAfollowB(final String aUid, final String bUid, final TCStatusListener statusResp) {
        // relations[0] is the source object's followed_by flag and relations[1] is its following
        // flag. The array stays null on any failure.
        AsyncTask<Void, Void, Void> getUser = new AsyncTask<Void, Void, Void>() {
            boolean[] relations = null;

            @Override
            protected Void doInBackground(Void... voids) {
                List<NameValuePair> queryString = new ArrayList<NameValuePair>();
                queryString.add(new BasicNameValuePair("access_token", mAccessToken.getToken()));
                queryString.add(new BasicNameValuePair("source_id", aUid));
                queryString.add(new BasicNameValuePair("target_id", bUid));

                HttpGet get = new HttpGet(A_B_RELATION_URL + "?" + URLEncodedUtils.format(queryString, "UTF-8"));
                HttpClient httpClient = TCNetUtil.getHttpClient(true);
                try {
                    HttpResponse resp = httpClient.execute(get);
                    if (resp.getStatusLine().getStatusCode() == 200) {
                        HttpEntity entity = resp.getEntity();

                        String json_string = EntityUtils.toString(entity);
                        if (!isError(json_string)) {
                            JSONObject relationship = new JSONObject(json_string);
                            JSONObject source = relationship.getJSONObject("source");
                            // org.json's getString turns a JSON boolean into "true" or "false", so
                            // comparing with the string works. Any other value counts as false.
                            relations = new boolean[]{"true".equals(source.getString("followed_by")), "true".equals(source.getString("following"))};
                        }
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (statusResp != null) {
                    statusResp.onTCStatus(relations != null, relations);
                }
            }
        };
        getUser.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
    }

    /**
     * 关注指定uid的用户
     */
    public void follow(final String uid, final TCStatusListener statusResp) {
        // Sends the token and target uid as a UTF-8 form POST. It succeeds only on HTTP 200 with a
        // body that isError accepts, and the listener always gets null as data.
        AsyncTask<Void, Void, Void> follow = new AsyncTask<Void, Void, Void>() {
            boolean isSucceed = false;

            @Override
            protected Void doInBackground(Void... voids) {
                HttpPost post = new HttpPost(FOLLOW_URL);
                List<NameValuePair> data = new ArrayList<NameValuePair>();
                data.add(new BasicNameValuePair("access_token", mAccessToken.getToken()));
                data.add(new BasicNameValuePair("uid", uid));

                try {
                    // Building the form entity can throw UnsupportedEncodingException, which is
                    // why that catch appears below.
                    post.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));

                    HttpClient httpClient = TCNetUtil.getHttpClient(true);

                    HttpResponse resp = httpClient.execute(post);
                    if (resp.getStatusLine().getStatusCode() == 200) {
                        HttpEntity entity = resp.getEntity();

                        String response = EntityUtils.toString(entity);
                        if (!isError(response)) {
                            isSucceed = true;
                        }

                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (statusResp != null) statusResp.onTCStatus(isSucceed, null);
            }
        };
        follow.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
    }

    /**
     * 本用户是否关注 TC 官方账号
     */
    public void hasFollowTC(final TCStatusListener updateListener) {
        // Checks whether the current user (source) follows TC_UID (target) and reads relations[1].
        // When the lookup fails, hasFollow stays false and the flag passed on is false, so the
        // caller can tell "not following" apart from "could not check".
        isAfollowB(mAccessToken.getUid(), TC_UID, new TCStatusListener() {
            @Override
            public void onTCStatus(boolean b, Object obj) {
                boolean hasFollow = false;
                if (b) {
                    hasFollow = ((boolean[]) obj)[1];
                }
                if (updateListener != null) updateListener.onTCStatus(b, hasFollow);
            }
        });
    }

    /**
     * 本用户关注 TC 官方账号
     */
    public void followTC(TCStatusListener statusResp) {
        // Same request and callback as follow, with TC_UID as the target.
        follow(TC_UID, statusResp);
    }

    /**
     * 根据微博ID获取单条微博内容
     */
    public void getWeiboById(final String id, final TCStatusListener statusResp) {
        // The request and the reading of the reply happen inside TCNetUtil.httpGet2String. Only
        // the returned string is checked here, using isError. Success means getTcWeibo produced a
        // status.
        AsyncTask<Void, Void, Void> newApi = new AsyncTask<Void, Void, Void>() {
            boolean isSucceed = false;

            TCWeibo tcWeibo = null;

            @Override
            protected Void doInBackground(Void... voids) {
                List<NameValuePair> queryString = new ArrayList<NameValuePair>();
                queryString.add(new BasicNameValuePair("access_token", mAccessToken.getToken()));
                queryString.add(new BasicNameValuePair("id", id));

                // The null and false arguments go to TCNetUtil as given; what they control is not
                // visible here.
                String json_string = TCNetUtil.httpGet2String(GET_WEIBO_BY_ID_URL + "?" + URLEncodedUtils.format(queryString, "UTF-8"), null, false);
                if (!isError(json_string)) {
                    try {
                        tcWeibo = getTcWeibo(new JSONObject(json_string));
                        if (tcWeibo != null) {
                            isSucceed = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (statusResp != null) statusResp.onTCStatus(isSucceed, tcWeibo);
            }
        };
        newApi.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs the synchronous overload below on a background thread and reports whether it returned a
     * list.
     */
    public void getWeibosByIds(final ArrayList<String> ids, final TCStatusListener statusResp) {
        AsyncTask<Void, Void, Void> newApi = new AsyncTask<Void, Void, Void>() {
            boolean isSucceed = false;

            ArrayList<TCWeibo> tcWeibos = null;

            @Override
            protected Void doInBackground(Void... voids) {
                tcWeibos = getWeibosByIds(ids);
                if (tcWeibos != null) {
                    isSucceed = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (statusResp != null) statusResp.onTCStatus(isSucceed, tcWeibos);
            }
        };
        newApi.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
    }

    /**
     * Does its network call on the calling thread, so it is meant to run off the main thread, as
     * the asynchronous overload does. It returns null when the reply fails isError or cannot be
     * parsed.
     */
    public ArrayList<TCWeibo> getWeibosByIds(ArrayList<String> ids) {
        List<NameValuePair> queryString = new ArrayList<NameValuePair>();
        queryString.add(new BasicNameValuePair("access_token", mAccessToken.getToken()));
        StringBuilder sb = new StringBuilder();
        // Builds a comma-separated id list. ["1","2","3"] first becomes "1,2,3," and then has its
        // trailing comma removed. An empty list sends an empty ids value.
        for (String id : ids) {
            sb.append(id + ",");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        queryString.add(new BasicNameValuePair("ids", sb.toString()));

        String json_string = TCNetUtil.httpGet2String(GET_WEIBOS_BY_IDS_URL + "?" + URLEncodedUtils.format(queryString, "UTF-8"), null, false);
        ArrayList<TCWeibo> tcWeibos = null;
        if (!isError(json_string)) {
            try {
                // Statuses that getTcWeibo cannot parse are dropped here, so tWeibos can be
                // shorter than the reply.
                JSONArray jWeibos = new JSONObject(json_string).getJSONArray("statuses");
                ArrayList<TCWeibo> tWeibos = new ArrayList<>();
                for (int i = 0; i < jWeibos.length(); i++) {
                    TCWeibo tcWeibo = getTcWeibo(jWeibos.getJSONObject(i));
                    if (tcWeibo != null) {
                        tWeibos.add(tcWeibo);
                    }
                }

                // 按请求的ID顺序排列结果
                tcWeibos = new ArrayList<>();
                // Rebuilds the result in the order of the requested ids. For example, asking for
                // [b, a] when the reply is [a, b] gives [b, a]. An id with no parsed status is
                // skipped, and a repeated id adds the same object twice. Each lookup scans every
                // parsed status.
                for (String str_id : ids) {
                    for (TCWeibo tcWeibo : tWeibos) {
                        if (tcWeibo.id.equals(str_id)) {
                            tcWeibos.add(tcWeibo);
                            break;
                        }
                    }
                }
                // Empties the temporary list. tcWeibos keeps its own references to the same
                // objects.
                tWeibos.clear();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tcWeibos;
    }

    /**
     * 根据微博ID获取评论内容
     *
     * @param id         微博ID
     * @param since_id   若指定此参数，则返回ID比since_id大的评论（即比since_id时间晚的评论）。
     * @param max_id     若指定此参数，则返回ID小于或等于max_id的评论。
     * @param count      单页返回的记录条数。
     * @param page       返回结果的页码。
     * @param statusResp 结果回调
     */
    public void getCommentsById(final String id, final String since_id, final String max_id, final int count, final int page, final TCStatusListener statusResp) {
        // Each comment is parsed with getTcWeibo, so comments come back as TCWeibo objects, and
        // any entry missing a required field is dropped.
        AsyncTask<Void, Void, Void> newApi = new AsyncTask<Void, Void, Void>() {
            boolean isSucceed = false;

            ArrayList<TCWeibo> tcWeibos = null;

            @Override
            protected Void doInBackground(Void... voids) {
                List<NameValuePair> queryString = new ArrayList<NameValuePair>();
                queryString.add(new BasicNameValuePair("access_token", mAccessToken.getToken()));
                queryString.add(new BasicNameValuePair("id", id));
                // Optional filters are sent only when set: since_id and max_id when non-empty,
                // count and page when positive. Otherwise the server defaults apply.
                if (!TextUtils.isEmpty(since_id)) queryString.add(new BasicNameValuePair("since_id", since_id));
                if (!TextUtils.isEmpty(max_id)) queryString.add(new BasicNameValuePair("max_id", max_id));
                if (count > 0) queryString.add(new BasicNameValuePair("count", String.valueOf(count)));
                if (page > 0) queryString.add(new BasicNameValuePair("page", String.valueOf(page)));

                String json_string = TCNetUtil.httpGet2String(GET_COMMENTS_BY_ID_URL + "?" + URLEncodedUtils.format(queryString, "UTF-8"), null, false);
                if (!isError(json_string)) {
                    try {
                        JSONArray jComments = new JSONObject(json_string).getJSONArray("comments");
                        tcWeibos = new ArrayList<>();
                        for (int i = 0; i < jComments.length(); i++) {
                            TCWeibo tcWeibo = getTcWeibo(jComments.getJSONObject(i));
                            if (tcWeibo != null) {
                                tcWeibos.add(tcWeibo);
                            }
                        }

                        // tcWeibos was just given a value, so reaching this line means success,
                        // even when there are zero comments.
                        if (tcWeibos != null) {
                            isSucceed = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (statusResp != null) statusResp.onTCStatus(isSucceed, tcWeibos);
            }
        };
        newApi.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
    }

    /**
     * 评论某条微博
     */
    public void commentWeibo(final String comment, final String id, final TCStatusListener statusResp) {
        // Posts the token, text and status id as a parameter map through TCNetUtil. Success is
        // decided only by isError on the returned body, and the listener always gets null as data.
        AsyncTask<Void, Void, Void> newApi = new AsyncTask<Void, Void, Void>() {
            boolean isSucceed = false;

            @Override
            protected Void doInBackground(Void... voids) {
                Map<String, Object> postParams = new HashMap<String, Object>();
                postParams.put("access_token", mAccessToken.getToken());
                postParams.put("comment", comment);
                postParams.put("id", id);

                String json_string = TCNetUtil.httpPost2String(COMMENT_URL, postParams, false);
                if (!isError(json_string)) {
                    isSucceed = true;

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (statusResp != null) statusResp.onTCStatus(isSucceed, null);
            }
        };
        newApi.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
    }

    /**
     * 根据微博用户ID获取详细用户信息
     */
    public void getUserInfo(final String uid, final TCStatusListener statusResp) {
        // The whole reply must be a user object with every field that getTCUser requires. If any
        // is missing, the listener gets (false, null).
        AsyncTask<Void, Void, Void> iuser = new AsyncTask<Void, Void, Void>() {
            boolean isSucceed = false;
            TCWeiboUser tcUser = null;

            @Override
            protected Void doInBackground(Void... voids) {
                List<NameValuePair> queryString = new ArrayList<NameValuePair>();
                queryString.add(new BasicNameValuePair("access_token", mAccessToken.getToken()));
                queryString.add(new BasicNameValuePair("uid", uid));

                String json_string = TCNetUtil.httpGet2String(USER_INFO_RUL + "?" + URLEncodedUtils.format(queryString, "UTF-8"), null, false);
                if (!isError(json_string)) {
                    try {
                        JSONObject jweb = new JSONObject(json_string);
                        tcUser = getTCUser(jweb);
                        if (tcUser != null) {
                            isSucceed = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (statusResp != null) statusResp.onTCStatus(isSucceed, tcUser);
            }
        };
        iuser.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
    }

    /**
     * max_id is sent only when it is non-empty and not "0", so either value means "newest first".
     * count is always sent, even when it is zero.
     */
    public void getUserWeibos(final String uid,final String max_id, final int count, final TCStatusListener statusResp) {
        AsyncTask<Void, Void, Void> iuser = new AsyncTask<Void, Void, Void>() {
            boolean isSucceed = false;
            ArrayList<TCWeibo> tcWeibos = null;

            @Override
            protected Void doInBackground(Void... voids) {
                List<NameValuePair> queryString = new ArrayList<NameValuePair>();
                queryString.add(new BasicNameValuePair("access_token", mAccessToken.getToken()));
                queryString.add(new BasicNameValuePair("uid", uid));
                if(!TextUtils.isEmpty(max_id)  && !"0".equals(max_id) ){
                    queryString.add(new BasicNameValuePair("max_id", max_id));
                }
                queryString.add(new BasicNameValuePair("count", count+""));


                String json_string = TCNetUtil.httpGet2String(USER_TIMELINE_RUL + "?" + URLEncodedUtils.format(queryString, "UTF-8"), null, false);
                if (!isError(json_string)) {
                    try {
                        JSONArray jTimelines = new JSONObject(json_string).getJSONArray("statuses");
                        tcWeibos = new ArrayList<>();
                        for (int i = 0; i < jTimelines.length(); i++) {
                            // 指定max_id时第一条即为max_id本身，跳过
                            if(i==0&& !TextUtils.isEmpty(max_id) && !"0".equals(max_id)){
                                continue;
                            }
                            TCWeibo tcWeibo = getTcWeibo(jTimelines.getJSONObject(i));
                            if (tcWeibo != null) {
                                tcWeibos.add(tcWeibo);
                            }
                        }

                        // As in getCommentsById, the list is always non-null here, so any reply
                        // that parses succeeds, even when it is empty.
                        if (tcWeibos != null) {
                            isSucceed = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (statusResp != null) statusResp.onTCStatus(isSucceed, tcWeibos);
            }
        };
        iuser.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
    }

    public void getLoginUser(final Context context, final TCStatusListener statusResp) {
        // Cached until logOut or reloadToken. Once set it is returned without a request.
        if (userScreenName != null) {
            if (statusResp != null) statusResp.onTCStatus(true, userScreenName);//防止重复请求
            return;
        }

        // Asks for the logged-in user's own profile through getUserInfo, so a cache miss is
        // answered later on the main thread. A cache hit is answered before this method returns.
        getUserInfo(mAccessToken.getUid(), new TCStatusListener() {
            @Override
            public void onTCStatus(boolean b, Object object) {
                if (b && object != null) {
                    TCWeiboUser tcUser = (TCWeiboUser) object;
                    // Filling the cache here means later calls skip the network until reloadToken
                    // or logOut clears it.
                    userScreenName = tcUser.screen_name;

                    SharedPreferences mShared = context.getSharedPreferences(WEIBO_INFO, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = mShared.edit();
                    editor.putString(USER_SCREEN_NAME, userScreenName);
                    // commit() writes synchronously on the main thread inside this callback.
                    // Nothing in this class reads the stored value back.
                    editor.commit();
                    if (statusResp != null) statusResp.onTCStatus(true, userScreenName);
                } else {
                    if (statusResp != null) statusResp.onTCStatus(false, null);
                }
            }
        });
    }


    /**
     * 转发微博
     */
    public void repostWeibo(final String weibo_id, final String status, final int is_comment, final TCStatusListener statusResp) {
        // Posts the token, the user's uid, the status id and is_comment as a string. status is
        // added only when it is non-empty. Success is decided only by isError on the body, and the
        // listener always gets null as data.
        AsyncTask<Void, Void, Void> repostWeibo = new AsyncTask<Void, Void, Void>() {
            boolean isSucceed = false;

            @Override
            protected Void doInBackground(Void... voids) {
                Map<String, Object> postParams = new HashMap<String, Object>();
                postParams.put("access_token", mAccessToken.getToken());
                postParams.put("uid", mAccessToken.getUid());
                postParams.put("id", weibo_id);
                if (!TextUtils.isEmpty(status)) postParams.put("status", status);
                postParams.put("is_comment", is_comment + "");

                String json_string = TCNetUtil.httpPost2String(REPOST_RUL, postParams, false);
                // A null or empty reply from TCNetUtil also counts as failure, because isError
                // treats an empty body as an error.
                isSucceed = !isError(json_string);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (statusResp != null) statusResp.onTCStatus(isSucceed, null);
            }
        };
        repostWeibo.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
    }

}
