/*
 * Returns a Pair holding the status inputs first and the auto status second.
 */
package com.brariria.app.session

private suspend fun pairStatus(inputs: PlaylistShare.StatusInputs, auto: AutoStatus) = inputs to auto
