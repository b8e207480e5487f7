package me.daldabex.parivaar.features.person

import java.io.Serializable
import java.util.Date

/**
 * Every field is nullable, so readers must handle any of them being absent. objectId (once a new
 * person's photo creates the row) and photoURL are the only fields that can change after
 * construction. String and Date are both Serializable, so the whole object can be serialized.
 */
class Person constructor(var objectId: String?,
                         val familyBranch: String?,
                         val familyId: String?,
                         val village: String?,
                         val firstName: String?,
                         val middleName: String?,
                         val lastName: String?,
                         val gender: String?,
                         val relationToFamilyHead: String?,
                         val maritalStatus: String?,
                         val parentsAddress: String?,
                         val phone: String?,
                         val education: String?,
                         val occupation: String?,
                         val currentAddress: String?,
                         val permanentAddress: String?,
                         val bloodGroup: String?,
                         val dateOfBirth: Date?,
                         var photoURL: String?) : Serializable{}
