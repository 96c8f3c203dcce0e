/*
 * Builds and sends requests to the flap server in two ways: a lazily built Retrofit client from
 * getApi, which most of the Observable methods use, and hand-built url strings from buildUrl and
 * appendParams, which the BackgroundRequest subclasses use. Each action method creates one request
 * object, stores its arguments in fields and calls execute. execute runs run() on the RxJava io
 * scheduler, where run builds the url, makes a blocking OkHttp call and reports through a
 * callback. The udid and tuuid come from sessionStore, and the device, locale and app values come
 * from FlipboardManager, read whenever a url is built.
 */
package flipboard.service;

import android.content.Context;

import flipboard.model.AdMetricValues;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.model.Magazine;
import flipboard.model.SectionListResult;
import flipboard.util.FlipLogger;

import app.experiments.ExperimentsManager;
import features.FeatureFlags;
import json.JsonUtil;
import app.inject.LocaleOverride;
import app.messaging.NoOpConsumer;
import app.startup.FlipboardUiUtils;
import dk.CollectionUtils;
import util.HtmlUtils;
import dk.StringFormatter;
import dk.StringUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import config.AppConfigProvider;
import config.DisplayConfigProvider;
import config.FlapConfigProvider;
import config.LocaleProvider;
import flipboard.model.LengthenURLResponse;
import flipboard.model.UserState;
import network.FlapRetrofit;
import user.UserInfoProvider;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Client that makes requests to flap.
 */
public class FlapClient {
    /**
     * Shared logger tagged "flap"; the request classes use it for the urls they send and for the
     * exceptions they catch.
     */
    public static final FlipLogger LOG = FlipLogger.getLog("flap");

    /**
     * Server root that buildUrl prepends and that the Retrofit client's FlapConfigProvider
     * returns. It is assigned only in the constructor, so picking up a changed
     * FlapBaseUrlOverrides setting takes a new FlapClient.
     */
    private String baseUrl;
    /**
     * Supplies the udid and tuuid to buildUrl, to buildDeviceUrl and to the Retrofit client's
     * interceptor and UserInfoProvider.
     */
    private final FlipboardManager sessionStore = FlipboardManager.getInstance2();

    /**
     * RetryingRequest reads it for the User-Agent header, which ties each RetryingRequest to an
     * enclosing FlapClient instance.
     */
    final Context context;

    /**
     * Device type from {@link FlipboardManager#getDeviceType()}, read once at construction.
     */
    public final String deviceId;

    /**
     * Package-private, so instances are created only from flipboard.service. The device type and
     * base url are captured here and are not refreshed afterwards.
     */
    FlapClient(Context context) {
        this.context = context;
        deviceId = FlipboardManager.getInstance2().getDeviceType();
        baseUrl = FlapBaseUrlOverrides.getBaseUrl();
    }

    /**
     * Created on the first getApi call and reused after that. getApi is synchronized, so
     * concurrent first calls still build a single client.
     */
    private FlipboardApi api;

