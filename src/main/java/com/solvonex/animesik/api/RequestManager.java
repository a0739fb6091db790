/*
 * Sends HTTP calls to the app's backend through one Volley queue owned by a lazily created shared
 * instance. Each endpoint method builds a path with its query values and, where a body is needed,
 * turns request objects into JSON with Gson. It then hands off to one of a few generic get, post,
 * put, delete or request builders. Those builders resolve the path against the base URL, add
 * headers (a fixed app version, the device's Android ID and, for the token variants, an
 * Authorization value) and enqueue a StringRequest. Results reach the caller's listeners later, as
 * raw response strings. A bitmap scaling helper sits alongside the networking code.
 */
package com.solvonex.animesik.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.solvonex.animesik.api.request.Ids;
import com.solvonex.animesik.api.request.LocaleRequest;
import com.solvonex.animesik.api.request.PostRequest;
import com.solvonex.animesik.api.request.RegisterRequest;
import com.solvonex.animesik.api.request.Report;
import com.solvonex.animesik.api.request.ReportComment;
import com.solvonex.animesik.api.request.ReportDialog;
import com.solvonex.animesik.api.request.SendCoinsRequest;
import com.solvonex.animesik.api.request.UserMessage;
import com.solvonex.animesik.api.request.VerifyRequest;
import com.solvonex.animesik.api.response.AccountPromoteResponse;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.api.response.AvailableReward;
import com.solvonex.animesik.api.response.Comment;
import com.solvonex.animesik.api.response.Configs;
import com.solvonex.animesik.api.response.LevelCost;
import com.solvonex.animesik.api.response.MessagesDialogResponse;
import com.solvonex.animesik.api.response.MessagesResponse;
import com.solvonex.animesik.api.response.NotificationsResponse;
import com.solvonex.animesik.api.response.Post;
import com.solvonex.animesik.api.response.PostTag;
import com.solvonex.animesik.api.response.PostsResponse;
import com.solvonex.animesik.api.response.Predict;
import com.solvonex.animesik.api.response.PredictResponse;
import com.solvonex.animesik.api.response.SubscribePost;
import com.solvonex.animesik.api.response.SubscriptionData;
import com.solvonex.animesik.api.response.SuggestResponse;
import com.solvonex.animesik.api.response.Vote;
import com.solvonex.animesik.api.response.WrappedResponse;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestManager {
    public static final String BASE_URL_LOCALHOST = "http://192.168.0.102:3333/";

    public static final String BASE_URL_PRODUCTION = "https://api.service.example/";
    public static final String BASE_URL_DEVELOPMENT = "https://dev-api.service.example/";
    /**
     * Instance field set to the development base; getAbsoluteUrl starts every request URL from it
     * unless the system property below overrides it. The bases shown end with a slash, so every
     * endpoint string in this class is written without a leading one.
     */
    public final String BASE_URL = BASE_URL_DEVELOPMENT;
    /** System property that replaces BASE_URL, e.g. a server on this machine. */
    public static final String API_URL_PROPERTY = "animesik.api.url";

    public static final String WEBSITE = "https://service.example";
    public static final String WEBSITE_RULES = "https://info.service.example";

    /**
     * Shared instance created on the first getInstance call; from then on every caller gets the
     * same queue and the same stored context.
     */
    private static RequestManager instance;
    /**
     * Created once in the constructor and never replaced; every builder method enqueues through
     * getRequestQueue so all calls share it.
     */
    private RequestQueue requestQueue;
    /**
     * Kept only to reach the content resolver when each request asks for its headers, so the
     * device ID is looked up per request rather than cached.
     */
    private Context context;

    private RequestManager( Context context ) {
        this.context = context;
        // The queue is built from the application context, while the field above keeps whatever
        // context was passed in.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    private static StringEntity composeEntity( JSONObject jsonObject ) throws UnsupportedEncodingException {
        return new StringEntity(jsonObject.toString(), "UTF-8");
    }

    /**
     * Only the first call's context is used; a context passed on a later call is ignored because
     * the instance already exists.
     */
    public static RequestManager getInstance( Context context ) {
        if ( instance == null ) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    /**
     * The values are concatenated as they stand: limit 20, offset 40 and account 7 give
     * posts/list?limit=20&offset=40&account_id=7. The same listener receives both success and
     * error.
     */
    public void accountPosts(String token, int limit, int offset, int account_id, LogListener listener) {
        get("posts/list?limit=" + limit + "&offset=" + offset + "&account_id=" + account_id, token, listener);
    }

    /**
     * The Ids object is serialized by Gson into the POST body, and success and failure go to
     * separate callbacks.
     */
    public void addFavorites(String token, Ids ids, LogResponseListener<String> responseListener, LogErrorListener errorListener) {
        post("account/favourites/add", token, new Gson().toJson(ids), responseListener, errorListener);
    }

    public void archiveDialog(String token, long dialogId, LogListener<WrappedResponse> responseListener) {
        // An empty JSON object is still sent as the body, so the request carries the JSON content
        // type even with nothing to say.
        post("chat/dialog/archive/" + dialogId, token, "{}", responseListener);
    }

    public void availableRewards(String token, LogListener<AvailableReward> listener) {
        get("account/reward/available", token, listener);
    }

    /**
     * A null language or the value "all" leaves the filter off. Language "en" with limit 10,
     * offset 0 and start 1000 gives
     * posts/list?limit=10&offset=0&sort_by=best&start_time=1000&language=en.
     */
    public void bestPosts(String token, long startTime, int limit, int offset, String language, LogListener<PostsResponse> listener) {
        String endpoint = "posts/list?limit=" + limit + "&offset=" + offset + "&sort_by=best&start_time=" + startTime;
        if(language != null && !language.equals("all")) {
            endpoint += "&language=" + language;
        }
        get(endpoint, token, listener);
    }

    public void blockUser(String token, int id, LogListener<AccountResponse> listener) {
        // The account id goes in the path; the server's answer is delivered to the listener typed
        // for an account response.
        post("account/v2/block/" + id, token, "{}", listener);
    }

    public void buyPremium(String token, boolean no_watermark, LogResponseListener<String> responseListener, LogErrorListener errorListener) {
        // The boolean is appended through string concatenation, so the query value is the text
        // true or false.
        post("account/buy/premium?watermark=" + no_watermark, token, "{}", responseListener, errorListener);
    }

    public void buyStickerPack(String token, int pack_id, LogResponseListener<String> responseListener, LogErrorListener errorListener) {
        post("account/buy/pack/" + pack_id, token, "{}", responseListener, errorListener);
    }

    public void buyWatermark(String token, LogResponseListener<String> responseListener, LogErrorListener errorListener) {
        post("account/buy/watermark", token, "{}", responseListener, errorListener);
    }

    public void checkLevelPrice(String token, LogListener<LevelCost> listener) {
        get("account/rank/cost", token, listener);
    }

    public void comment(String token, Comment comment, int postId, LogListener<Post> listener) {
        // The comment object becomes the JSON body, and the post id selects the target in the
        // path.
        post("posts/comment/" + postId, token, new Gson().toJson(comment), listener);
    }

    public void commentDislike(String token, int id, String timezone, LogListener listener) {
        // The timezone string is appended after the id as a query value; the body is an empty JSON
        // object.
        post("posts/comment/vote/down/" + id + "/?timezone=" + timezone, token, "{}", listener);
    }

    public void commentLike(String token, int id, String timezone, LogListener listener) {
        post("posts/comment/vote/up/" + id + "/?timezone=" + timezone, token, "{}", listener);
    }

    /**
     * Paged listing of a post's comments, with the post id in the path and paging in the query.
     */
    public void comments(String token, int post_id, int limit, int offset, LogListener<Comment[]> listener) {
        get("posts/comments/" + post_id + "?limit=" + limit + "&offset=" + offset, token, listener);
    }

    /**
     * Sent without a token, so only the app version and device ID headers go out.
     */
    public void configs(LogListener<Configs> listener) {
        get("configs", listener);
    }

    public void createAccount(LogResponseListener<String> responseListener, String language, String country, LogErrorListener errorListener) {
        // No token exists yet, so this resolves to the four-argument post that sends a JSON body
        // of language and country without an Authorization header.
        post("account/create", new Gson().toJson(new LocaleRequest(language, country)), responseListener, errorListener);
    }

    public void createPost(String token, PostRequest postRequest, boolean prometed, LogListener listener) {
        // The flag is appended as true or false in the pay query value, and the post request is
        // serialized as the body.
        post("posts/create?pay=" + prometed, token, new Gson().toJson(postRequest), listener);
    }

    public void createTag(String token, PostTag tag, LogListener<PostTag> listener) {
        post("tags/create", token, new Gson().toJson(tag), listener);
    }

    public void deactivateAccount(String token, LogListener<String> listener) {
        post("account/disable/me", token, "{}", listener);
    }

    /**
     * Goes through request, which adds headers only when the token is not null, and sends an empty
     * JSON object as the body.
     */
    public void delete(String endpoint, String token, LogListener listener) {
        request(Request.Method.DELETE, endpoint, token, "{}", listener, listener);
    }

    public void deleteAccount( String token, LogResponseListener<String> responseListener, LogErrorListener errorListener ) {
        post( "account/delete/me", token, "{}", responseListener, errorListener );
    }

    public void doubleCoins(String token, int id, LogListener<WrappedResponse> listener) {
        post("notifications/double/" + id, token, "{}", listener);
    }

    public void feedPosts(String token, long startTime, int limit, int offset, String language,
                          LogListener<PostsResponse> responseListener) {
        // Same paging, start time and language rule as the public lists, but read from the
        // subscriptions feed path.
        String endpoint = "posts/acct_subscriptions?limit=" + limit + "&offset=" + offset + "&sort_by=new&start_time=" + startTime;
        if(language != null && !language.equals("all")) {
            endpoint += "&language=" + language;
        }
        get(endpoint, token, responseListener);
    }

    public void followUser( String token, int id, LogListener<AccountResponse> listener ) {
        post("acct_subscriptions/subscribe/" + id, token, "{}", listener);
    }

    /**
     * Unauthenticated GET; the one listener is passed as both success and error callback, so it
     * must implement both Volley listener types.
     */
    public void get( String endpoint, LogListener listener) {
        get(endpoint, listener, listener);
    }

    // Requests go to BASE_URL unless the animesik.api.url setting names another server.
    public String getAbsoluteUrl( String endpoint ) {
        // The property is read on every call, so changing it at run time affects later requests.
        // Its value is concatenated verbatim, so it must end with a slash: for endpoint "configs"
        // the URL is the chosen base followed directly by "configs".
        return System.getProperty(API_URL_PROPERTY, BASE_URL) + endpoint;
    }

    /**
     * Authenticated GET for the caller's own account, with separate success and error callbacks.
     */
    public void getAccount( String token, LogResponseListener<String> responseListener, LogErrorListener errorListener ) {
        get( "account/me", token, responseListener, errorListener );
    }

    /**
     * Looks up an account by numeric id; the nickname variant below uses the same prefix without
     * the by_id segment.
     */
    public void getAccountDetails(int id, String token, LogListener<AccountResponse> listener) {
        get( "account/details/by_id/" + id, token, listener);
    }

    public void getAccountNickname(String nickname, String token, LogListener<AccountResponse> listener) {
        get( "account/details/" + nickname, token, listener);
    }

    /**
     * The search text goes through Uri.encode so spaces and ampersands cannot break the query: "a
     * b&c" becomes a%20b%26c.
     */
    public void getDialogs(String token, String query, int limit, int offset, LogListener<String> listener) {
        get( "chat/dialogs?q=" + Uri.encode(query) + "&limit=" + limit + "&offset=" + offset, token, listener );
    }

    /**
     * Sent without a token; the app language is added to the query as given.
     */
    public void getExtraLanguagees(String appLanguage, LogResponseListener<String> responseListener, LogErrorListener errorListener) {
        get( "posts/extra_languages?app_language=" + appLanguage, responseListener, errorListener );
    }

    public void getFavorites(String token, LogResponseListener<String> responseListener, LogErrorListener errorListener) {
        get( "packs/favourites", token, responseListener, errorListener );
    }

    /**
     * Paged subscriber list for an account; an overload further down adds a search term to the
     * same path.
     */
    public void getFollowers(String token, int id, int limit, int offset, LogResponseListener<String> responseListener, LogErrorListener errorListener) {
        get( "acct_subscriptions/subscribers_list/" + id + "/?limit=" + limit + "&offset=" + offset, token, responseListener, errorListener );
    }

    public void getFollowing(String token, int id, int limit, int offset, LogResponseListener<String> responseListener, LogErrorListener errorListener) {
        get( "acct_subscriptions/subscriptions_list/" + id + "/?limit=" + limit + "&offset=" + offset, token, responseListener, errorListener );
    }

    public void getImages(int limit, int offset, LogResponseListener<String> responseListener, LogErrorListener errorListener) {
        Log.d("o_O", Locale.getDefault().getLanguage());
        // Delegates to the shared pack listing with the sort value "language"; getPacksList adds
        // the device locale itself.
        getPacksList(limit, offset, "language", responseListener, errorListener);
    }

    /**
     * Sent without a token; the post id goes in the path and paging in the query.
     */
    public void getLikes(int id, int limit, int offset, LogListener<Vote[]> listener) {
        get( "posts/vote/list/" + id + "/?limit=" + limit + "&offset=" + offset, listener);
    }

    /**
     * Like getDialogs, only the search text is URL-encoded; the account id and paging values are
     * numbers and need no encoding.
     */
    public void getMessages(String token, int id, String query, int limit, int offset, LogListener<MessagesDialogResponse> listener) {
        get( "chat/dialog/messages?accountId=" + id + "&q=" + Uri.encode(query) + "&limit=" + limit + "&offset=" + offset, token, listener );
    }

    public void getNew(int limit, int offset, LogResponseListener<String> responseListener, LogErrorListener errorListener) {
        getPacksList(limit, offset, "new", responseListener, errorListener);
    }

    /**
     * Authenticated, paged notification list.
     */
    public void getNotifications(String token, int limit, int offset, LogListener<NotificationsResponse> listener) {
        get("notifications/?limit=" + limit + "&offset=" + offset, token, listener);
    }

    /**
     * Language and country come from the device default locale at call time: a US English device
     * adds language=en&country=US. A locale without a country gives an empty country value.
     */
    public void getPacksList(int limit, int offset, String sortBy, LogResponseListener<String> responseListener,
                             LogErrorListener errorListener) {
        get("packs/list?limit=" + limit + "&offset=" + offset + "&sort_by=" + sortBy + "&language="
                + Locale.getDefault().getLanguage() + "&country=" + Locale.getDefault().getCountry(),
                responseListener,
                errorListener);
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Scales a bitmap to a target width while keeping its aspect ratio; the result is a new bitmap
     * built from the source.
     */
    public Bitmap getResizedBitmap( Bitmap bmp, int newWidth ) {
        /**
         * create a matrix for the manipulation
         * resize the Bitmap
         * recreate the new Bitmap
         */
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        // The float cast avoids integer division: newWidth 200 over width 800 gives 0.25, where
        // int division would give 0 and an empty scale.
        float ratio = ( float ) newWidth / width;

        Matrix matrix = new Matrix();
        // The same factor on both axes keeps proportions, so an 800 by 600 image becomes 200 by
        // 150.
        matrix.postScale( ratio, ratio );

        // Passing false for the filter flag means the scaled pixels are not smoothed by bilinear
        // filtering.
        return Bitmap.createBitmap( bmp, 0, 0, width, height,
                matrix, false );
    }

    public void getReward(String token, LogListener<AccountResponse> listener) {
        // Claiming is a POST with an empty JSON body; the updated account arrives in the listener.
        post( "account/reward", token, "{}", listener );
    }

    /**
     * The pack id goes in the path of an authenticated GET.
     */
    public void getStickers(String token, int pack_id, LogResponseListener<String> responseListener, LogErrorListener errorListener) {
        get( "packs/byId/" + pack_id, token, responseListener, errorListener );
    }

    public void getTagPosts(String token, long tag, int limit, int offset, String language,   LogListener<PostsResponse> listener) {
        // Unlike the other post lists, no start time is sent; the tag id filters the list and the
        // language rule is the same.
        String endpoint = "posts/list?limit=" + limit + "&offset=" + offset + "&sort_by=new&tags=" + tag;
        if(language != null && !language.equals("all")) {
            endpoint += "&language=" + language;
        }

        get(endpoint, token, listener);
    }

    /**
     * The tag query text is URL-encoded before it is appended.
     */
    public void getTags(String query, LogResponseListener<String> responseListener, LogErrorListener errorListener) {
        get("tags/list?&q=" + Uri.encode(query), responseListener, errorListener);
    }

    public void levelUp(String token, LogListener<AccountResponse> listener) {
        // POST with an empty body; the reply is read as an account response.
        post("account/rank/up", token, "{}", listener);
    }

    public void likeUnlike(String token, int id, String timezone, LogListener listener) {
        // Votes up on a post, sending the timezone as a query value.
        post("posts/vote/up/" + id + "/?timezone=" + timezone, token, "{}", listener);
    }

    public void login(String token, String firebaseToken, LogListener<AccountResponse> listener) {
        // The first token goes in the Authorization header and the second is placed in the path.
        post("account/login/firebase/" + firebaseToken, token, "{}", listener);
    }

    public void newPosts(String token, long startTime, int limit, int offset, String language, LogListener<PostsResponse> listener) {
        // The start time is sent alongside the offset, so the server gets the same start value
        // with every page.
        String endpoint = "posts/list?limit=" + limit + "&offset=" + offset + "&sort_by=new&start_time=" + startTime;
        if(language != null && !language.equals("all")) {
            endpoint += "&language=" + language;
        }

        get(endpoint, token, listener);
    }

    public void post( String endpoint, String token, String json, LogListener listener ) {
        // Routes to the five-argument token post, giving the one listener both the success and
        // error roles.
        post(endpoint, token, json, listener, listener);
    }

    /**
     * Authenticated GET of one post's details by id.
     */
    public void postDetails(String token, int id, LogListener<Post> listener) {
        get("posts/details/" + id, token, listener);
    }

    public void predictPromote(String token, Predict predict, LogListener<PredictResponse> responseListener) {
        // Predict, promote and suggest all send the same Predict object as the body and differ
        // only in path and response type.
        post("posts/promote-post/predict/", token, new Gson().toJson(predict), responseListener);
    }

    public void promote(String token, Predict predict, LogListener<AccountPromoteResponse> responseListener) {
        post("posts/promote-post/", token, new Gson().toJson(predict), responseListener);
    }

    public void put( String endpoint, String token, String json, LogListener listener ) {
        // Goes through request, so headers are added only when the token is not null.
        request(Request.Method.PUT, endpoint, token, json, listener, listener);
    }

    /**
     * token goes in the Authorization header, firebaseToken is placed in the path, and dateOfBirth is
     * sent in the body as a RegisterRequest.
     */
    public void register(String token, String firebaseToken, String dateOfBirth, LogListener<String> listener) {
        post("account/register/firebase/" + firebaseToken, token, new Gson().toJson(new RegisterRequest(dateOfBirth)), listener);
    }

    public void removeComment(String token, int id, LogListener<Post> listener) {
        // DELETE through request, with an empty JSON object as the body.
        delete("posts/comment/remove/" + id, token, listener);
    }

    public void removeFavorites(String token, Ids ids, LogResponseListener<String> responseListener, LogErrorListener errorListener) {
        post("account/favourites/remove", token, new Gson().toJson(ids), responseListener, errorListener);
    }

    public void removePost(Post post, String token, LogListener<String> listener) {
        // Reads the id from the post object, so the post must not be null.
        delete("posts/remove/" + post.getId(), token, listener);
    }

    public void removeProfilePhoto(String token, LogListener<AccountResponse> listener) {
        // A PUT with an empty JSON body; the updated account is delivered to the listener.
        put("account/remove/image", token, "{}", listener);
    }

    public void replenish(String token, Purchase purchase, LogResponseListener<String> responseListener, LogErrorListener errorListener) {
        // The purchase is wrapped in a VerifyRequest and sent as JSON; the overload further down
        // builds the same request from an action and payment info.
        post("account/replenish", token, new Gson().toJson(new VerifyRequest(purchase)), responseListener, errorListener);
    }

    public void report(String token, Report report, LogListener<String> listener) {
        // The report object is serialized as the body; the comment and dialog reports below use
        // their own paths and types.
        post("reports/create", token, new Gson().toJson(report), listener);
    }

    public void reportComment(String token, ReportComment report, LogListener<String> listener) {
        post("reports/create/comment", token, new Gson().toJson(report), listener);
    }

    public void reportDialog(String token, ReportDialog reportDialog, LogListener<String> listener) {
        post("reports/create/dialog", token, new Gson().toJson(reportDialog), listener);
    }

    /**
     * The only builder whose HTTP method is chosen by the caller; delete and put both funnel here.
     */
    public void request(int method, String endpoint, String token, String json, Response.Listener listener, Response.ErrorListener errorListener) {
        String url = getAbsoluteUrl( endpoint );
        StringRequest stringRequest = new StringRequest(method, url,
                listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                // When the token is null no headers are added at all, not even the app version or
                // device ID, unlike the get and post builders, which always add those two.
                if(token != null) {
                    headers.put("Authorization", token);
                    headers.put("android-app-v", "10");
                    headers.put("android-id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                }

                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // A null json gives a null body, so the request goes out without one;
                    // otherwise the text is sent as UTF-8 bytes.
                    return json == null ? null : json.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    // UTF-8 is a charset every Java platform must support, so this branch only
                    // satisfies the checked exception and then sends no body.
                    VolleyLog.e("Unsupported Encoding while trying to get the bytes of %s using %s", json, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                // Tells the server to parse the body as JSON in UTF-8, matching the bytes produced
                // above.
                return "application/json; charset=utf-8";
            }
        };

        // Enqueueing returns at once; Volley runs the call in the background and later invokes the
        // listener or error listener.
        getRequestQueue().add(stringRequest);
    }

    /**
     * Sent without a token; the search text is URL-encoded and paging values are appended as
     * numbers.
     */
    public void search(String query, int limit, int offset, LogResponseListener<String> responseListener, LogErrorListener errorListener) {
        get( "stickers/search?search_string=" + Uri.encode(query) + "&limit=" + limit + "&offset=" + offset, responseListener, errorListener );
    }

    /**
     * Authenticated nickname search with the query encoded the same way as the other searches.
     */
    public void searchNickname(String token, String query, int limit, int offset, LogResponseListener<String> responseListener, LogErrorListener errorListener) {
        get( "search/nickname?&q=" + Uri.encode(query) + "&limit=" + limit + "&offset=" + offset, token, responseListener, errorListener );
    }

    /**
     * A GET despite triggering an action on the server; the language value is appended unencoded.
     */
    public void sendEmailVerification(String token, String language, LogListener<String> listener) {
        get("account/send_confirmation_link/firebase?language=" + language, token, listener);
    }

    public void sendMemecoins(String token, String nickname, float amount, String message, LogListener<AccountResponse> listener) {
        // Nickname, amount and message are wrapped in one request object and serialized by Gson,
        // so the float amount becomes a JSON number.
        post("account/send/coins/", token, new Gson().toJson(new SendCoinsRequest(nickname, amount, message)), listener);
    }

    public void sendMessage(String token, UserMessage message, LogListener<MessagesResponse> listener) {
        // The message object is the body, and the parsed reply is expected to be a messages
        // response.
        post("chat/send/message", token, new Gson().toJson(message), listener);
    }

    public void subscribeNoAds(String token, String play_store_token, LogListener<WrappedResponse> listener) {
        try {
            // JSONObject.put declares a checked exception, so the body is built inside the try.
            post("account/subscribe/no-ads", token, new JSONObject().put("play_store_token", play_store_token).toString(), listener);
        } catch ( JSONException e ) {
            // If building the body fails, nothing is sent and the listener is never called.
            e.printStackTrace();
        }
    }

    public void subscribeNoWatermark( String token, String play_store_token, LogListener<WrappedResponse> listener ) {
        post("account/subscribe/no-watermark/", token, "{}", listener);
    }

    public void subscribePremiumYear(String token, String play_store_token, LogListener<WrappedResponse> listener) {
        try {
            // Same body shape and failure path as the no-ads subscription, on the yearly plan
            // path.
            post("account/subscribe/premium-year", token, new JSONObject().put("play_store_token", play_store_token).toString(), listener);
        } catch ( JSONException e ) {
            e.printStackTrace();
        }

    }

    /**
     * subtype is placed in the path. The body is an empty JSON object.
     */
    public void subscribeVip( String token, String subtype, LogListener<WrappedResponse> listener ) {
        post("account/subscribe/vip/" + subtype, token, "{}", listener);
    }

    /**
     * Authenticated GET of the available subscription plans, delivered as an array.
     */
    public void subscriptions(String token, LogListener<SubscriptionData[]> listener) {
        get("subscriptions/plans", token, listener);
    }

    public void suggestPromote(String token, Predict predict, LogListener<SuggestResponse> responseListener) {
        // Sends the same Predict body as predict and promote, on the suggest path.
        post("posts/promote-post/suggest/", token, new Gson().toJson(predict), responseListener);
    }

    public void unblockUser(String token, int id, LogListener<AccountResponse> listener) {
        // Mirrors blockUser on the unblock path, with the account id in the path.
        post("account/v2/unblock/" + id, token, "{}", listener);
    }

    public void unfollowUser(String token, int id, LogListener<AccountResponse> listener) {
        // Mirrors followUser on the unsubscribe path.
        post("acct_subscriptions/unsubscribe/" + id, token, "{}", listener);
    }

    public void unlike(String token, int id, String timezone, LogListener listener) {
        // Posts to the vote down path with the same timezone query as likeUnlike.
        post("posts/vote/down/" + id + "/?timezone=" + timezone, token, "{}", listener);
    }

    public void updateAccount(String token, AccountResponse response, LogListener listener) {
        // The whole account object is serialized as the PUT body; the overload further down takes
        // JSON text that is already built.
        put("account/update", token, new Gson().toJson(response), listener);
    }

    public void updateAccountSettings(String token, int id, SubscribePost sub, LogResponseListener<String> responseListener, LogErrorListener errorListener) {
        // The subscription settings object is sent as JSON to a path keyed by account id.
        put("acct_subscriptions/settings/" + id, token, new Gson().toJson(sub), responseListener, errorListener);
    }

    public void updatePostTags(String token, int id, PostRequest postRequest, LogResponseListener<String> responseListener, LogErrorListener errorListener) {
        // The post request object is reused as the body of a PUT to the post's update path.
        put("posts/update/" + id, token, new Gson().toJson(postRequest), responseListener, errorListener);
    }

    /**
     * The nickname is URL-encoded because it becomes a path segment.
     */
    public void validateNickname(String token, String nickname, LogListener listener) {
        get("account/nickname/check/" + Uri.encode(nickname), token, listener);
    }

    /**
     * Authenticated GET with one listener serving as both success and error callback.
     */
    public void get( String endpoint, String token, LogListener listener) {
        get(endpoint, token, listener, listener);
    }

    /**
     * POST with no body and no token; only the app version and device ID headers are sent.
     */
    public void post( String endpoint, Response.Listener<String> responseListener, Response.ErrorListener errorListener ) {
        String url = getAbsoluteUrl( endpoint );
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                responseListener, errorListener) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("android-app-v", "10");
                headers.put("android-id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                return headers;
            }
        };

        getRequestQueue().add(stringRequest);
    }

    public void put( String endpoint, String token, String json, Response.Listener listener, Response.ErrorListener errorListener ) {
        request(Request.Method.PUT, endpoint, token, json, listener, errorListener);
    }

    public void replenish(String token, String action, String paymentInfo, LogResponseListener<String> responseListener, LogErrorListener errorListener) {
        post("account/replenish", token, new Gson().toJson(new VerifyRequest(action, paymentInfo)), responseListener, errorListener);
    }

    public void updateAccount(String token, String json, LogListener listener) {
        put("account/update", token, json, listener);
    }

    public void getFollowers(String token, int id, String query, int limit, int offset, LogResponseListener<String> responseListener, LogErrorListener errorListener) {
        get( "acct_subscriptions/subscribers_list/" + id + "/?q=" + Uri.encode(query) + "&limit=" + limit + "&offset=" + offset, token, responseListener, errorListener );
    }

    public void getFollowing(String token, int id, String query, int limit, int offset, LogResponseListener<String> responseListener, LogErrorListener errorListener) {
        get( "acct_subscriptions/subscriptions_list/" + id + "/?q=" + Uri.encode(query) + "&limit=" + limit + "&offset=" + offset, token, responseListener, errorListener );
    }

    /**
     * Unauthenticated GET builder; its headers always carry the app version and device ID but
     * never Authorization.
     */
    public void get(String endpoint, Response.Listener listener, Response.ErrorListener errorListener) {
        String url = getAbsoluteUrl( endpoint );
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                headers.put("android-app-v", "10");
                headers.put("android-id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

                return headers;
            }
        };

        getRequestQueue().add(stringRequest);
    }

    /**
     * POST with a JSON body but no token, used where no account exists yet, such as account
     * creation.
     */
    public void post( String endpoint, String json, Response.Listener<String> responseListener, Response.ErrorListener errorListener ) {
        String url = getAbsoluteUrl( endpoint );
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                responseListener, errorListener) {

            @Override
            public byte[] getBody() throws com.android.volley.AuthFailureError {
                try {
                    // A null json means no body, the same rule as in request.
                    return json == null ? null : json.getBytes("utf-8");
                } catch ( UnsupportedEncodingException uee ) {
                    VolleyLog.e("Unsupported Encoding while trying to get the bytes of %s using %s", json, "utf-8");
                    return null;
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("android-app-v", "10");
                headers.put("android-id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        getRequestQueue().add(stringRequest);
    }

    /**
     * Authenticated GET builder; the token is put into the Authorization header without a null
     * check, unlike request.
     */
    public void get( String endpoint, String token, Response.Listener listener, Response.ErrorListener errorListener) {
        String url = getAbsoluteUrl( endpoint );
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", token);
                headers.put("android-app-v", "10");
                headers.put("android-id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                return headers;
            }
        };

        getRequestQueue().add(stringRequest);
    }

    @Deprecated
    public void post( String endpoint, String token, String json, Response.Listener<String> responseListener, Response.ErrorListener errorListener ) {
        String url = getAbsoluteUrl( endpoint );
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                responseListener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                headers.put("Authorization", token);
                headers.put("android-app-v", "10");
                headers.put("android-id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

                return headers;
            }

            @Override
            public byte[] getBody() throws com.android.volley.AuthFailureError {
                try {
                    // Body rule matches the other builders: null json sends no body, otherwise
                    // UTF-8 bytes of the text.
                    return json == null ? null : json.getBytes("utf-8");
                } catch ( UnsupportedEncodingException uee ) {
                    VolleyLog.e("Unsupported Encoding while trying to get the bytes of %s using %s", json, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                // Same JSON content type as request, so the server reads the body as UTF-8 JSON.
                return "application/json; charset=utf-8";
            }
        };

        // Enqueued on the shared queue, and the reply arrives later in the response or error
        // listener.
        getRequestQueue().add(stringRequest);
    }
}
