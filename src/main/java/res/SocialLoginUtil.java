package res;

/**
 * Styleable attribute sets of the app's custom views, under the names the views read. The arrays
 * and indexes are the ones aapt makes from the declare-styleable entries in src/main/res.
 */
public final class SocialLoginUtil extends R.styleable {
    /** FixedAspectRatioFrameLayout: aspectRatio (a fraction, width over height), maxHeight, maxWidth. */
    public static final int[] aspectRatioLayoutAttrs = R.styleable.FixedAspectRatioFrameLayout;
    public static final int aspectRatioLayoutAttrsRatio = R.styleable.FixedAspectRatioFrameLayout_aspectRatio;
    public static final int aspectRatioLayoutAttrsMaxHeight = R.styleable.FixedAspectRatioFrameLayout_android_maxHeight;
    public static final int aspectRatioLayoutAttrsMaxWidth = R.styleable.FixedAspectRatioFrameLayout_android_maxWidth;

    /** FLTextView and FLSearchEditText: the name of the typeface, as FlipboardManager knows it. */
    public static final int[] typefaceAttrs = R.styleable.FLTypeface;
    public static final int typefaceAttrsTypeface = R.styleable.FLTypeface_typefaceName;

    /** FLSearchEditText: alternative (light) icons and a clear button. */
    public static final int[] searchEditTextAttrs = R.styleable.FLSearchEditText;
    public static final int searchEditTextAttrsAltIcons = R.styleable.FLSearchEditText_altIcons;
    public static final int searchEditTextAttrsClearButton = R.styleable.FLSearchEditText_showClearButton;

    /** ActivePageRecyclerViewWrapper: the elevation floating views are offset by. */
    public static final int[] styleable = R.styleable.ActivePageRecyclerViewWrapper;
    public static final int elevation = R.styleable.ActivePageRecyclerViewWrapper_android_elevation;

    private SocialLoginUtil() {
    }
}
