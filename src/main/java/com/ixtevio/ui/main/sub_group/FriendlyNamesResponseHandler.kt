/*
 * Success handler for a ShoeboxGetResponse that discards the response without using it.
 */
package com.ixtevio.ui.main.sub_group

import com.ixtevio.kwiltkit.domain.ShoeboxGetResponse

import rx.functions.Action1

internal object FriendlyNamesResponseHandler : Action1<ShoeboxGetResponse> {
    override fun call(shoeboxGetResponse: ShoeboxGetResponse) {}
}
