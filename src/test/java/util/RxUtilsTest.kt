/*
 * Covers RxUtils' colour lookups, the bindings that end an RxJava stream with a view's attachment
 * or an activity's life, and small colour, clamp and collection helpers. Tests run under
 * Robolectric on a plain Application. The lifecycle tests build a real Host activity and drive it
 * through Robolectric's controller.
 */
package util

import android.app.Application
import android.graphics.Color
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.RuntimeEnvironment
import dk.CollectionUtils
import dk.ColorUtils
import dk.StringUtils
import io.reactivex.rxjava3.subjects.PublishSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RxUtilsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun colourResourceIsReadAsColour() {
        // The colour resource must come back as the packed int of the same colour parsed from its
        // hex form.
        assertEquals(Color.parseColor("#F52828"), RxUtils.getColor(app, res.R.color.busy_view_tint))
    }

    @Test
    fun themeAttributeIsResolvedAgainstTheTheme() {
        val themed = ContextThemeWrapper(app, androidx.appcompat.R.style.Theme_AppCompat_Light)
        // The attribute resolves to a colour resource; its default colour for this theme is what
        // resolveColor is expected to return.
        val expected = TypedValue().let {
            themed.theme.resolveAttribute(android.R.attr.textColorPrimary, it, true)
            themed.resources.getColorStateList(it.resourceId, themed.theme).defaultColor
        }
        assertEquals(expected, resolveColor(themed, android.R.attr.textColorPrimary))
    }

    @Test
    fun boundStreamEndsWhenViewIsDetached() {
        val activity = Robolectric.buildActivity(Host::class.java).setup().get()
        val view = FrameLayout(activity)
        activity.setContentView(view)
        val subject = PublishSubject.create<Int>()
        val observer = subject.bindToView(view).test()
        // Queued main-thread work is run before 1 is sent.
        shadowOf(Looper.getMainLooper()).idle()
        subject.onNext(1)
        (view.parent as android.view.ViewGroup).removeView(view)
        subject.onNext(2)
        observer.assertValues(1).assertComplete()
        assertFalse(subject.hasObservers())
    }

    @Test
    fun boundStreamEndsWhenActivityIsDestroyed() {
        val controller = Robolectric.buildActivity(Host::class.java).setup()
        val subject = PublishSubject.create<Int>()
        val observer = subject.bindToActivity(controller.get()).test()
        shadowOf(Looper.getMainLooper()).idle()
        subject.onNext(1)
        // The activity is taken through pause and stop to destroy, as a finishing activity would
        // be; the bound stream has completed by the end.
        controller.pause().stop().destroy()
        observer.assertValues(1).assertComplete()
        assertFalse(subject.hasObservers())
    }

    @Test
    fun blendClampAndParse() {
        // A ratio of 1 gives the first colour and 0 the second, so the ratio weights the first
        // argument.
        assertEquals(Color.RED, StringUtils.blendColors(Color.RED, Color.BLUE, 1f))
        assertEquals(Color.BLUE, StringUtils.blendColors(Color.RED, Color.BLUE, 0f))
        // Out-of-range values snap to the nearer bound: 9 becomes 5 and -3 becomes 0.
        assertEquals(5, CollectionUtils.clamp(9, 0, 5))
        assertEquals(0, CollectionUtils.clamp(-3, 0, 5))
        // The hex string is accepted without a leading "#".
        assertEquals(Color.parseColor("#336699"), ColorUtils.parseColor("336699"))
        assertTrue(RxUtils.isNotNullOrEmpty(listOf(1)))
        assertFalse(RxUtils.isNotNullOrEmpty(null))
    }

    /**
     * The AppCompat theme is set before super.onCreate because AppCompatActivity requires an
     * AppCompat theme when it creates its window.
     */
    class Host : AppCompatActivity() {
        override fun onCreate(savedInstanceState: android.os.Bundle?) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light)
            super.onCreate(savedInstanceState)
        }
    }
}
