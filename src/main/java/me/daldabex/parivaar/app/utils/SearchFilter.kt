package me.daldabex.parivaar.app.utils

/**
 * The searchFilter config lists, each headed by its "All" entry. Built under the config's key
 * names, read under the list names.
 */
class SearchFilter(
    villages: List<String>,
    genders: List<String>,
    relationToFamilyHead: List<String>,
    maritalStatus: List<String>,
    education: List<String>,
    occupations: List<String>,
    bloodGroups: List<String>
) {
    val villageList = villages
    val genderList = genders
    val relationToFamilyHeadList = relationToFamilyHead
    val maritalStatusList = maritalStatus
    val educationalQualificationList = education
    val occupationList = occupations
    val bloodGroupList = bloodGroups
}
