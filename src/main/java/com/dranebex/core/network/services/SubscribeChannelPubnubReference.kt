package com.dranebex.core.network.services
