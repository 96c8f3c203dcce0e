package flipboard.service;

import do_.c_2;
import do_.e_2;
import do_.f_2;
import do_.o_2;
import do_.t_2;

import flipboard.model.FeedItemStream;
import flipboard.model.FlintObject;

import java.util.List;

import wk.l_2;

/**
 * The string in each parameter annotation is the name the request uses. Renaming a Java parameter
 * leaves that name unchanged.
 */
public interface FlintApi {
  /**
   * The boxed parameters (Long, Integer, Boolean, Double) can be passed as null; the primitive
   * page index cannot. lat, lon and eids carry a different annotation from the rest of this
   * method's parameters.
   */
  @e_2 @o_2("/query") l_2<FlintObject> postQuery(
      @c_2("feed_id") String feedId, @c_2("page_index") int pageIndex,
      @c_2("ad_override") String adOverride, @c_2("order_override") String orderOverride,
      @c_2("impression_value") String impressionValue,
      @c_2("impression_event") String impressionEvent,
      @c_2("impression_timestamp") Long impressionTimestamp,
      @c_2("pages_since_last_ad") Integer pagesSinceLastAd,
      @c_2("connection_type") String connectionType,
      @c_2("root_topic") String rootTopic, @c_2("refresh") Boolean refresh,
      @c_2("autoplay_video") String autoplayVideo,
      @c_2("ab_test") List<String> abTest, @c_2("ngl") Boolean ngl,
      @c_2("ccpa_strings") String caCcpaStrings,
      @c_2("ad_formats") String supportedAdFormats,
      @c_2("gdpr_strings") String caGdprStrings,
      @c_2("cust_params") String customTargetingParameters,
      @t_2("lat") Double latitude, @t_2("lon") Double longitude,
      @t_2("eids") String exchangeIds);

  /**
   * The timestamp is a primitive long here, so a value is always required, unlike the nullable
   * Long in postQuery.
   */
  @e_2 @o_2("/impression") l_2<FlintObject> postImpression(
      @c_2("impression_value") String impressionValue,
      @c_2("impression_event") String impressionEvent,
      @c_2("impression_timestamp") long impressionTimestamp,
      @c_2("reason") String reason, @c_2("ab_test") List<String> abTest);

  @e_2 @o_2("/click") l_2<FlintObject> postClick(
      @c_2("click_value") String clickValue,
      @c_2("click_timestamp") long clickTimestamp,
      @c_2("ab_test") List<String> abTest);

  @e_2 @o_2("/metric") l_2<FlintObject> postMetric(
      @c_2("metric_value") String metricValue,
      @c_2("metric_duration") long metricDuration,
      @c_2("metric_timestamp") long metricTimestamp,
      @c_2("num_uniques_displayed") Integer uniquesDisplayed,
      @c_2("num_engagements") Integer engagements,
      @c_2("expand_mode") Integer expandMode, @c_2("ab_test") List<String> abTest);

  /**
   * Unlike the post calls, this method returns a FeedItemStream. Its CharSequence parameters
   * accept any text type.
   */
  @f_2("/ads/content/v1/url") l_2<FeedItemStream> fetchAdContent(
      @t_2("id") CharSequence id,
      @t_2("line_item_id") CharSequence lineItemId,
      @t_2("filter") CharSequence filter, @t_2("lang") CharSequence acceptLanguage,
      @t_2("gateway") Integer gatewayId);
}
