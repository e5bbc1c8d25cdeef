package com.brariria.app.ui

private fun page(
        Input(session::onInput),
}
