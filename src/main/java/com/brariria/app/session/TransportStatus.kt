package com.brariria.app.session

import com.brariria.link.LinkKind

/** Status of the paired transport. */
data class TransportStatus(
  val kind: LinkKind,
  val status: String,
  /** True when frames are going through a relay. */
  val relaying: Boolean = false,
)
