/*
 * Pairs status inputs with the optional AutoStatus and passes a null AutoStatus through unchanged.
 */
package com.brariria.app.session

class StatusPairer {
    suspend operator fun invoke(inputs: PlaylistShare.StatusInputs, auto: AutoStatus?) = inputs to auto
}
