/*
 * Realm transaction that deletes every stored IndexItem whose id equals the handler's
 * DeleteClickListener item id, querying through the Realm given at construction.
 */
package com.ixtevio.ui.single_image

import com.ixtevio.kwiltkit.index.IndexItem

import io.realm.Realm

internal class DeleteTransaction(val handler: SdCardDeleteHandler<*>,
                                 val realm: Realm
) : Realm.Transaction {
    override fun execute(realm: Realm) {
        this.realm.where(IndexItem::class.java)
                .equalTo("id", handler.listener.item.id).findAll().deleteAllFromRealm()
    }
}
