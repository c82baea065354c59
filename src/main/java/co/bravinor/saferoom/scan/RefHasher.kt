package co.bravinor.saferoom.scan

import co.bravinor.saferoom.evidence.SafeRoomIncidentDossier

/** One-way references that stand in for hardware addresses. */
object RefHasher {

    /**
     * SHA-256 of the salt then the id, as lowercase hex. The same id and salt always give the same
     * ref; another salt gives another, so refs can't be matched across devices.
     */
    fun saltedRef(id: String, saltHex: String): String =
        SafeRoomIncidentDossier.computeSha256(saltHex + id)
}
