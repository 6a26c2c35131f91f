/*
 * Realm transaction that deletes every stored IndexItem whose id is in the given list, and does
 * nothing when the list is empty.
 */
package com.ixtevio.ui.main.sub_group

import com.ixtevio.kwiltkit.index.IndexItem

import io.realm.Realm

internal class DeleteItemsTransaction(private val itemDeleteIds: ArrayList<Long>) : Realm.Transaction {

    override fun execute(realm: Realm) {
        if (itemDeleteIds.isNotEmpty()) {
            realm.where(IndexItem::class.java).`in`("id", itemDeleteIds.toTypedArray()).findAll().deleteAllFromRealm()
        }
    }
}
