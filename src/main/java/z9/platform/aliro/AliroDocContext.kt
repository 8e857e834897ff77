/*
 * Ties a credential to its parsed access document and an optional reader identifier.
 */
package z9.platform.aliro

import z9.om.cred.Cred

data class AliroDocContext(
    val cred: Cred,
    val parsedDoc: AliroParsedAccessDocument,
    val readerAliroIdentifier: String?
)
