/*
 * Declares Retrofit calls to a content service: a form POST to /query for one page of a feed, form
 * POSTs recording impressions, clicks and timing metrics, and a GET for content behind a URL. Each
 * returns an RxJava Observable, and Retrofit makes the request only when something subscribes.
 */
package flipboard.service;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import flipboard.model.FeedItemStream;
import flipboard.model.FlintObject;

import java.util.List;

import io.reactivex.rxjava3.core.Observable;

public interface FlintApi {
  @FormUrlEncoded @POST("/query") Observable<FlintObject> postQuery(
      @Field("feed_id") String feedId, @Field("page_index") int pageIndex,
      @Field("ad_override") String adOverride, @Field("order_override") String orderOverride,
      @Field("impression_value") String impressionValue,
      @Field("impression_event") String impressionEvent,
      @Field("impression_timestamp") Long impressionTimestamp,
      @Field("pages_since_last_ad") Integer pagesSinceLastAd,
      @Field("connection_type") String connectionType,
      @Field("root_topic") String rootTopic, @Field("refresh") Boolean refresh,
      @Field("autoplay_video") String autoplayVideo,
      @Field("ab_test") List<String> abTest, @Field("ngl") Boolean ngl,
      @Field("ccpa_strings") String caCcpaStrings,
      @Field("ad_formats") String supportedAdFormats,
      @Field("gdpr_strings") String caGdprStrings,
      @Field("cust_params") String customTargetingParameters,
      @Query("lat") Double latitude, @Query("lon") Double longitude,
      @Query("eids") String exchangeIds);

  /**
   * impression_timestamp is a primitive long here, so unlike in postQuery it is always sent.
   */
  @FormUrlEncoded @POST("/impression") Observable<FlintObject> postImpression(
      @Field("impression_value") String impressionValue,
      @Field("impression_event") String impressionEvent,
      @Field("impression_timestamp") long impressionTimestamp,
      @Field("reason") String reason, @Field("ab_test") List<String> abTest);

  @FormUrlEncoded @POST("/click") Observable<FlintObject> postClick(
      @Field("click_value") String clickValue,
      @Field("click_timestamp") long clickTimestamp,
      @Field("ab_test") List<String> abTest);

  /**
   * The three counts are boxed Integers, so a null leaves that field out. Duration and timestamp
   * are always sent.
   */
  @FormUrlEncoded @POST("/metric") Observable<FlintObject> postMetric(
      @Field("metric_value") String metricValue,
      @Field("metric_duration") long metricDuration,
      @Field("metric_timestamp") long metricTimestamp,
      @Field("num_uniques_displayed") Integer uniquesDisplayed,
      @Field("num_engagements") Integer engagements,
      @Field("expand_mode") Integer expandMode, @Field("ab_test") List<String> abTest);

  /**
   * Null values are dropped from the query string, so any of these filters can be omitted.
   */
  @GET("/ads/content/v1/url") Observable<FeedItemStream> fetchAdContent(
      @Query("id") CharSequence id,
      @Query("line_item_id") CharSequence lineItemId,
      @Query("filter") CharSequence filter, @Query("lang") CharSequence acceptLanguage,
      @Query("gateway") Integer gatewayId);
}