    /**
     * The Retrofit client of the v1 API ({@link FlipboardApi}), built on first use against this
     * client's base url (the {@link FlapBaseUrlOverrides} setting read at construction). Its
     * "{uid}" path segments are filled with the current user's id by the interceptor of
     * network.FlapNetworkModule, which also adds the common query values; ver, device, udid and
     * locale are added as {@link #buildUrl} adds them.
     */
    public synchronized FlipboardApi getApi() {
        // Built on the first call only; every later call returns the cached client.
        if (api == null) {
            final FlipboardManager flipboardManager = FlipboardManager.getInstance2();
            // OkHttp runs this interceptor on each request, so these values are read per request
            // and a locale change takes effect without rebuilding the client. setQueryParameter
            // replaces any existing value of the same name instead of adding a second copy.
            Interceptor deviceParams = new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    HttpUrl.Builder url = chain.request().url().newBuilder();
                    url.setQueryParameter("udid", sessionStore.getUdid());
                    url.setQueryParameter("ver", getVersion());
                    url.setQueryParameter("device", getModel());
                    url.setQueryParameter("locale", LocaleOverride.getCurrentLocale());
                    // newBuilder keeps the original method, headers and body; only the url is
                    // swapped.
                    return chain.proceed(chain.request().newBuilder().url(url.build()).build());
                }
            };
            api = FlapRetrofit.create(FlipboardApi.class,
                    flipboardManager.getNetworkManager().getClient(),
                    new AppConfigProvider() {
                        @Override
                        public String getAppName() {
                            return flipboardManager.isBriefingPlus() ? "briefingplus" : "flipboard";
                        }
                    },
                    new DisplayConfigProvider() {
                        @Override
                        public String getScreenSize() {
                            // Density with one decimal place, for example 2.625 gives "2.6" and 3
                            // gives "3.0". This is the same format buildUrl uses for screensize.
                            return StringFormatter.format("%.1f", flipboardManager.getDisplayDensityFactor());
                        }

                        @Override
                        public String getVariant() {
                            // Empty when the flag is off; buildUrl leaves the variant parameter
                            // out entirely in that case.
                            return FeatureFlags.nglVariant.isEnabled() ? "ngl" : "";
                        }
                    },
                    new LocaleProvider() {
                        @Override
                        public String getLanguage() {
                            return Locale.getDefault().getLanguage();
                        }

                        @Override
                        public String getLocaleCg() {
                            return ContentGuideSettings.getContentGuideLocale();
                        }
                    },
                    new FlapConfigProvider() {
                        @Override
                        public String getBaseUrl() {
                            return baseUrl;
                        }

                        @Override
                        public boolean isJaegerDebugEnabled() {
                            return false;
                        }
                    },
                    new UserInfoProvider() {
                        @Override
                        public String getUserId() {
                            // With no current user the id is "0", which is the same fallback
                            // buildUrl uses for a null session.
                            UserSession user = flipboardManager.getCurrentUser();
                            return String.valueOf(user == null ? 0 : user.uid);
                        }

                        @Override
                        public String getTuuid() {
                            return sessionStore.getTuuid();
                        }

                        @Override
                        public String getDebugIdPrefix() {
                            return sessionStore.getUdid();
                        }
                    },
                    Collections.singletonList(deviceParams));
        }
        return api;
    }

    /** The activity (likes, comments, flips counts) of items: the same v1 client. */
    public FlipboardApi getActivityClient() {
        return getApi();
    }

    /** The v1 client, as {@link #getApi}. */
    public FlipboardApi getClient() {
        return getApi();
    }

    /** The app version sent as "ver". */
    public String getVersion() {
        // Read on each call, so the interceptor always sends the version name that is current at
        // request time.
        return FlipboardManager.getInstance2().getVersionName();
    }

    /** The device type sent as "device" to the ad server ("aphone" or "atablet"). */
    public String getDeviceName() {
        return deviceId;
    }

    /** The device model, as {@link #buildUrl} sends it. */
    public String getModel() {
        return FlipboardManager.getInstance2().getAppInfo().getDeviceModel();
    }

    /**
     * Sends the user state: its JSON as the form value "data", deflated (FlipboardApi declares
     * the Content-Encoding), with the revision it was based on so the server can refuse a stale
     * one.
     */
    public Observable<UserState> putState(UserState state) {
        // The JSON is url-encoded before deflating, so the server's inflated bytes form a valid
        // urlencoded body with a single "data" field.
        String form = "data=" + HtmlUtils.urlEncode(JsonUtil.toJson(state));
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        // Closing the DeflaterOutputStream in try-with-resources finishes the deflate stream and
        // writes its trailer into deflated. Calling toByteArray before that close would return
        // truncated data.
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A deflate failure is handed back as an errored Observable instead of being thrown to
            // the caller.
            return Observable.error(e);
        }
        RequestBody body = RequestBody.create(deflated.toByteArray(), MediaType.get("application/x-www-form-urlencoded;charset=UTF-8"));
        // Null when the UserState has no inner state object; that null is passed to putUserState
        // as the revision.
        Integer revision = state.state == null ? null : state.state.revision;
        return getApi().putUserState(state.userid, revision, body);
    }

    /** A static file (v1/static/NAME) in the app's language and locale. */
    public Observable<retrofit2.Response<ResponseBody>> fetchFile(String fileName, String ifNoneMatch, String ifModifiedSince) {
        // Both locale values are read at call time, and the empty map passes no extra values.
        return getApi().getStaticFileWithHeaders(fileName, ifNoneMatch, ifModifiedSince,
                Locale.getDefault().getLanguage(), LocaleOverride.getCurrentLocale(), Collections.<String, Object>emptyMap());
    }

    /**
     * A remote file's static copy, conditional on the validators cached with it (null sends
     * none), fetched on the io scheduler.
     */
    public Observable<retrofit2.Response<ResponseBody>> fetchRemoteFile(String fileName, String etag, String lastModified) {
        // subscribeOn moves the blocking call off the subscriber's thread and onto an io thread.
        return fetchFile(fileName, etag, lastModified).subscribeOn(Schedulers.io());
    }

    /** What a short (flip.it) url stands for. */
    public Observable<LengthenURLResponse> lengthenUrl(String url) {
        return getApi().lengthenUrl(url);
    }

    /**
     * Appends key/value pairs as query parameters. A Boolean in front of a pair decides whether that pair is
     * included; array and List values repeat the key for every element.
     */
    private String appendParams(StringBuilder builder, Object... rawParams) {
        // The index advances inside the body rather than in the loop header, because a Boolean
        // guard takes one extra slot. Pairs are always read key first, then value.
        for (int i = 0; i < rawParams.length; ) {
            Object key = rawParams[i++];
            // A Boolean counts as a guard only in key position. In value position, as in
            // ("subscribe", true), it is sent as the text true or false.
            if (key instanceof Boolean) {
                // Only include this list of parameters if some condition is true
                boolean excluded = Boolean.FALSE.equals(key);
                if (excluded) {
                    // Skip the next 2 parameters (the key and value)
                    i += 2;
                    continue;
                }
                // The next element is the actual key
                key = rawParams[i++];
            }
            // Example: ("a", 1, false, "b", 2, true, "c", null, "d", "x y") appends "&a=1" and
            // then "&d=" followed by the encoded "x y". The pair b is skipped by its guard, and c
            // is dropped because its value is null.
            Object value = rawParams[i++];

            // A null value drops the whole pair, key included, so optional fields can be passed
            // without a guard.
            if (value != null) {
                // Arrays and Lists repeat the key once per element, so "email" with [h1, h2] gives
                // "&email=h1&email=h2". An empty array or list adds nothing.
                if (value instanceof Object[]) {
                    for (Object singleValue : (Object[]) value) {
                        builder.append("&");
                        builder.append(key);
                        builder.append('=');
                        builder.append(HtmlUtils.urlEncode(singleValue.toString()));
                    }
                } else if (value instanceof List) {
                    for (Object singleValue : (List<?>) value) {
                        builder.append("&");
                        builder.append(key);
                        builder.append('=');
                        builder.append(HtmlUtils.urlEncode(singleValue.toString()));
                    }
                } else {
                    // Every pair starts with "&" because buildUrl has already written the "?" and
                    // the common parameters.
                    builder.append("&");
                    builder.append(key);
                    builder.append('=');
                    builder.append(HtmlUtils.urlEncode(value.toString()));
                }
            }
        }
        return builder.toString();
    }

    public GalleNexRequest galleNex(UserSession userSession, String title, String description, MagazineVisibility visibility, String category, String link, FlapCallback<Map<String, Object>> callback) {
        // The request starts immediately inside start; the returned object needs no further call.
        return new GalleNexRequest(userSession).start(title, description, visibility, category, link, callback);
    }

    public DeleteMagazineRequest deleteMagazine(UserSession userSession, String target, FlapCallback<Map<String, Object>> callback) {
        return new DeleteMagazineRequest(userSession).start(target, callback);
    }

    public FlapFetchRequest fetchUrl(UserSession userSession, String url) {
        // skipAbTests must be set before setUrl, because setUrl is what starts the request. With
        // the flag set, no ab_test form is attached and the request goes out without a body.
        FlapFetchRequest request = new FlapFetchRequest(userSession);
        request.skipAbTests = true;
        return request.setUrl(url);
    }

    public EditMagazineRequest editMagazine(UserSession userSession, Magazine magazine, FlapCallback<Map<String, Object>> callback) {
        // Every editable field is taken from the Magazine object and sent in a single request.
        return new EditMagazineRequest(userSession).start(magazine.magazineTarget, magazine.magazineVisibility, magazine.title, magazine.description, magazine.magazineCategory, magazine.magazineContributorsCanInviteOthers, callback);
    }

    /**
     * Fetches a section list from the config service's subsection endpoint.
     */
    public void fetchSectionLists(UserSession userSession, ConfigService config, String pageKey, SectionListsCallback callback) {
        // The endpoint is the config's subsectionMethodName; the request prefixes it with "/".
        new FetchSectionListsRequest(userSession).start(config.subsectionMethodName, pageKey, callback);
    }

    /**
     * Builds a Flap url for the given path with the user id and the common query parameters, followed by the given
     * key/value pairs.
     */
    public String buildUrl(String path, UserSession userSession, Object... rawParams) {
        // All values are read on each call, so a url built before a locale or flag change keeps
        // the old values.
        String locale = LocaleOverride.getCurrentLocale();
        String contentGuideLocale = ContentGuideSettings.getContentGuideLocale();
        String jobId = FlipboardManager.getInstance2().getNetworkManager().getSessionId();
        String language = Locale.getDefault().getLanguage();
        String app = FlipboardManager.getInstance2().isBriefingPlus() ? "briefingplus" : "flipboard";

        StringBuilder builder = new StringBuilder(128);
        builder.append(baseUrl);
        builder.append(path);

        builder.append("/");
        // A null session becomes uid 0 in both the path and the userid parameter. For example,
        // path "/v1/social/like" with uid 42 gives baseUrl +
        // "/v1/social/like/42?userid=42&udid=...".
        String userId = String.valueOf(userSession == null ? 0 : userSession.uid);
        builder.append(userId);
        // The device model, language, locale and content-guide locale are url-encoded because they
        // can contain spaces or reserved characters. The udid, tuuid, version name and app name
        // are inserted as they are.
        String paramString = StringFormatter.format("?userid=%s&udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f&locale_cg=%s&app=%s",
                userId, sessionStore.getUdid(), sessionStore.getTuuid(), FlipboardManager.getInstance2().getAppInfo().getVersionName(),
                HtmlUtils.urlEncode(FlipboardManager.getInstance2().getAppInfo().getDeviceModel()),
                HtmlUtils.urlEncode(language),
                HtmlUtils.urlEncode(locale),
                FlipboardManager.getInstance2().getDisplayDensityFactor(),
                HtmlUtils.urlEncode(contentGuideLocale),
                app);
        builder.append(paramString);
        // jobid is the network manager's session id. It is appended after the fixed block without
        // encoding.
        builder.append(String.format("&jobid=%s", jobId));
        // This is the same flag that sets the Retrofit client's variant, so both request paths
        // report it the same way.
        if (FeatureFlags.nglVariant.isEnabled()) {
            builder.append("&variant=ngl");
        }
        // Caller pairs are appended after the common block. A caller key that repeats a common
        // name, such as locale, therefore appears twice in the url.
        return appendParams(builder, rawParams);
    }

    public void followList(String serviceUserId, String pageKey, FollowSuggestionType suggestionsType, boolean showStaffPicks, String service, FlapCallback<Map<String, Object>> callback) {
        // Runs as the current user rather than a passed session. A null current user gives uid 0
        // in the url.
        new FollowListRequest(FlipboardManager.getInstance2().getCurrentUser()).start(serviceUserId, pageKey, suggestionsType, showStaffPicks, service, callback);
    }

    public String getLoginServiceUrl(UserSession userSession, String service, String callback) {
        // The callback url goes under the key service + "_host". For example, service "x" gives
        // "&loginService=x&x_host=" followed by the encoded callback. service must be non-null
        // because concat is called on it.
        return buildUrl("/v1/users/services", userSession, "loginService", service, service.concat("_host"), callback);
    }

    public String getLoginSubscribeUrl(UserSession userSession, String service) {
        // true sits in value position, so it is sent as "&subscribe=true" rather than read as a
        // guard.
        return buildUrl("/v1/users/services", userSession, "loginService", service, "subscribe", true);
    }

    /**
     * Builds a cache key from the url, the language, the current locale and the app version.
     */
    public String cacheKey(String url) {
        String currentLocale = LocaleOverride.getCurrentLocale();

        // Each suffix separates cached entries, so a change of language, locale or version name
        // misses the old entries. For example, url "u" becomes "u-en-" followed by the locale, "-"
        // and the version name.
        return url + "-" + Locale.getDefault().getLanguage() + "-" + currentLocale + "-"
                + FlipboardManager.getInstance2().getAppInfo().getVersionName();
    }

    public void suggestFollowsFromEmail(String serviceUserId, List<String> emails, String service, FlapCallback<Map<String, Object>> callback) {
        // Like followList, this runs as the current user. The addresses are hashed inside the
        // request before they reach the url.
        new FollowListRequest(FlipboardManager.getInstance2().getCurrentUser()).startFromEmail(serviceUserId, emails, service, callback);
    }

    /**
     * Returns the given url with the common device parameters such as device and app version, plus the user id
     * when the user is logged in. The extra parameters are not appended.
     */
    @SuppressWarnings("StringBufferReplaceableByString")
    public String buildDeviceUrl(String url, UserSession userSession, Object... rawParams) {
        // Unlike buildUrl, this puts no user id in the path and adds no locale_cg, app or jobid;
        // userid comes last, and only for a logged-in session. url must carry no query of its own,
        // since "?" is appended directly. userSession must be non-null, because isLoggedOut is
        // called on it.
        StringBuilder builder = new StringBuilder(128);
        builder.append(url);
        String locale = LocaleOverride.getCurrentLocale();
        String language = Locale.getDefault().getLanguage();
        String paramString = StringFormatter.format("?udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f",
                sessionStore.getUdid(), sessionStore.getTuuid(),
                FlipboardManager.getInstance2().getAppInfo().getVersionName(),
                HtmlUtils.urlEncode(FlipboardManager.getInstance2().getAppInfo().getDeviceModel()),
                HtmlUtils.urlEncode(language),
                HtmlUtils.urlEncode(locale),
                FlipboardManager.getInstance2().getDisplayDensityFactor());
        builder.append(paramString);
        if (!userSession.isLoggedOut()) {
            builder.append("&userid=");
            builder.append(userSession.uid);
        }
        return builder.toString();
    }

    void postForm(final FlapCallback<Map<String, Object>> callback, final String url, final BackgroundRequest request) {
        // Runs synchronously on the calling thread, which for the request classes is the io thread
        // started by execute.
        postFormAndParse(callback, url, request, false);
    }

    @SuppressWarnings("unchecked")
    void postFormAndParse(final FlapCallback<Map<String, Object>> callback, final String url,
                          final BackgroundRequest request, boolean rawRequest) {
        try {
            // The request carries the form content type but no body is set here. Every value
            // travels in the query string that buildUrl produced.
            Request fetchRequest = FlipboardManager.getInstance2().getNetworkManager().requestBuilder().url(url)
                    .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build();
            Response response = FlipboardManager.getInstance2().getNetworkManager().getClient().newCall(fetchRequest).execute();
            // Only a 200 is parsed; any other code becomes an error carrying the HTTP message. A
            // 200 whose JSON lacks a true "success" becomes an error carrying the server's
            // errormessage, which may be null.
            if (response.code() == 200) {
                Map<String, Object> result = JsonUtil.fromJson(FlipboardManager.getInstance2().getNetworkManager().getBody(response), Map.class);
                if (result != null) {
                    if (CollectionUtils.getBoolean(result, "success", false)) {
                        callback.onSuccess(result);
                    } else {
                        callback.onError(CollectionUtils.getString(result, "errormessage", null));
                    }
                } else {
                    callback.onError("Unexpected null response for: " + url);
                }
            } else {
                // The body is not read on this path, so the response is closed explicitly.
                response.close();
                callback.onError("Unexpected response from flap: " + response.message());
            }
        } catch (IOException e) {
            LOG.errorThrowable(e);
            callback.onError("unexpected exception: " + e);
        }
    }

    public void promoteToCover(UserSession userSession, String target, FeedItem item, FlapCallback<Map<String, Object>> callback) {
        new PromoteItemToCoverRequest(userSession).start(target, item, callback);
    }

    public void markItemsRead(UserSession userSession, String sectionId, String service, Collection<FeedItem> items, FlapCallback<Map<String, Object>> callback) {
        // An empty collection sends nothing and calls neither callback method, so a caller waiting
        // on the callback must handle that case itself.
        if (items.size() > 0) {
            new SetItemsReadStateRequest(userSession).markRead(sectionId, service, items, callback);
        }
    }

    public void removeContributor(String target, String contributorId, FlapCallback<Map<String, Object>> callback) {
        new RemoveContributorRequest(FlipboardManager.getInstance2().getCurrentUser()).start(target, contributorId, callback);
    }

    public RemoveItemFromMagazineRequest removeItemFromMagazine(UserSession userSession, String target, FeedItem item, FlapCallback<Map<String, Object>> callback) {
        return new RemoveItemFromMagazineRequest(userSession).start(target, item, callback);
    }

    public void removeService(UserSession userSession, String service, FlapCallback<Map<String, Object>> callback) {
        new RemoveServiceRequest(userSession).start(service, callback);
    }

    public void share(UserSession userSession, Section section, FeedItem item, FlapCallback<Map<String, Object>> callback) {
        new ShareRequest(userSession, section, item).start(callback);
    }

    public void likeItem(UserSession userSession, boolean like, Section section, FeedItem item, ServiceLoginLauncher callback) {
        new LikeRequest(userSession, section, item).start(like, callback);
    }

    public void markItemsUnread(UserSession userSession, String sectionId, Collection<FeedItem> items, FlapCallback<Map<String, Object>> callback) {
        // As in markItemsRead, an empty collection means no request and no callback.
        if (items.size() > 0) {
            new SetItemsReadStateRequest(userSession).markUnread(sectionId, items, callback);
        }
    }

    /**
     * Base of the one-shot requests: a subclass stores its inputs in fields, then execute() runs
     * run() once on an io thread. This class is static and holds only the user; subclasses that
     * call buildUrl or postForm are inner classes of FlapClient.
     */
    public abstract static class BackgroundRequest {
        /**
         * Session used for the uid in the path and for the userid parameter. buildUrl accepts null
         * here and uses 0.
         */
        final UserSession user;

        protected BackgroundRequest(UserSession userSession) {
            this(userSession, false);
        }

        protected BackgroundRequest(UserSession userSession, boolean background) {
            this.user = userSession;
        }

        protected abstract void run();

        /**
         * Returns at once and run() happens later on an io-scheduler thread. All fields must
         * therefore be set before this call and left unchanged afterwards.
         */
        public void execute() {
            // run() is called once this request has been delivered on the scheduler
            Observable.just(this).subscribeOn(Schedulers.io()).subscribe(new NoOpConsumer<BackgroundRequest>() {
                @Override
                public void onNext(BackgroundRequest backgroundRequest) {
                    backgroundRequest.run();
                }
            });
        }
    }

    /**
     * Retries server errors with a doubling wait. When parseResponse is set, a 200 body is parsed
     * into a FlintObject and passed to onResult. Subclasses supply getUrl and may override
     * onResult and onError, which do nothing here.
     */
    public abstract class RetryingRequest extends BackgroundRequest {
        /**
         * When false, the current experiment names are posted as repeated ab_test form fields. It
         * must be set before execute.
         */
        public boolean skipAbTests = false;
        private final boolean parseResponse;

        RetryingRequest(UserSession userSession, boolean parseResponse) {
            super(userSession);
            this.parseResponse = parseResponse;
        }

        protected abstract String getUrl();

        protected void onResult(FlintObject flintObject) {
        }

        protected void onError(String errorMessage) {
        }

        @Override
        protected void run() {
            // The url is taken once, so every retry requests the same url.
            String url = getUrl();
            try {
                // Worked sequence for a server that keeps answering 503: first call, wait 1 s,
                // second call, wait 2 s, third call, then onError with the response message. That
                // is at most three calls and three seconds of waiting.
                int delaySeconds = 1;
                int attemptNumber = 1;
                while (true) {
                    LOG.debug("URL %s", url);
                    Request.Builder requestBuilder = FlipboardManager.getInstance2().getNetworkManager().requestBuilder().url(url);
                    // With an empty experiment list the request stays without a body; only a
                    // non-empty list attaches the ab_test form.
                    if (!skipAbTests) {
                        requestBuilder.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                        FormBody.Builder formBuilder = new FormBody.Builder();
                        String commaSeparatedList = ExperimentsManager.getAllExperiments();
                        if (!CollectionUtils.isEmpty(commaSeparatedList)) {
                            String[] names = commaSeparatedList.split(",");
                            for (String name : names) {
                                formBuilder.add("ab_test", name);
                            }
                            requestBuilder.post(formBuilder.build());
                        }
                    }
                    // The first element of the pair is the base agent text. When it is null, no
                    // User-Agent header is set here.
                    String ua = (String) StringUtils.getUserAgentInfo(context).first;
                    if (ua != null) {
                        requestBuilder.header("User-Agent", FlipboardUiUtils.buildUserAgent(ua));
                    }
                    Request fetchRequest = requestBuilder.build();
                    Response response = FlipboardManager.getInstance2().getNetworkManager().getClient().newCall(fetchRequest).execute();

                    // Counted after the call, so on the first response attemptNumber is already 2.
                    // The retry check then allows retries while it is 2 or 3.
                    attemptNumber++;
                    try {
                        // Only 5xx answers are retried; 4xx and other codes go straight to
                        // onError. An IOException from execute leaves the loop through the outer
                        // catch and is not retried.
                        boolean isRetryable = response.code() >= 500 && response.code() < 600;
                        if (isRetryable && attemptNumber <= 3) {
                            // retry
                            try {
                                LOG.info("RETRY attempt %s after %s ms: %s", attemptNumber, delaySeconds * 1000, url);
                                // Blocks this io thread for the wait. If the sleep is interrupted,
                                // the exception is logged, the delay is not doubled and the loop
                                // retries immediately.
                                Thread.sleep(delaySeconds * 1000);
                                delaySeconds *= 2;
                            } catch (Throwable e) {
                                try {
                                    FlipLogger.main.warnThrowable(e);
                                } catch (Throwable ignored) {
                                }
                            }
                            // continue still runs the finally block below, so each discarded
                            // response is closed before the next attempt.
                            continue;
                        } else if (response.code() == 200) {
                            // With parseResponse false, a 200 ends the request without calling
                            // onResult or onError.
                            if (parseResponse) {
                                FlintObject flintResult = JsonUtil.fromJson(FlipboardManager.getInstance2().getNetworkManager().getBody(response), FlintObject.class);
                                if (flintResult != null) {
                                    onResult(flintResult);
                                } else {
                                    onError("Unexpected null response from " + url);
                                }
                            }
                        } else {
                            onError("Unexpected response: " + response.message());
                        }
                        return;
                    } finally {
                        // Closes the response on every exit from an attempt: retry, success, error
                        // or a thrown exception.
                        response.close();
                    }
                }
            } catch (Exception e) {
                LOG.errorThrowable(e);
                onError("unexpected exception: " + e);
            }
        }
    }

    /**
     * Fetches a url the caller has already built, without parsing the answer. The request starts
     * as soon as setUrl is called.
     */
    public class FlapFetchRequest extends RetryingRequest {
        String url;

        FlapFetchRequest(UserSession userSession) {
            super(userSession, false);
        }

        @Override
        protected String getUrl() {
            return url;
        }

        public FlapFetchRequest setUrl(String url) {
            this.url = url;
            // Starts the request. Calling setUrl again on the same object would start a second
            // run.
            super.execute();
            return this;
        }
    }

    public class RemoveItemFromMagazineRequest extends BackgroundRequest {
        private String target;
        private String itemId;
        private String sourceUrl;
        FlapCallback<Map<String, Object>> callback;

        RemoveItemFromMagazineRequest(UserSession userSession) {
            super(userSession);
        }

        @Override
        protected void run() {
            // The item is named both by its source url and by its id, within the magazine target.
            // Null values are left out by appendParams.
            String url = buildUrl("/v1/social/destroy", user, "url", sourceUrl, "oid", itemId, "target", target);
            LOG.debug("flap.removeItemFromMagazine: url=%s", url);
            postForm(callback, url, this);
        }

        public RemoveItemFromMagazineRequest start(String target, FeedItem item, FlapCallback<Map<String, Object>> callback) {
            LOG.debug("Removin item %s from magazine %s", item.getTitle(), target);
            this.target = target;
            // The id and source url are read from the item now, on the caller's thread, rather
            // than later in run.
            this.itemId = item.getId();
            this.sourceUrl = item.getSourceURL();
            this.callback = callback;
            execute();
            return this;
        }
    }

    /**
     * Posts item ids for the action chosen by markRead or markUnread. It builds its own POST body
     * instead of going through postForm.
     */
    private class SetItemsReadStateRequest extends BackgroundRequest {
        String sectionId;
        Collection<FeedItem> items;
        FlapCallback<Map<String, Object>> callback;
        /**
         * Last path segment, "read" or "unread"; only the two start methods set it.
         */
        String action;
        /**
         * Only markRead sets this. For markUnread it stays null, and appendParams leaves it out of
         * the url.
         */
        String service;

        SetItemsReadStateRequest(UserSession userSession) {
            super(userSession);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void run() {
            String nextUrl = buildUrl("/v1/social/" + action, user, "sectionid", sectionId, "service", service);
            // Item ids go into the request body as repeated oid parameters
            StringBuilder sb = new StringBuilder();
            if (items != null) {
                for (FeedItem item : items) {
                    // Example: items with ids a and b give the body "oid=a&oid=b", and no items
                    // give an empty body.
                    if (sb.length() > 0) {
                        sb.append("&");
                    }
                    sb.append("oid=");
                    sb.append(HtmlUtils.urlEncode(item.getId()));
                }
            }
            String postBody = sb.toString();
            LOG.debug("flap.%s: url=%s?%s", action, nextUrl, postBody);
            try {
                // getBytes() uses the platform default charset, which on Android is UTF-8.
                Request fetchRequest = FlipboardManager.getInstance2().getNetworkManager().requestBuilder().url(nextUrl)
                        .post(RequestBody.create(postBody.getBytes(), MediaType.get("application/x-www-form-urlencoded;charset=UTF-8"))).build();
                Response response = FlipboardManager.getInstance2().getNetworkManager().getClient().newCall(fetchRequest).execute();
                if (response.code() == 200) {
                    Map<String, Object> result = JsonUtil.fromJson(FlipboardManager.getInstance2().getNetworkManager().getBody(response), Map.class);
                    if (result != null) {
                        if (CollectionUtils.getBoolean(result, "success", false)) {
                            callback.onSuccess(result);
                        } else {
                            callback.onError(CollectionUtils.getString(result, "errormessage", null));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    response.close();
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                // Here the IOException is not logged, and only its message is passed on.
                callback.onError(e.getMessage());
            } finally {
                // Clears the callback after every run, so the request no longer holds it. Running
                // the same object again would find no callback.
                callback = null;
            }
        }

        public void markRead(String sectionId, String service, Collection<FeedItem> items, FlapCallback<Map<String, Object>> callback) {
            this.action = "read";
            this.sectionId = sectionId;
            this.service = service;
            this.items = items;
            this.callback = callback;
            execute();
        }

        public void markUnread(String sectionId, Collection<FeedItem> items, FlapCallback<Map<String, Object>> callback) {
            this.action = "unread";
            this.sectionId = sectionId;
            this.items = items;
            this.callback = callback;
            execute();
        }
    }

    private class FetchSectionListsRequest extends BackgroundRequest {
        String endpoint;
        String pageKey;
        SectionListsCallback callback;

        FetchSectionListsRequest(UserSession userSession) {
            super(userSession);
        }

        @Override
        protected void run() {
            // The endpoint is a path from the config, so only the "/" is added before it.
            String nextUrl = buildUrl("/" + endpoint, user, "pageKey", pageKey);
            LOG.debug("flap.lists: url=%s", nextUrl);
            try {
                Request fetchRequest = FlipboardManager.getInstance2().getNetworkManager().requestBuilder().url(nextUrl)
                        .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build();
                Response response = FlipboardManager.getInstance2().getNetworkManager().getClient().newCall(fetchRequest).execute();
                if (response.code() == 200) {
                    SectionListResult result = JsonUtil.fromJson(FlipboardManager.getInstance2().getNetworkManager().getBody(response), SectionListResult.class);
                    // Whatever fromJson returns is passed on, null included; no success field is
                    // checked for section lists.
                    callback.onSuccess(result);
                } else {
                    response.close();
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                LOG.errorThrowable(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }

        public FetchSectionListsRequest start(String endpoint, String pageKey, SectionListsCallback callback) {
            this.endpoint = endpoint;
            this.pageKey = pageKey;
            this.callback = callback;
            super.execute();
            return this;
        }
    }

    private class ShareRequest extends BackgroundRequest {
        final FeedItem item;
        FlapCallback<Map<String, Object>> callback;

        ShareRequest(UserSession userSession, Section section, FeedItem item) {
            super(userSession);
            this.item = item;
        }

        @Override
        protected void run() {
            // The item is named by its social activity id rather than its plain id, together with
            // its service.
            String nextUrl = buildUrl("/v1/social/share", user, "oid", item.getSocialActivityId(), "service", item.getService());
            LOG.debug("flap.share: url=%s", nextUrl);
            try {
                Request fetchRequest = FlipboardManager.getInstance2().getNetworkManager().requestBuilder().url(nextUrl)
                        .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build();
                Response response = FlipboardManager.getInstance2().getNetworkManager().getClient().newCall(fetchRequest).execute();
                if (response.code() == 200) {
                    Map<String, Object> result = JsonUtil.fromJson(FlipboardManager.getInstance2().getNetworkManager().getBody(response), Map.class);
                    if (result != null) {
                        if (CollectionUtils.getBoolean(result, "success", false)) {
                            // For an ad item, a successful share logs the ad's share metric before
                            // the callback runs.
                            AdMetricValues adMetricValues = item.getAdMetricValues();
                            if (adMetricValues != null) {
                                AdManager.logAdMetricSimple(adMetricValues.getShare(), null, false, false);
                            }
                            callback.onSuccess(result);
                        } else {
                            callback.onError(CollectionUtils.getString(result, "errormessage", null));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    response.close();
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                LOG.errorThrowable(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }

        public ShareRequest start(FlapCallback<Map<String, Object>> callback) {
            this.callback = callback;
            super.execute();
            return this;
        }
    }

    private class LikeRequest extends BackgroundRequest {
        final FeedItem item;
        boolean like;
        ServiceLoginLauncher callback;

        LikeRequest(UserSession userSession, Section section, FeedItem item) {
            super(userSession);
            this.item = item;
        }

        @Override
        protected void run() {
            // like selects the endpoint: /v1/social/like or /v1/social/unlike.
            String action = like ? "like" : "unlike";
            String nextUrl = buildUrl("/v1/social/" + action, user, "oid", item.getSocialActivityId());
            LOG.debug("flap.%s: url=%s", action, nextUrl);

            try {
                Request fetchRequest = FlipboardManager.getInstance2().getNetworkManager().requestBuilder().url(nextUrl)
                        .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build();
                Response response = FlipboardManager.getInstance2().getNetworkManager().getClient().newCall(fetchRequest).execute();
                if (response.code() == 200) {
                    Map<String, Object> result = JsonUtil.fromJson(FlipboardManager.getInstance2().getNetworkManager().getBody(response), Map.class);
                    if (result != null) {
                        if (CollectionUtils.getBoolean(result, "success", false)) {
                            callback.onSuccess(result);
                        } else {
                            // A failed answer with action "relogin" asks the ServiceLoginLauncher
                            // to show the login for the named service instead of reporting an
                            // error. A failed answer with no errormessage calls neither method.
                            String resultAction = CollectionUtils.getString(result, "action", null);
                            String errormessage = CollectionUtils.getString(result, "errormessage", null);
                            if (errormessage != null) {
                                if (resultAction != null && resultAction.equals("relogin")) {
                                    String service = CollectionUtils.getString(result, "service", null);
                                    callback.showServiceLogin(service, errormessage);
                                } else {
                                    callback.onError(CollectionUtils.getString(result, "errormessage", null));
                                }
                            }
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    response.close();
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                LOG.errorThrowable(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }

        public LikeRequest start(boolean like, ServiceLoginLauncher callback) {
            this.like = like;
            this.callback = callback;
            super.execute();
            return this;
        }
    }

    private class RemoveServiceRequest extends BackgroundRequest {
        String service;
        FlapCallback<Map<String, Object>> callback;

        RemoveServiceRequest(UserSession userSession) {
            super(userSession);
        }

        @Override
        protected void run() {
            String nextUrl = buildUrl("/v1/flipboard/removeService", user, "service", service);
            LOG.debug("Flap removeService: %s", nextUrl);
            try {
                Request fetchRequest = FlipboardManager.getInstance2().getNetworkManager().requestBuilder().url(nextUrl)
                        .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build();
                Response response = FlipboardManager.getInstance2().getNetworkManager().getClient().newCall(fetchRequest).execute();
                // The callback is optional here: with null, the call is still made and its
                // response is still closed.
                if (callback != null) {
                    if (response.code() == 200) {
                        Map<String, Object> result = JsonUtil.fromJson(FlipboardManager.getInstance2().getNetworkManager().getBody(response), Map.class);
                        if (result != null) {
                            if (CollectionUtils.getBoolean(result, "success", false)) {
                                callback.onSuccess(result);
                            } else {
                                callback.onError(CollectionUtils.getString(result, "errormessage", null));
                            }
                        } else {
                            callback.onError("Unexpected null response from flap");
                        }
                    } else {
                        callback.onError("Unexpected response from flap: " + response.message());
                    }
                }
                // Closes the response on every path that received one, whether or not a callback
                // was given.
                response.close();
            } catch (IOException e) {
                LOG.errorThrowable(e);
                if (callback != null) {
                    callback.onError("unexpected exception: " + e);
                }
            } finally {
                callback = null;
            }
        }

        public RemoveServiceRequest start(String service, FlapCallback<Map<String, Object>> callback) {
            this.service = service;
            this.callback = callback;
            execute();
            return this;
        }
    }

    class EditMagazineRequest extends BackgroundRequest {
        FlapCallback<Map<String, Object>> callback;
        private String title;
        private MagazineVisibility visibility;
        private String description;
        private String target;
        private String category;
        private boolean contributorsCanInvite;

        EditMagazineRequest(UserSession userSession) {
            super(userSession);
        }

        public EditMagazineRequest start(String target, MagazineVisibility visibility, String title, String description, String category, boolean contributorsCanInviteOthers, FlapCallback<Map<String, Object>> callback) {
            LOG.debug("Editing magazine %s, title: %s, description: %s, visibility: %s, category %s", target, title, description, visibility, category);
            this.target = target;
            this.visibility = visibility;
            this.title = title;
            this.description = description;
            this.callback = callback;
            this.category = category;
            this.contributorsCanInvite = contributorsCanInviteOthers;
            super.execute();
            return this;
        }

        @Override
        protected void run() {
            // Keys and values go out as two parallel repeated lists, where the n-th "key" pairs
            // with the n-th "value". The same guards (description != null, category != null)
            // appear on both sides so the lists stay aligned. For example, with no description but
            // a category set, the keys are magazineVisibility, title,
            // magazineContributorsCanInviteOthers, magazineCategory, and the values follow in that
            // order.
            String nextUrl = buildUrl("/v1/curator/editMagazine", user,
                    "target", target,
                    "key", "magazineVisibility",
                    "key", "title", description != null,
                    "key", "description",
                    "key", "magazineContributorsCanInviteOthers",
                    category != null, "key", "magazineCategory",
                    "value", visibility,
                    "value", title, description != null,
                    "value", description,
                    "value", contributorsCanInvite,
                    category != null, "value", category);
            LOG.debug("flap.editMagazine: url=%s", nextUrl);
            postForm(callback, nextUrl, this);
        }
    }

    private class PromoteItemToCoverRequest extends BackgroundRequest {

        private String target;
        private FeedItem item;
        FlapCallback<Map<String, Object>> callback;

        PromoteItemToCoverRequest(UserSession userSession) {
            super(userSession);
        }

        public PromoteItemToCoverRequest start(String target, FeedItem item, FlapCallback<Map<String, Object>> callback) {
            if (item != null && item.getTitle() != null) {
                LOG.debug("promoting item %s to cover of magazine %s", item.getTitle(), target);
            }
            this.target = target;
            this.item = item;
            this.callback = callback;
            super.execute();
            return this;

        }

        @Override
        protected void run() {

            String nextUrl;
            // With no item, coverItemId is sent with an empty value.
            if (item == null) {

                nextUrl = buildUrl("/v1/curator/editMagazine", user,
                        "target", target,
                        "key", "coverItemId",
                        "value", "");

            } else {
                // imageURL enters both the key list and the value list only when the item has an
                // image, which keeps the two lists the same length. An item with an image sends
                // keys coverItemId and imageURL, with values item id and image url.
                String imageUrl = item.getImageUrl();
                nextUrl = buildUrl("/v1/curator/editMagazine", user,
                        "target", target,
                        "key", "coverItemId",
                        imageUrl != null, "key", "imageURL",
                        // Actually set the item ID
                        "value", item.getId(),
                        imageUrl != null, "value", imageUrl);
            }
            LOG.debug("flap.editMagazine: url=%s", nextUrl);
            postForm(callback, nextUrl, this);
        }
    }

    public class GalleNexRequest extends BackgroundRequest {
        private String title;
        private String description;
        private String link;
        private MagazineVisibility visibility;
        private String category;
        FlapCallback<Map<String, Object>> callback;

        GalleNexRequest(UserSession userSession) {
            super(userSession);
        }

        public GalleNexRequest start(String title, String description, MagazineVisibility visibility, String category, String link, FlapCallback<Map<String, Object>> callback) {
            LOG.debug("Create magazine with title \"%s\", description \"%s\" and visibility \"%s\"", title, description, visibility);
            this.title = title;
            this.description = description;
            this.visibility = visibility;
            this.callback = callback;
            this.category = category;
            this.link = link;
            super.execute();
            return this;
        }

        @Override
        protected void run() {
            // Each field is a plain key/value pair. Null fields, such as a missing link, are left
            // out, and visibility is sent as its toString.
            String nextUrl = buildUrl("/v1/curator/createMagazine", user, "magazineVisibility", visibility,
                    "title", title, "description", description,
                    "magazineCategory", category,
                    "link", link);
            LOG.debug("flap.galleNex: url=%s", nextUrl);
            postForm(callback, nextUrl, this);
        }
    }

    public class DeleteMagazineRequest extends BackgroundRequest {
        private String target;
        FlapCallback<Map<String, Object>> callback;

        public DeleteMagazineRequest start(String target, FlapCallback<Map<String, Object>> callback) {
            LOG.debug("deleting magazine %s", target);
            this.target = target;
            this.callback = callback;
            super.execute();
            return this;
        }

        DeleteMagazineRequest(UserSession userSession) {
            super(userSession);
        }

        @Override
        protected void run() {
            // The magazine is named only by its target.
            String nextUrl = buildUrl("/v1/curator/destroyMagazine", user, "target", target);
            LOG.debug("flap.deleteMagazine: url=%s", nextUrl);
            postForm(callback, nextUrl, this);
        }
    }

    private class RemoveContributorRequest extends BackgroundRequest {
        private String target;
        FlapCallback<Map<String, Object>> callback;
        private String contributorId;

        RemoveContributorRequest(UserSession userSession) {
            super(userSession);
        }

        public RemoveContributorRequest start(String target, String contributorId, FlapCallback<Map<String, Object>> callback) {
            LOG.debug("remove contributor %s from %s", contributorId, target);
            this.target = target;
            this.callback = callback;
            this.contributorId = contributorId;
            super.execute();
            return this;
        }

        @Override
        protected void run() {
            // Both the magazine target and the contributor id go into the query string.
            String nextUrl = buildUrl("/v1/curator/removeContributor", user, "target", target, "contributorid", contributorId);
            LOG.debug("flap.removeContributor: url=%s", nextUrl);
            postForm(callback, nextUrl, this);
        }
    }

    /**
     * Outcome of a request. The request classes here call at most one of the two methods, on the
     * io thread that ran the request rather than on the main thread.
     */
    public interface FlapCallback<T> {
        public void onSuccess(T result);

        public void onError(String error);
    }

    /**
     * Narrows the result type to SectionListResult for fetchSectionLists.
     */
    public interface SectionListsCallback extends FlapCallback<SectionListResult> {
    }

    /**
     * Each constant carries the flap path that FollowListRequest passes to buildUrl.
     */
    public enum FollowSuggestionType {
        SUGGESTED_FOLLOWERS("/v1/social/suggestedFollows"),
        SUGGESTED_FOLLOWERS_FROM_EMAIL("/v1/social/suggestedFollowsFromEmail");

        public String endpoint;

        FollowSuggestionType(String endpoint) {
            this.endpoint = endpoint;
        }
    }

    private class FollowListRequest extends BackgroundRequest {
        public String pageKey;
        public FollowSuggestionType endpointType;
        /**
         * Default service used when the caller passes a null or empty one.
         */
        public String service = "flipboard";
        public boolean showStaffPicks;
        public String serviceUserId;
        FlapCallback<Map<String, Object>> callback;
        public List<String> emails;

        FollowListRequest(UserSession userSession) {
            super(userSession);
        }

        void start(String serviceUserId, String pageKey, FollowSuggestionType endpointType, boolean showStaffPicks, String service, FlapCallback<Map<String, Object>> callback) {
            this.serviceUserId = serviceUserId;
            this.pageKey = pageKey;
            this.endpointType = endpointType;
            this.showStaffPicks = showStaffPicks;
            if (!CollectionUtils.isEmpty(service)) {
                this.service = service;
            }
            this.callback = callback;
            execute();
        }

        void startFromEmail(String serviceUserId, List<String> emails, String service, FlapCallback<Map<String, Object>> callback) {
            this.serviceUserId = serviceUserId;
            this.emails = emails;
            this.endpointType = FollowSuggestionType.SUGGESTED_FOLLOWERS_FROM_EMAIL;
            if (!CollectionUtils.isEmpty(service)) {
                this.service = service;
            }
            this.callback = callback;
            execute();
        }

        @Override
        protected void run() {
            // Each address is lowercased, suffixed with "friend" and hashed, so mixed-case copies
            // of one address give the same value. Only the hashes reach the url.
            List<String> hashedEmails = null;
            if (emails != null) {
                hashedEmails = new ArrayList<>();
                for (String email : emails) {
                    hashedEmails.add(CollectionUtils.hash(email.toLowerCase() + "friend"));
                }
            }
            // startFromEmail leaves pageKey null, so it is omitted. showStaffPicks is always sent,
            // as "false" unless it was set.
            String nextUrl = buildUrl(endpointType.endpoint, user, "pageKey", pageKey, "service", service,
                    "serviceUserid", serviceUserId, "email", hashedEmails, "showStaffPicks", showStaffPicks);

            LOG.debug("flap.followList: url=%s", nextUrl);
            postForm(callback, nextUrl, this);
        }
    }
    /** Fetches the user's boards and stores each board's root topic on the user's section for it. */
    public Observable<flipboard.model.BoardsResponse> syncBoards() {
        // The side effect runs in doOnNext, so nothing is stored until the Observable is
        // subscribed. Boards with no matching local section, or with no root topic, are skipped.
        return getClient().getBoards().doOnNext(response -> {
            if (response.results == null) {
                return;
            }
            // Requires a current user, which is read when the response arrives rather than when
            // syncBoards is called.
            UserSession user = FlipboardManager.getInstance2().getCurrentUser();
            for (flipboard.model.TocSection board : response.results) {
                Section section = user.getSectionById(board.remoteid);
                if (section != null && board.rootTopic != null) {
                    section.meta.rootTopic = board.rootTopic.remoteid;
                }
            }
        });
    }

    /**
     * Likes (with like false, unlikes) the item whose activity id is activityId; the item's own
     * like state follows once the server accepts.
     */
    public Observable<flipboard.model.FlapObjectResult> likeItem(final FeedItem item, Section section, String activityId, final boolean like,
                                                                 String navFrom, boolean suppressLaunchBehavior) {
        // observeOn moves delivery to the main thread, and setLiked runs only on success. A failed
        // answer still reaches the subscriber, with success false.
        Observable<flipboard.model.FlapObjectResult> request = like ? getApi().likeItem(activityId) : getApi().unlikeItem(activityId);
        return request.subscribeOn(Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(result -> {
                    if (result.success) {
                        item.setLiked(like);
                    }
                });
    }

    /**
     * A short URL for the section (social/shortenSection): emits, on the main thread, the short URL
     * paired with the section's permalink (the short URL again when the server gives none).
     */
    public Observable<kotlin.Pair<String, String>> shortenSectionUrl(Context context, String sectionId, String title, String imageUrl,
                                                                     boolean createAction, String rootTopic) {
        return getApi().shortenSection(sectionId, title, imageUrl, createAction ? "create" : null, rootTopic)
                .subscribeOn(Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .map(response -> new kotlin.Pair<>(response.result, response.getPermalink() != null ? response.getPermalink() : response.result));
    }

    /**
     * Reports the comment commentId (by authorId) on the item in the section, with the report type
     * (such as "reportComment").
     */
    public Observable<flipboard.model.flapresponse.FlipboardBaseResponse> flagComment(Section section, FeedItem item, String commentId, String authorId, String type) {
        // The item is identified by its social activity id and source url, and the section by its
        // remote id.
        return getApi().flagItem(item.getSocialActivityId(), section.getRemoteId(), item.getSourceURL(), type, commentId, authorId);
    }

    /**
     * Uploads the image file at pair.second to the URL reserved for it, pair.first (see
     * FlipboardApi.reserveUrl); on success the result is that URL, where the image is then served.
     */
    public Observable<flipboard.model.FlapObjectResult<String>> uploadImage(final app.startup.StringPair pair) {
        // fromCallable defers the upload until subscription, and the blocking call then runs on an
        // io thread.
        return Observable.fromCallable(() -> {
            okhttp3.RequestBody body = okhttp3.RequestBody.create(new java.io.File(pair.second), okhttp3.MediaType.parse("image/jpeg"));
            Request request = FlipboardManager.getInstance2().getNetworkManager().requestBuilder().url(pair.first).put(body).build();
            // try-with-resources closes the response in every case. Any 2xx counts as success, and
            // result holds the target URL even when the upload failed.
            try (Response response = FlipboardManager.getInstance2().getNetworkManager().getClient().newCall(request).execute()) {
                flipboard.model.FlapObjectResult<String> result = new flipboard.model.FlapObjectResult<>();
                result.success = response.isSuccessful();
                result.result = pair.first;
                result.errormessage = response.isSuccessful() ? null : response.message();
                return result;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Reads the image at uri, scaled down by powers of two until both sides are at most maxSize,
     * and uploads it as a JPEG; emits the URL it is served at with the bitmap.
     */
    public Observable<kotlin.Pair<String, android.graphics.Bitmap>> loadImage(final android.content.Context context, final android.net.Uri uri, final int maxSize) {
        // The upload URL is reserved first. A failed reservation ends the stream with a
        // RuntimeException carrying the server's message.
        return getApi().reserveUrl()
                .subscribeOn(Schedulers.io())
                .flatMap(reserved -> {
                    if (!reserved.success) {
                        throw new RuntimeException(reserved.errormessage);
                    }
                    android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
                    // This first pass reads only the dimensions, without decoding pixels, to
                    // choose the sample size.
                    options.inJustDecodeBounds = true;
                    try (java.io.InputStream in = context.getContentResolver().openInputStream(uri)) {
                        android.graphics.BitmapFactory.decodeStream(in, null, options);
                    }
                    int sample = 1;
                    // Doubles the sample until both scaled sides fit. For example, 3000x2000 with
                    // maxSize 1000 goes 1, 2, 4 and decodes at about 750x500.
                    while (options.outWidth / sample > maxSize || options.outHeight / sample > maxSize) {
                        sample *= 2;
                    }
                    android.graphics.BitmapFactory.Options scaled = new android.graphics.BitmapFactory.Options();
                    scaled.inSampleSize = sample;
                    final android.graphics.Bitmap bitmap;
                    // The stream is opened again because the bounds pass consumed the first one.
                    try (java.io.InputStream in = context.getContentResolver().openInputStream(uri)) {
                        bitmap = android.graphics.BitmapFactory.decodeStream(in, null, scaled);
                    }
                    // The JPEG is written at quality 90 to a temp file in the cache directory, so
                    // uploadImage can send it from a path.
                    java.io.File file = java.io.File.createTempFile("upload", ".jpg", context.getCacheDir());
                    try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
                    }
                    return uploadImage(new app.startup.StringPair(reserved.result, file.getPath()))
                            .map(result -> new kotlin.Pair<>(result.result, bitmap))
                            .doFinally(() -> file.delete());
                });
    }

    /**
     * The For You search: the topics and magazines matching query (the server keeps up to limit
     * of each), as picker entries.
     */
    public Observable<List<flipboard.model.TopicInfo>> searchForYou(String query, int limit) {
        // Only the "topic" and "magazine" categories are kept from the aggregated response.
        return getApi().searchSectionsAggregated(query, limit)
                .map(response -> toTopicInfos(response.stream, "topic", "magazine"));
    }

    /** The section search for query, keeping only the results of the given categories (such as "topic"), as picker entries. */
    public Observable<List<flipboard.model.TopicInfo>> search(String query, String... categories) {
        // Passes no limit. If no categories are given, the result is always empty, because nothing
        // matches an empty list.
        return getApi().searchSectionsAggregated(query, null)
                .map(response -> toTopicInfos(response.stream, categories));
    }

    /**
     * Flattens the matching categories into TopicInfo entries in response order. Categories not
     * asked for, or with no items, are skipped, and a null list gives an empty result.
     */
    private static List<flipboard.model.TopicInfo> toTopicInfos(List<com.flipboard.networking.flap.data.SearchResultCategory> results, String... categories) {
        List<flipboard.model.TopicInfo> topics = new ArrayList<>();
        if (results == null) {
            return topics;
        }
        List<String> wanted = java.util.Arrays.asList(categories);
        for (com.flipboard.networking.flap.data.SearchResultCategory result : results) {
            if (!wanted.contains(result.getCategory()) || result.getSearchResultItems() == null) {
                continue;
            }
            for (com.flipboard.networking.flap.data.SearchItemResult item : result.getSearchResultItems()) {
                flipboard.model.TopicInfo topic = new flipboard.model.TopicInfo(item.getId(), item.getTitle(), false);
                topic.feedType = item.getFeedType();
                topic.service = item.getService();
                topic.description = item.getDescription();
                topic.author = item.getDisplayName();
                // Each entry gets a new Image whose only value is the item's image URL, used as
                // the tile.
                flipboard.model.Image image = new flipboard.model.Image();
                image.imageURL = item.getImageURL();
                topic.tileImage = image;
                topics.add(topic);
            }
        }
        return topics;
    }

    /**
     * The For You recommendations: one group item of recommended topics and one of recommended
     * magazines, with up to topicCount and magazineCount entries.
     */
    public Observable<flipboard.model.FeedItemStream> getForYouRecommendations(int topicCount, int magazineCount) {
        return getApi().getForYouRecommendations(topicCount, magazineCount);
    }

    /** Gets a magazine just added to home ready to show: fetches its first page; emits the magazine. */
    public Observable<Section> prepareMagazine(Section section) {
        // updateSection runs at subscription time on the subscriber's thread, since no scheduler
        // is set here. The same section object is emitted after it returns.
        return Observable.fromCallable(() -> {
            FeedUpdater.updateSection(section, false, true);
            return section;
        });
    }
}
