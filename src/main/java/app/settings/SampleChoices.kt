/*
 * Holds the three-item list that DialogTestFragment uses for both its single-choice and
 * multiple-choice samples.
 */
package app.settings

object SampleChoices {
    val choices = arrayOf("one", "two", "three")
}
