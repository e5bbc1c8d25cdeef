package com.brariria.app.ui

fun Knob(
                        input.jogReset(id); lastTap = 0L
                        if (bipolar) input.jogX(id, snapped) else input.jogY(id, snapped)
                    input.jogCommit(id)
}

private fun VerticalFader(
                    input.jogCommit(id)
                            input.jogCommit(id)
                        }
                        ch.consume()
                    }
                    input.jogCommit(id) // final exact value on release
}
