/*
 * Presents an ad feed item as a carousel page built on an AdCardView, with a NativeAdView from
 * that card becoming the outermost view when requested. bind stores the item, attaches the native
 * ad, sets up click handling and registers callbacks on the card. Page-offset changes start,
 * record an impression for and finish an Open Measurement session. The session-begun callback
 * reveals the native view and tracks custom-template impressions. The OM state lives in omSession
 * and pageVisible, which only those callbacks and setupOmVerification change, so bind must run
 * before the card reports visibility.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.Section
import hi.OpenMeasurementSession
import app.startup.CrashReporter
import util.findActivity
import res.DimenRes
import res.LayoutIds

class AdItemView3(private val context: Context, useNativeAdView: Boolean) : CarouselPage {
  private val pageView: ViewGroup
  /**
   * Always created, and every binding and callback goes through it, even when pageView is the
   * native view instead.
   */
  private val adPager: AdCardView
  private val nativeAdView: NativeAdView?
  private lateinit var adItem: FeedItem

  private var omSession: OpenMeasurementSession? = null
  /**
   * Last visibility the card reported; each new report is compared with it so a session starts or
   * finishes only on a change, not on every offset callback.
   */
  private var pageVisible = false

  init {
    val sidePadding = context.resources.getDimensionPixelSize(DimenRes.adItemPadding)
    val bottomPadding = context.resources.getDimensionPixelSize(DimenRes.adItemBottomPadding)
    adPager = AdCardView.create(context, LayoutIds.packageAdItem, true)
    adPager.layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    )
    // Padding goes on the outermost view only: on the card when it stands alone, otherwise on the
    // native view below.
    if (!useNativeAdView) {
      adPager.setPadding(sidePadding, sidePadding, sidePadding, bottomPadding)
    }
    nativeAdView = if (useNativeAdView) {
      adPager.nativeAdView
    } else {
      null
    }
    if (nativeAdView != null) {
      nativeAdView.layoutParams = ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT
      )
      nativeAdView.setPadding(sidePadding, sidePadding, sidePadding, bottomPadding)
      // Stays hidden until the card's session-begun callback makes it visible.
      nativeAdView.visibility = View.GONE
    }
    // Returned by getView and given to display measurement, so it is the native view whenever one
    // exists.
    pageView = nativeAdView ?: adPager
  }

  override fun bind(
      contentSection: Section?,
      currentSection: Section?,
      item: FeedItem?
  ) {
    if (item == null) return
    adItem = item
    // adItem is already stored at this point, so getItem still works when the item refers to
    // nothing and binding stops here.
    val contentItem = item.refersTo ?: return
    val dfpUnifiedNativeAd = adItem.dfpUnifiedNativeAd
    if (dfpUnifiedNativeAd != null) {
      val nativeAdView = nativeAdView
      nativeAdView?.setNativeAd(dfpUnifiedNativeAd)
    }
    adPager.setItem(adItem, currentSection)

    // A native ad view or a custom template ad handles its own clicks, so the card's listener is
    // cleared, which also drops a listener left from an earlier binding.
    if (nativeAdView != null || contentItem.isDfpCustomTemplateAd) {
      adPager.setOnClickListener(null)
    } else {
      adPager.setOnClickListener { v -> onAdClicked(currentSection, contentItem, v) }
    }

    adPager.setOnPageOffsetChanged { isVisible: Boolean ->
      omSession?.apply {
        // Example: going from hidden to visible starts the session and records one impression;
        // going from visible to hidden finishes it and creates a fresh session, which omSession
        // then holds for the next appearance.
        if (!pageVisible && isVisible) {
          start()
          recordImpression()
        } else if (pageVisible && !isVisible) {
          finish()
          // Initiate new OM session, if possible
          setupOmVerification()
        }
      }
      pageVisible = isVisible
    }

    adPager.setOnSessionBegun {
      nativeAdView?.visibility = View.VISIBLE
      adItem.flintAd?.apply {
        // Custom native template ads report their impression here
        if (adItem.dfpNativeCustomTemplateAd != null) {
          AdManager.trackImpression(
              impressionValue, AdManager.AdEvent2.IMPRESSION, impression_tracking_urls,
              false, this, adPager
          )
        }
      }
    }

    // The facebook and native_adx sub-types get no OM session here, so the visibility callback
    // does nothing for them.
    if (adItem.flintAd?.sub_type != "facebook" && adItem.flintAd?.sub_type != "native_adx") {
      setupOmVerification()
    }

    // Custom formats other than this one start their own display measurement
    val customFormatId = adItem.dfpNativeCustomTemplateAd?.customFormatId
    // Every custom format except the id compared here attaches display measurement to pageView,
    // the view the user actually sees.
    if (customFormatId != null && customFormatId != "11863818") {
      try {
        val display: NativeCustomFormatAd.DisplayOpenMeasurement? =
            adItem.dfpNativeCustomTemplateAd?.displayOpenMeasurement
        if (display != null) {
          display.setView(pageView)
          display.start()
        }
      } catch (e: Exception) {
        // On failure the error is reported with each asset written as "name : text" and joined by
        // "-", then the format id, e.g. "a : x-b : y - id". assetAndValues stays null when there
        // are no asset names.
        val customTemplateAd: NativeCustomFormatAd? = adItem.dfpNativeCustomTemplateAd
        if (customTemplateAd != null) {
          var assetAndValues: String? = null
          val assetsList = customTemplateAd.availableAssetNames
          if (assetsList != null) {
            assetAndValues =
                assetsList.joinToString("-") { asset: String ->
                  asset + " : " + customTemplateAd.getText(
                      asset
                  )
                }
          }
          CrashReporter.reportThrowable(e, "$assetAndValues - ${customTemplateAd.customFormatId}")
        }
      }
    }
  }

  // Starts an Open Measurement session for the ad's vendor verification scripts, if it has any.
  private fun setupOmVerification() {
    adItem.flintAd?.vendor_verification_scripts?.let { vendorScripts ->
      omSession = OpenMeasurementSession.create(
          adPager,
          context,
          vendorScripts,
          false
      )
    }
  }

  fun isHeaderHidden(pos: Int): Boolean {
    return false
  }

  fun isFullWidth(): Boolean {
    return false
  }

  override fun getView(): View = pageView

  override fun getItem(): FeedItem = adItem

  private fun onAdClicked(section: Section?, contentItem: FeedItem, v: View) {
    AdManager.openAdUrl(
        adPager.findActivity(), section, contentItem.flintAd, contentItem.sourceURL
    )
    AdManager.logAdClick(
        contentItem.clickValue, contentItem.clickTrackingUrls, contentItem.flintAd,
        false
    )
  }
}
