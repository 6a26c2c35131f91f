/*
 * Adapts one per-file copy step to RxJava 1's Func1 so it can be used as a mapping function. The
 * constructor captures the whole copy context, and each call passes the incoming item to
 * SdCardCopyService.copyFile together with that context, returning whatever copyFile produces.
 */
package com.ixtevio.ui.main_menu.sdcard;

import com.ixtevio.kwiltkit.domain.ShoeboxFileData;
import com.ixtevio.kwiltkit.domain.ShoeboxService;
import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProviderSession;

import java.util.List;

import rx.functions.Func1;

public final  class SdCardCopyTempFunction implements Func1 {
    private final  SdCardCopyService service;
    private final  List files;
    private final  String customUploadDir;
    private final  String backupFolder;
    private final  ShoeboxService shoeboxService;
    private final  StorageProviderSession session;
    private final  CopyHolder holder;
    private final  int total;

    public  SdCardCopyTempFunction(SdCardCopyService sdCardCopyService, List list, String customUploadDir, String backupFolder, ShoeboxService shoeboxService, StorageProviderSession storageProviderSession, CopyHolder copyHolder, int total) {
        this.service = sdCardCopyService;
        this.files = list;
        this.customUploadDir = customUploadDir;
        this.backupFolder = backupFolder;
        this.shoeboxService = shoeboxService;
        this.session = storageProviderSession;
        this.holder = copyHolder;
        this.total = total;
    }

    @Override
    public final  Object call(Object obj) {
        // The cast throws ClassCastException if the stream emits anything other than
        // ShoeboxFileData. The same list, holder and total are passed on every call, so each file
        // is copied with the same batch context.
        return this.service.copyFile(this.files, this.customUploadDir, this.backupFolder, this.shoeboxService, this.session, this.holder, this.total, (ShoeboxFileData) obj);
    }
}
