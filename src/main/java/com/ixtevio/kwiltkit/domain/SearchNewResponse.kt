package com.ixtevio.kwiltkit.domain

/** A media device's search answer (JSON): one page of files in `data`. */
class SearchNewResponse {
    var data: SearchNewResponseData? = null
}
