package com.ixtevio.ui.main_menu.Activity.Shoeboxes

import com.ixtevio.kwiltkit.domain.ShoeboxFileData

import java.text.ParseException
import java.text.SimpleDateFormat

/**
 * Orders folders whose names match the given regexp by the date parsed from their
 * names with the SimpleDateFormat, newest first; any other pair compares as equal.
 */
internal class SortListComparator(
    private val regexp: String,
    private val sdf: SimpleDateFormat
) : Comparator<ShoeboxFileData> {
    override fun compare(
        shoeboxFile: ShoeboxFileData,
        shoeboxFile2: ShoeboxFileData
    ): Int {
        // This stays 0 when either name fails the pattern, either item isn't a folder, or parsing
        // fails, so such pairs tie.
        var result = 0
        // The whole name must match, and the pattern is compiled again on each comparison.
        if (shoeboxFile.name.matches(regexp.toRegex())
            && shoeboxFile2.name.matches(regexp.toRegex())
        ) {
            if (shoeboxFile.isFolder && shoeboxFile2.isFolder) {
                try {
                    val one = sdf.parse(shoeboxFile.name)
                    val two = sdf.parse(shoeboxFile2.name)
                    // The operands are swapped, so later dates sort first.
                    result = two.compareTo(one)
                } catch (ignored: ParseException) {
                }
            }
        }
        return result
    }
}
