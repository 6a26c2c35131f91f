package com.ixtevio.ui.single_image

import com.ixtevio.kwiltkit.index.IndexItem
import io.realm.Realm

/**
 * Run by DeleteResponseAction once the card reports a successful delete.
 */
internal class DeleteFromRealmTransaction: Realm.Transaction {
    private val responseAction: DeleteResponseAction
    private val capturedRealm: Realm

    constructor(responseAction: DeleteResponseAction, capturedRealm: Realm) {
        this.responseAction = responseAction
        this.capturedRealm = capturedRealm
    }

    override fun execute(realm: Realm) {
        //Remove the item from the realm database so that it does not appear on the activity page
        capturedRealm.where(IndexItem::class.java).equalTo("id", responseAction.listener.item.id).findAll().deleteAllFromRealm()
    }

}
