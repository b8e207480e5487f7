/*
 * Checks how AppUtils.getFiltersForSearch turns the searchFilter config into a SearchFilter. It
 * does so by swapping the private params map of the current ParseConfig through reflection, then
 * restoring that map whatever the outcome.
 */
package me.daldabex.parivaar.app.utils

import com.parse.ParseConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchFilterTest {

    @Test
    fun missingKeyEmptiesItsListAndTheLaterOnes() {
        val config = ParseConfig.getCurrentConfig()
        val params = ParseConfig::class.java.getDeclaredField("params").apply { isAccessible = true }
        val saved = params.get(config)
        val all = listOf(mapOf("title" to "All"), mapOf("title" to "Rampur"))
        try {
            // Only villages, genders and maritalStatus are given. relationToFamilyHead is missing,
            // so it and every list read after it come back empty, maritalStatus included, even
            // though maritalStatus was supplied.
            params.set(config, mapOf("searchFilter" to mapOf("villages" to all, "genders" to all, "maritalStatus" to all)))
            val filter = AppUtils.getFiltersForSearch()!!
            assertEquals(listOf("All", "Rampur"), filter.villageList)
            assertEquals(listOf("All", "Rampur"), filter.genderList)
            assertEquals(listOf(emptyList<String>()), listOf(filter.relationToFamilyHeadList, filter.maritalStatusList,
                filter.educationalQualificationList, filter.occupationList, filter.bloodGroupList).distinct())
            params.set(config, emptyMap<String, Any>())
            assertNull(AppUtils.getFiltersForSearch())
        } finally {
            // Restoring the saved map keeps other tests in the same process from seeing the fake
            // config.
            params.set(config, saved)
        }
    }
}
