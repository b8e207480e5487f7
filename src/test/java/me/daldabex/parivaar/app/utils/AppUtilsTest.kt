/*
 * Checks AppUtils' text, age and visit-tracking helpers under Robolectric, which provides the
 * application context and the SharedPreferences that the visit checks store their state in.
 */
package me.daldabex.parivaar.app.utils

import android.content.Context
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppUtilsTest {

    @Test
    fun capitalizeTitleCasesWordsKeepingSingleLettersAndInnerSpaces() {
        // Outer spaces and mixed case are removed, while a single letter stays lower case.
        assertEquals("Hello a World", AppUtils.capitalize("  hELLO a wORLD "))
        assertEquals("Ram  Lal", AppUtils.capitalize("ram  lal"))
        assertEquals("", AppUtils.capitalize(null))
    }

    @Test
    fun ageCountsAYearOnlyFromTheBirthday() {
        fun bornDaysAfter24YearsAgo(days: Int) = Calendar.getInstance().apply { add(Calendar.YEAR, -24); add(Calendar.DATE, days) }.time
        // Born 24 years ago yesterday gives 24, born exactly 24 years ago today gives 24, and born
        // 24 years ago tomorrow still gives 23.
        assertEquals(listOf(24, 24, 23), listOf(-1, 0, 1).map { AppUtils.getAgeFromDOB(bornDaysAfter24YearsAgo(it)) })
    }

    @Test
    fun firstVisitIsTrueOnceAndFirstOfTheDayOnceADay() {
        val context = RuntimeEnvironment.getApplication()
        // Each check records the visit, so a second call straight after the first returns false.
        assertEquals(listOf(true, false), List(2) { AppUtils.isAppFirstVisit(context) })
        assertEquals(listOf(true, false), List(2) { AppUtils.isFirstVisitOfTheDay(context) })
        // A stored date long in the past makes the day's first-visit check true again.
        context.getSharedPreferences("lastTimeAppVisited", Context.MODE_PRIVATE).edit().putString("lastDate", "01/01/2000").commit()
        assertEquals(true, AppUtils.isFirstVisitOfTheDay(context))
    }
}
