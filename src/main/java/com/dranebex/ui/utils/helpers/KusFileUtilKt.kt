package com.dranebex.ui.utils.helpers
