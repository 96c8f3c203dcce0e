package flipboard.io

import flipboard.service.Section

/** The home carousel favorites and the sections the user opted out of, as Sections. */
data class SectionResponse(val favorites: List<Section>, val optOuts: List<Section>)
