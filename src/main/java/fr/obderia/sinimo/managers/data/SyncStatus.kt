/*
 * Sync status; the channel defaults to the pending synchronization channel from Channels, and the
 * error is empty.
 */
package fr.obderia.sinimo.managers.data

import fr.obderia.sinimo.utils.Channels

data class SyncStatus(var channel: String = Channels.getSynchroChannel(Channels.SyncStatus.PENDING),
                      var error: String = "")
