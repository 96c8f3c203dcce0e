/*
 * Lists every section page template for inspection. Each row shows the template's name and
 * description, a note when the template cannot paginate at the current screen size, a portrait
 * preview, and a landscape preview in tablet mode. getView builds every row from scratch and never
 * reuses convertView. It tests each template against a lazily computed list of templates that fit
 * the content view, measured in density-independent units. Clicking a row adds a fragment that
 * shows the template's debug text over the activity's content area.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.SectionPageTemplates
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import res.R

class TemplateListAdapter(val activity: FlipboardActivity) : BaseAdapter(), AdapterView.OnItemClickListener {
    /**
     * Adapter positions index this full list, not the paginatable subset, so every template gets a
     * row.
     */
    private val templates: List<SectionPageTemplate> = SectionPageTemplates.templates

    /**
     * Computed on the first getView and then cached, so it reflects the content view's size at
     * that moment and does not follow later resizes. For example, a 1080×1920 px view at density
     * 3.0 passes 360 and 640 to templatesForSize.
     */
    private val paginatableTemplates: List<SectionPageTemplate> by lazy {
        val density = activity.resources.displayMetrics.density
        SectionPageTemplates.templatesForSize((activity.getContentView().width / density).toInt(),
                (activity.getContentView().height / density).toInt())
    }

    /**
     * Used only as the left margin between the portrait and landscape previews.
     */
    private val itemSpacing = activity.resources.getDimensionPixelSize(R.dimen.multi_column_section_divider_width)

    override fun getItem(position: Int): SectionPageTemplate = templates[position]

    override fun getCount(): Int = templates.size

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val template = getItem(position)

        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL

            val paddingPixels = resources.getDimensionPixelSize(R.dimen.tile_padding)
            setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels)

            FLStaticTextView(activity).apply {
                text = "Name: ${template.name}"
            }.also {
                addView(it)
            }

            FLStaticTextView(activity).apply {
                text = "Description: ${template.description}"
            }.also {
                addView(it)
            }

            if (!paginatableTemplates.contains(template)) {
                FLStaticTextView(activity).apply {
                    text = "Unavailable for pagination on this device"
                }.also {
                    addView(it)
                }
            }

            val rowLayout = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL

                // With zero width and weights 10 and 15, the landscape preview gets 1.5 times the
                // portrait preview's width when both are shown. When only the portrait preview is
                // shown, it takes the whole row.
                val portraitParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 10f)
                addView(TemplatePreviewView(activity, template, false,
                        numbered = paginatableTemplates.contains(template)), portraitParams)

                if (FlipboardManager.instance.isTabletMode) {
                    val landscapeParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 15f)
                    landscapeParams.leftMargin = itemSpacing
                    addView(TemplatePreviewView(activity, template, true,
                            numbered = paginatableTemplates.contains(template)), landscapeParams)
                }
            }.also {
                addView(it)
            }
        }

        return container
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val template = getItem(position)

        // The fragment is added over android.R.id.content without being placed on the back stack.
        TemplateDetailFragment(template).also { fragment ->
            activity.supportFragmentManager.beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commit()
        }
    }

    /**
     * The template is passed through the constructor rather than a Bundle, which is why the
     * ValidFragment lint check is suppressed.
     */
    @SuppressLint("ValidFragment")
    class TemplateDetailFragment(private val template: SectionPageTemplate) : BaseFragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return FLStaticTextView(inflater.context).apply {
                setBackgroundResource(R.color.gray_cool_light)
                text = template.toDebugString()
            }
        }
    }
}
