package com.brariria.app.ui
