package com.ixtevio.kwiltkit.domain

/** The JSON body that replaces an indexed file's tags (comma separated). */
class PutTags(val tags: String)

/** The server's answer to [PutTags]; nothing of it is read. */
class PutTagsResponse
